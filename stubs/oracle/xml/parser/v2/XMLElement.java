// Stand-in for Oracle's oracle.xml.parser.v2.XMLElement: a DOM element with XPath selection.
package oracle.xml.parser.v2;

import org.w3c.dom.Element;

public interface XMLElement extends XMLNode, Element {
}
