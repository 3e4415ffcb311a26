// Stand-in for Oracle's oracle.xml.parser.v2.XMLNode: a DOM node with XPath selection. Every node
// handed out by DOMParser's documents implements it (see DomWrapper).
package oracle.xml.parser.v2;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public interface XMLNode extends Node {
  /** First node the XPath selects from this node (no namespace prefixes), null when none. */
  Node selectSingleNode(String xpath) throws XSLException;

  /** First node the XPath selects from this node, null when none. */
  Node selectSingleNode(String xpath, NSResolver resolver) throws XSLException;

  /** All nodes the XPath selects from this node; empty, never null. */
  NodeList selectNodes(String xpath, NSResolver resolver) throws XSLException;
}
