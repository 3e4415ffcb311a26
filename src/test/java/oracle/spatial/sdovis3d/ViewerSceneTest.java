/*
 * Checks the viewer started once for the class at the Honolulu viewframe: its window and menus,
 * pixels actually drawn, feature info printed to the console, the M key overlay and TIN block
 * shapes. Menus are found by text prefix through ViewerTestSupport, whose lookup fails with an
 * AssertionError when an item is missing. Console checks wait for text in the output recorded
 * since startup.
 */
package oracle.spatial.sdovis3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;

import oracle.spatial.sdovis3d.db.DbTheme;
import oracle.spatial.sdovis3d.db.Vis3DSchema;

import org.junit.BeforeClass;
import org.junit.Test;

/** The viewer shows the scene's themes, lists each feature in the Features menu and loads detail. */
public class ViewerSceneTest
{
  @BeforeClass
  public static void startViewer() throws Exception
  {
    ViewerTestSupport.start("Honolulu");
  }

  @Test
  public void themesAreLoadedShownAndListed() throws Exception
  {
    assertEquals("Oracle SDO Vis3D", WrapVis3D.WRAPPER.m_topLevel.getTitle());
    assertEquals(4, ViewerTestSupport.featureMenus("Features", "Hawaii", "City blocks").size());
    ViewerTestSupport.item("Features", "Hawaii", "Scene Info");
    ViewerTestSupport.item("Features", "Hawaii", "City blocks", "Theme Info");

    // the rendered scene is not all background
    Point p = WrapVis3D.WRAPPER.m_canvas3d.getLocationOnScreen();
    // A 1200 by 800 capture from the canvas's screen position.
    BufferedImage shot = new Robot().createScreenCapture(new Rectangle(p.x, p.y, 1200, 800));
    int drawn = 0;
    for (int y = 0; y < shot.getHeight(); y += 4)
    {
      for (int x = 0; x < shot.getWidth(); x += 4)
      {
        // Every fourth pixel in each direction, 300 by 200 samples; alpha is masked off, so only
        // non-black pixels count.
        drawn += (shot.getRGB(x, y) & 0xffffff) != 0 ? 1 : 0;
      }
    }
    assertTrue("pixels drawn: " + drawn, drawn > 100);
  }

  @Test
  public void texturedGeometryThemeAsksForItsTextures() throws Exception
  {
    DbTheme pavilions = Vis3DSchema.getSchema().getSceneManager().lookupTheme("Pavilions");
    // The streaming client's own record of the theme must have textures switched on.
    assertTrue(StreamingClient.STREAMING_CLIENT.lookupTheme(pavilions).m_showTextures);
  }

  @Test
  public void featureInfoPrintsTheFeature() throws Exception
  {
    // The first item of the first Summits feature submenu.
    ViewerTestSupport.click(ViewerTestSupport.featureMenus("Features", "Hawaii", "Summits").get(0).getItem(0));
    ViewerTestSupport.waitForPrinted("Feature: Summits: ID ", 5);
    assertTrue(ViewerTestSupport.printed().matches("(?s).*Feature: Summits: ID [^\n]* \\(displayed\\)\n.*"));
  }

  @Test
  public void nearCityBlocksAreReplacedByTheirBuildings() throws Exception
  {
    List<Vis3DJFrame.FeatureInfoMenu> buildings = null;
    // Up to 300 polls of 100 ms, 30 seconds; while the Buildings menu is missing, the lookup
    // throws AssertionError and the loop simply tries again.
    for (int i = 0; i < 300 && (buildings == null || buildings.isEmpty()); ++i)
    {
      Thread.sleep(100);
      try
      {
        buildings = ViewerTestSupport.featureMenus("Features", "Hawaii", "Buildings");
      }
      catch (AssertionError notYet)
      {
      }
    }
    assertTrue("buildings loaded", buildings != null && !buildings.isEmpty());
    Thread.sleep(1000);
    ViewerTestSupport.click(buildings.get(0).getItem(0));
    ViewerTestSupport.waitForPrinted("Feature: Buildings: ID ", 5);
    // The building must be printed as displayed, with a City blocks parent on the next line.
    assertTrue(ViewerTestSupport.printed().matches("(?s).*Feature: Buildings: ID [^\n]* \\(displayed\\)\n"
                                                   + "Parent:  City blocks: ID [^\n]*\n.*"));
  }

  @Test
  public void keyMTogglesOverlay() throws Exception
  {
    Component canvas = WrapVis3D.WRAPPER.m_canvas3d;
    for (boolean overlay : new boolean[] { true, false })
    {
      // Dispatched synchronously, so the flag can be read at once; the first press must set it and
      // the second clear it, so it must start cleared.
      canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_M, 'm'));
      assertEquals(overlay, Vis3DCanvas3D.DO_POST_RENDER);
    }
  }

  @Test
  public void tinBlockShapesWithNormals() throws Exception
  {
    DbTheme tin = Vis3DSchema.getSchema().getSceneManager().lookupTheme("Haleakala TIN");
    SdoIterator blocks = tin.getVis3dDataFromDb();
    assertTrue(blocks.hasNext());
    TINBlock block = ((SdoIterator.Sdo3dTuple) blocks.next()).getTINBlock();
    // elevation colours; the local texture; textures shown but none given
    for (boolean[] texture : new boolean[][] { { false, false }, { true, true }, { true, false } })
    {
      Shape3D shape = GeometryLoader_TINBlock.LOADER.loadNode(tin, block, new Vis3dNavigation.Point3dJ3dLocal(), new double[1],
                                                              tin.getTargetSRID(), new Appearance(), null, null, true,
                                                              texture[0], texture[1], false, true);
      GeometryArray g = (GeometryArray) shape.getGeometry();
      // One vertex per block point, three ordinates each.
      assertEquals(block.getmcoords().length / 3, g.getVertexCount());
      assertTrue((g.getVertexFormat() & GeometryArray.NORMALS) != 0);
      // A texture coordinate set exists only when the second flag is set.
      assertEquals(texture[1] ? 1 : 0, g.getTexCoordSetCount());
    }
  }
}
