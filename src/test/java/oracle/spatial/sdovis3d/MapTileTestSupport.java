package oracle.spatial.sdovis3d;

import java.net.ServerSocket;
import java.sql.DriverManager;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.driver.OracleDriver;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.db.Vis3DSchema;

import standin.DemoSchema;
import standin.MapTileServer;

/**
 * The demo schema in a database of its own, its map tile server on a free port, and the schema
 * opened at a viewframe.
 */
class MapTileTestSupport {
  static final double WORLD = 20037508;

  static void openDemo(String sid, String viewframe) throws Exception {
    ServerSocket socket = new ServerSocket(0);
    System.setProperty("standin.tiles.port", Integer.toString(socket.getLocalPort()));
    socket.close();
    String url = "jdbc:oracle:thin:@localhost:1521:" + sid;
    DemoSchema.main(new String[] { url, "SCOTT", "tiger" });
    MapTileServer.main(new String[0]);
    DriverManager.registerDriver(new OracleDriver());
    Vis3DSchema.setSchema((OracleConnection) DriverManager.getConnection(url, "SCOTT", "tiger"), viewframe);
  }

  /** Longitude, latitude to Popular Mercator x, y. */
  static double[] mercator(double lon, double lat) {
    JGeometry p = new JGeometry(lon, lat, 8307);
    p.tfm_8307_to_PopularMercator(true);
    return p.getPoint().clone();
  }

  /** Popular Mercator x, y to longitude, latitude. */
  static double[] lonLat(double x, double y) {
    JGeometry p = new JGeometry(x, y, 54004);
    p.tfm_PopularMercator_to_8307(true);
    return p.getPoint().clone();
  }

  /** Column and row of the map tile at the level of detail that holds the point. */
  static long[] tileAt(int lod, double lon, double lat) {
    double size = 2 * WORLD / Math.pow(2, lod + 1);
    double[] m = mercator(lon, lat);
    return new long[] { (long) Math.floor((m[0] + WORLD) / size), (long) Math.floor((m[1] + WORLD) / size) };
  }

  /** Mercator minX, minY, maxX, maxY of a map tile. */
  static double[] tileBounds(int lod, long x, long y) {
    double size = 2 * WORLD / Math.pow(2, lod + 1);
    return new double[] { -WORLD + x * size, -WORLD + y * size, -WORLD + (x + 1) * size, -WORLD + (y + 1) * size };
  }
}
