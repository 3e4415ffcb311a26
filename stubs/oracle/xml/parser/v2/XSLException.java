// Stand-in for Oracle's oracle.xml.parser.v2.XSLException: an XPath evaluation failed.
package oracle.xml.parser.v2;

public class XSLException extends Exception {
  private static final long serialVersionUID = 1L;

  public XSLException(Throwable cause) {
    super(cause);
  }
}
