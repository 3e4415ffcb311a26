/*
 * Writes one scene and two viewframes into emptied metadata tables, then loads the schema with
 * Pier as the current viewframe. The test then checks what DbViewpoint read: the registry of
 * viewframes, the links to scene and SRID, and eye, center and up in SDO and J3D global
 * coordinates.
 */
package oracle.spatial.sdovis3d.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.driver.OracleDriver;
import oracle.spatial.sdovis3d.Vis3dNavigation;

import org.junit.Test;

/**
 * The view frames of a schema, read into DbViewpoint with their coordinates.
 */
public class DbViewpointTest {
  private static final String NS = "http://xmlns.oracle.com/spatial/vis3d/2011/sdovis3d.xsd";

  /**
   * Builds a viewframe definition for scene Harbour in SRID 3857; center (1000, 2000, 0) and up
   * (0, 0, 1) are fixed, so only the eye tells the two viewframes apart.
   */
  private static String viewFrame(double eyeX, double eyeY, double eyeZ) {
    return "<viewFrame3d xmlns=\"" + NS + "\">" +
      "<sceneName>Harbour</sceneName>" +
      "<viewPoint3d srid=\"3857\">" +
      "<eye x=\"" + eyeX + "\" y=\"" + eyeY + "\" z=\"" + eyeZ + "\"/>" +
      "<center x=\"1000.0\" y=\"2000.0\" z=\"0.0\"/>" +
      "<up x=\"0.0\" y=\"0.0\" z=\"1.0\"/>" +
      "</viewPoint3d><defaultStyle/></viewFrame3d>";
  }

  @Test
  public void viewframeCoordinates() throws Exception {
    DriverManager.registerDriver(new OracleDriver());
    OracleConnection conn = (OracleConnection)
      DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:DBCLASSES_VF", "VFTEST", "vftest");
    Statement s = conn.createStatement();
    // Clears all three metadata tables so that only the rows inserted below are read.
    s.execute("delete from user_sdo_3dthemes");
    s.execute("delete from user_sdo_scenes");
    s.execute("delete from user_sdo_viewframes");
    s.close();
    PreparedStatement scene = conn.prepareStatement("insert into user_sdo_scenes (name, description, definition) values (?, ?, ?)");
    scene.setString(1, "Harbour");
    scene.setString(2, "A scene without themes");
    scene.setString(3, "<scene3d xmlns=\"" + NS + "\" srid=\"3857\"/>");
    scene.execute();
    scene.close();
    PreparedStatement vf = conn.prepareStatement(
      "insert into user_sdo_viewframes (name, description, scene_name, definition) values (?, ?, ?, ?)");
    vf.setString(1, "Pier");
    vf.setString(2, "Over the pier");
    vf.setString(3, "Harbour");
    // The same prepared statement inserts both viewframes by rebinding all four parameters before
    // each execute.
    vf.setString(4, viewFrame(1500.0, 2500.0, 300.0));
    vf.execute();
    vf.setString(1, "Overview");
    vf.setString(2, "High above");
    vf.setString(3, "Harbour");
    vf.setString(4, viewFrame(0.0, 0.0, 90000.0));
    vf.execute();
    vf.close();

    // Only Pier is named here, yet the size check below expects both viewframes in the registry.
    Vis3DSchema.setSchema(conn, "Pier");

    DbViewpoint vp = Vis3DSchema.getSchema().m_viewpoint;
    assertSame(DbViewpoint.getViewpoint("Pier"), vp);
    assertEquals(2, DbViewpoint.VIEWPOINTS.size());
    assertNull(DbViewpoint.getViewpoint(null));
    assertSame(Vis3DSchema.getSchema().getSceneManager().lookupScene("Harbour"), vp.m_scene);
    // assertSame requires the viewpoint to hold the scene's own DbSrid object.
    assertSame(vp.m_scene.getSRID(), vp.m_srid);
    assertEquals(new Vis3dNavigation.Point3dSdo(1500.0, 2500.0, 300.0), vp.m_sdoEye);
    assertEquals(new Vis3dNavigation.Point3dSdo(1000.0, 2000.0, 0.0), vp.m_sdoCenter);
    // projected SRID: J3D global coordinates are the SDO ones scaled down by the navigation's factor
    double f = Vis3dNavigation.getFactor();
    // Each ordinate of the eye (1500, 2500, 300) is divided by f separately.
    assertEquals(1500.0 / f, vp.m_eye.x, 1e-9);
    assertEquals(2500.0 / f, vp.m_eye.y, 1e-9);
    assertEquals(300.0 / f, vp.m_eye.z, 1e-9);
    assertEquals(2000.0 / f, vp.m_center.y, 1e-9);
    // The up vector is scaled like a point, so its length is 1 / f rather than 1.
    assertEquals(1.0 / f, vp.m_up.z, 1e-9);
    assertEquals(90000.0, DbViewpoint.getViewpoint("Overview").m_sdoEye.z, 0.0);
  }
}
