// Stand-in for Oracle's oracle.xml.parser.v2.XMLParseException: the document is not well-formed.
package oracle.xml.parser.v2;

import org.xml.sax.SAXParseException;

public class XMLParseException extends SAXParseException {
  private static final long serialVersionUID = 1L;

  public XMLParseException(SAXParseException e) {
    super(e.getMessage(), e.getPublicId(), e.getSystemId(), e.getLineNumber(), e.getColumnNumber(), e);
  }
}
