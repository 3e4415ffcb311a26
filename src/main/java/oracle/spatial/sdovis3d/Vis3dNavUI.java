/*
 * Static entry points that forward clicks and drawing to the single Vis3dNavUIBlock in BLOCK, plus
 * the interface every navigation element implements. BLOCK starts out null and must be assigned
 * before either method is called.
 */
package oracle.spatial.sdovis3d;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class Vis3dNavUI
{

  public interface Vis3dNavUIElement
  {
    public boolean leftMouseClickOnUI(int x, int y);
    public void draw(Graphics2D g);
    public int getHorizOffset();
    public int getVertOffset();
    public int getHeight();
    public int getWidth();
    public BufferedImage getImage();
    public String getTitle();
  }

  public static Vis3dNavUIBlock BLOCK = null;

  public static boolean leftMouseClickOnUI(int x, int y)
  {
    return BLOCK.leftMouseClickOnUI(x, y);
  }

  public static void draw(Graphics2D g)
  {
    BLOCK.draw(g);
  }

}
