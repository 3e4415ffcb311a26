// Stand-in for Oracle's oracle.xml.parser.v2.XMLDocument: a DOM document whose nodes are XMLNodes.
package oracle.xml.parser.v2;

import org.w3c.dom.Document;

public interface XMLDocument extends XMLNode, Document {
}
