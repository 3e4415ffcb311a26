// Stand-in for Oracle's oracle.xml.parser.v2.DOMParser: the JDK's namespace-aware, coalescing
// DocumentBuilder; getDocument() hands out the document as an XMLDocument.
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DOMParser {
  private Document m_document;

  public void parse(InputStream in) throws SAXException, IOException {
    parse(new InputSource(in));
  }

  public void parse(URL url) throws SAXException, IOException {
    parse(new InputSource(url.toExternalForm()));
  }

  private void parse(InputSource source) throws SAXException, IOException {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setCoalescing(true);
    try {
      DocumentBuilder builder = factory.newDocumentBuilder();
      m_document = builder.parse(source);
    } catch (ParserConfigurationException e) {
      throw new SAXException(e);
    } catch (SAXParseException e) {
      throw new XMLParseException(e);
    }
  }

  public XMLDocument getDocument() {
    // This returns a dynamic proxy over the JDK's DOM tree, not an instance of the XDK's own
    // XMLDocument class.
    return (XMLDocument) DomWrapper.wrap(m_document);
  }
}
