/*
 * Drives the running viewer through its menus. Each test clicks menu paths through
 * ViewerTestSupport on the Swing event thread, then polls the camera eye or the console output
 * until a time limit in seconds, failing by assertion when it passes. Both tests share one viewer
 * opened at the Honolulu viewframe, so the camera is left where the first test ended.
 */
package oracle.spatial.sdovis3d;

import static org.junit.Assert.assertTrue;

import oracle.spatial.sdovis3d.db.DbAnimation;
import oracle.spatial.sdovis3d.db.DbViewpoint;

import org.junit.BeforeClass;
import org.junit.Test;

/** Viewframe flights, animations and the INSERTs of the Edit menu. */
public class ViewerNavigationTest
{
  @BeforeClass
  public static void startViewer() throws Exception
  {
    ViewerTestSupport.start("Honolulu");
  }

  @Test
  public void viewframeFlightAndAnimation() throws Exception
  {
    ViewerTestSupport.click("Navigation", "Viewframes", "Diamond Head (Hawaii)");
    // Polls for up to 20 seconds until each eye coordinate is within 0.1 % of the viewpoint's.
    ViewerTestSupport.waitForEye(DbViewpoint.VIEWPOINTS.get("Diamond Head").m_sdoEye, 20);

    ViewerTestSupport.click("Navigation", "Animations", "Oahu tour (Hawaii)");
    DbAnimation tour = DbAnimation.ANIMATIONS.get("Oahu tour");
    // The tour ends at the eye of its last viewpoint.
    ViewerTestSupport.waitForEye(tour.m_sdoEye[tour.m_sdoEye.length - 1], 30);
  }

  @Test
  public void editMenuPrintsInserts() throws Exception
  {
    ViewerTestSupport.click("Edit", "Create Viewframe");
    ViewerTestSupport.waitForPrinted("insert into user_sdo_viewframes", 5);
    // The printed text holds everything since the viewer started, so this also matches earlier
    // output.
    assertTrue(ViewerTestSupport.printed().contains("  'Hawaii',\n'<viewFrame3d xmlns="));

    ViewerTestSupport.click("Edit", "Create Animation", "Start Animation");
    ViewerTestSupport.click("Edit", "Create Animation", "Add to Animation");
    ViewerTestSupport.click("Edit", "Create Animation", "Add to Animation");
    ViewerTestSupport.click("Edit", "Create Animation", "Finalize Animation");
    // Two Add clicks between Start and Finalize give two via points.
    ViewerTestSupport.waitForPrinted("End animation (2 via points).", 5);
    // the INSERT follows; the streaming thread may print between its lines
    ViewerTestSupport.waitForPrinted("</animation3d>');", 5);
    // (?s) lets . match newlines; two viewPoint3d entries must come in order before the closing
    // tag.
    assertTrue(ViewerTestSupport.printed().matches("(?s).*insert into user_sdo_animations.*<sceneName>Hawaii</sceneName>\n"
                                                   + ".*  <viewPoint3d.*  <viewPoint3d.*</animation3d>'\\);\n.*"));
  }
}
