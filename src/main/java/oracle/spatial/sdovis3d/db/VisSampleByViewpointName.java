/*
 * Connects using the first three arguments (URL, login, password), sets the schema singleton for
 * the viewpoint named in the fourth argument, and opens a Vis3D frame for that viewpoint.
 */
package oracle.spatial.sdovis3d.db;

import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.driver.OracleDriver;
import oracle.spatial.sdovis3d.Vis3DJFrame;

/**
 * <VisSampleByViewpointName> opens a Vis3D frame for a viewpoint
 * given by name.
  **/

public class VisSampleByViewpointName {
  public VisSampleByViewpointName () { }

  public static void main (String[] args)
      throws SQLException {
    String urlDB = args[0];
    String loginDB = args[1];
    String passDB = args[2];
    String viewpointName = args[3];

    DriverManager.registerDriver(new OracleDriver());
    // setSchema throws if a schema was already set for another connection.
    Vis3DSchema.setSchema((OracleConnection)DriverManager.getConnection(urlDB, loginDB, passDB), viewpointName);

    new Vis3DJFrame(DbViewpoint.getViewpoint(viewpointName));
  }
}
