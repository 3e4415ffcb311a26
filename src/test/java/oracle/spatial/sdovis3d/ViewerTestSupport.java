package oracle.spatial.sdovis3d;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import oracle.spatial.sdovis3d.db.VisSampleByViewpointName;

/**
 * Shared setup of the viewer tests: fills the demo schema, starts the viewer on a viewframe as
 * VisSampleByViewpointName does, records what it prints and clicks its menus.
 */
public class ViewerTestSupport
{
  private static final ByteArrayOutputStream PRINTED = new ByteArrayOutputStream();

  public static void start(String viewframe) throws Exception
  {
    final String[] db = { "jdbc:oracle:thin:@localhost:1521:VIS3D", "SCOTT", "tiger" };
    standin.DemoSchema.main(db);
    final PrintStream console = System.out;
    System.setOut(new PrintStream(new OutputStream()
    {
      public synchronized void write(int b)
      {
        console.write(b);
        PRINTED.write(b);
      }

      public synchronized void write(byte[] b, int off, int len)
      {
        console.write(b, off, len);
        PRINTED.write(b, off, len);
      }
    }, true));
    VisSampleByViewpointName.main(new String[] { db[0], db[1], db[2], viewframe });
    waitForPrinted("All themes loaded", 60);
    Thread.sleep(2000);  // the last themes go into the scene graph with the next stimuli
  }

  public static String printed()
  {
    synchronized (PRINTED)
    {
      return PRINTED.toString();
    }
  }

  public static void waitForPrinted(String text, int seconds) throws InterruptedException
  {
    for (int i = 0; i < seconds * 10 && !printed().contains(text); ++i)
    {
      Thread.sleep(100);
    }
    assertTrue("printed: " + text, printed().contains(text));
  }

  /** The menu item reached from the menu bar by item texts (each a prefix of the item's text). */
  public static JMenuItem item(String... path)
  {
    MenuElement element = WrapVis3D.WRAPPER.m_topLevel.getJMenuBar();
    for (String text : path)
    {
      MenuElement found = null;
      for (Component c : element instanceof JMenu ? ((JMenu) element).getMenuComponents()
                                                  : ((javax.swing.JMenuBar) element).getComponents())
      {
        if (found == null && c instanceof JMenuItem && ((JMenuItem) c).getText().startsWith(text))
        {
          found = (JMenuItem) c;
        }
      }
      assertTrue("menu item " + text, found != null);
      element = found;
    }
    return (JMenuItem) element;
  }

  /** The feature submenus of the theme menu reached by the path. */
  public static List<Vis3DJFrame.FeatureInfoMenu> featureMenus(String... themePath)
  {
    List<Vis3DJFrame.FeatureInfoMenu> result = new ArrayList<Vis3DJFrame.FeatureInfoMenu>();
    for (Component c : ((JMenu) item(themePath)).getMenuComponents())
    {
      if (c instanceof Vis3DJFrame.FeatureInfoMenu)
      {
        result.add((Vis3DJFrame.FeatureInfoMenu) c);
      }
    }
    return result;
  }

  public static void click(final JMenuItem item) throws Exception
  {
    SwingUtilities.invokeAndWait(() -> item.doClick());
  }

  public static void click(final String... path) throws Exception
  {
    SwingUtilities.invokeAndWait(() -> item(path).doClick());
  }

  /** Waits until the camera's eye is near the given one (same place within 0.1 %). */
  public static void waitForEye(Point3d eye, int seconds) throws InterruptedException
  {
    Point3d current = null;
    for (int i = 0; i < seconds * 10; ++i)
    {
      current = WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo.m_eye;
      if (Math.abs(current.x - eye.x) < 1e-3 * (1 + Math.abs(eye.x)) && Math.abs(current.y - eye.y) < 1e-3 * (1 + Math.abs(eye.y))
          && Math.abs(current.z - eye.z) < 1e-3 * (1 + Math.abs(eye.z)))
      {
        return;
      }
      Thread.sleep(100);
    }
    assertTrue("eye " + current + " should be near " + eye, false);
  }
}
