/*
 * Connects using the first three arguments, sets the schema for the viewpoint named in the fourth,
 * and opens a Vis3D frame for that viewpoint. The frame is also given the web service URL from the
 * fifth argument.
 */
package oracle.spatial.sdovis3d.ws;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.driver.OracleDriver;
import oracle.spatial.sdovis3d.Vis3DJFrame;
import oracle.spatial.sdovis3d.db.DbViewpoint;
import oracle.spatial.sdovis3d.db.Vis3DSchema;

/**
 * <VisSampleByViewpointViaWs> opens a Vis3D frame for a viewpoint
 * given by name, with a web service URL.
  **/

public class VisSampleByViewpointViaWs {
  public VisSampleByViewpointViaWs () { }

  public static void main (String[] args)
      throws SQLException, MalformedURLException {
    String urlDB = args[0];
    String loginDB = args[1];
    String passDB = args[2];
    String viewpointName = args[3];
    // The URL is parsed before any connection is made, so a malformed fifth argument throws
    // MalformedURLException before the database is contacted.
    URL wsUrl = new URL(args[4]);

    DriverManager.registerDriver(new OracleDriver());
    // setSchema throws if a schema was already set for another connection.
    Vis3DSchema.setSchema((OracleConnection)DriverManager.getConnection(urlDB, loginDB, passDB), viewpointName);

    new Vis3DJFrame(DbViewpoint.getViewpoint(viewpointName), wsUrl);
  }
}
