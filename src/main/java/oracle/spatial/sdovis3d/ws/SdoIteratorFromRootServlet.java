/*
 * Builds one iterator from a root servlet. The XML document at the given URL is fetched and
 * parsed, the text of each /abc/def node is taken as a further URL, and each becomes an iterator
 * over that streaming servlet. The resulting iterator of iterators goes to the
 * SdoIteratorFromSdoIterators constructor. Every I/O, parse, XPath or URL failure is rethrown as a
 * RuntimeException.
 */
package oracle.spatial.sdovis3d.ws;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Vector;

import oracle.spatial.sdovis3d.SdoIterator;
import oracle.spatial.sdovis3d.SdoIteratorFromSdoIterators;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLParseException;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SdoIteratorFromRootServlet extends SdoIteratorFromSdoIterators {
  public SdoIteratorFromRootServlet (URL url) {
    // makeRequest is static because it must run before super, so the whole fetch and parse happen
    // inside this constructor.
    super(makeRequest(url));
  }

  private static Iterator<SdoIterator> makeRequest (URL url) {
    // Try-with-resources closes the root stream once parsing ends, whether it succeeds or fails.
    try (InputStream inStream = url.openStream()) {

        DOMParser parser = new DOMParser();
        parser.parse(inStream);
        return parseResponse(parser.getDocument());
    } catch (IOException e) {
        throw new RuntimeException(e);
    } catch (XMLParseException e) {
        throw new RuntimeException(e);
    } catch (SAXException e) {
        throw new RuntimeException(e);
    }
  }

  private static Iterator<SdoIterator> parseResponse (XMLDocument xml) {
    try {
      Vector<SdoIterator> list = new Vector<SdoIterator>();

      XMLElement root = (XMLElement)xml.getDocumentElement();
      // When nothing matches, the loop does not run and an empty iterator is returned.
      NodeList responses = root.selectNodes("/abc/def/text()", null);
      for (int i = 0; i < responses.getLength(); i++) {
          try {
              String urlString = responses.item(i).getNodeValue();
              URL url = new URL(urlString);
              // Each child's constructor opens its URL stream at once, so every listed servlet is
              // contacted here. One malformed URL aborts the whole construction.
              list.add(new SdoIteratorFromStreamingServlet(null, url));
          } catch (MalformedURLException e) {
              throw new RuntimeException(e);
          }
      }
      return list.iterator();
    } catch (XSLException e) {
        throw new RuntimeException(e);
    }
  }
}
