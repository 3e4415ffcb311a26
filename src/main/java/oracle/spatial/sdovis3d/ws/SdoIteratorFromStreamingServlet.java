/*
 * Opens an object stream on the given URL and hands it, with the theme, to the
 * SdoIteratorFromStream constructor. Open failures become a RuntimeException.
 */
package oracle.spatial.sdovis3d.ws;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.URL;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.SdoIteratorFromStream;
import oracle.spatial.sdovis3d.db.DbTheme;

public class SdoIteratorFromStreamingServlet extends SdoIteratorFromStream {
  public SdoIteratorFromStreamingServlet (DbTheme theme, URL url) {
    super(theme, makeRequest(url));
  }

  private static ObjectInputStream makeRequest (URL url) {
    try {
        ObjectInputStream ois = new ObjectInputStream(url.openStream());
        // The filter allows only String and JGeometry, and the trailing "!*" rejects every other
        // class, so deserializing anything else fails.
        ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.String;" + JGeometry.class.getName() + ";!*"));
        return ois;
    } catch (IOException e) {
        throw new RuntimeException(e);
    }
  }
}
