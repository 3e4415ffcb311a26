/*
 * Stacks the Tilt, Pan and Elevation widgets vertically with 5-pixel margins and gaps. It paints a
 * background rectangle behind them and passes every click inside its bounds to the elements.
 */
package oracle.spatial.sdovis3d;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class Vis3dNavUIBlock
  implements Vis3dNavUI.Vis3dNavUIElement
{

  public final Vis3dNavUI.Vis3dNavUIElement[] m_elements;
  public final int m_horizOffset;
  public final int m_vertOffset;
  public final int m_width;
  public final int m_height;

  public Vis3dNavUIBlock(int horizOffset, int vertOffset)
  {
    // Each element starts 5 pixels below the previous one's offset plus height. Heights come from
    // the icons, so the icon images must be loaded before this constructor runs.
    Vis3dNavUI.Vis3dNavUIElement tiltUI = new Vis3dNavUIBaseImpl.TiltUI(
        horizOffset + 5, vertOffset + 5);
    Vis3dNavUI.Vis3dNavUIElement panUI = new Vis3dNavUIBaseImpl.PanUI(
        horizOffset + 5, tiltUI.getVertOffset() + tiltUI.getHeight() + 5);
    Vis3dNavUI.Vis3dNavUIElement elevationUI = new Vis3dNavUIBaseImpl.ElevationUI(
        horizOffset + 5, panUI.getVertOffset() + panUI.getHeight() + 5);

    int width = tiltUI.getWidth();
    if (panUI.getWidth() > width)
    {
      width = panUI.getWidth();
    }
    if (elevationUI.getWidth() > width)
    {
      width = elevationUI.getWidth();
    }
    // The width is the widest element plus a 5-pixel margin on each side. The height runs from the
    // block's top to the elevation widget's bottom, plus 5.
    m_width = width + 10;
    m_height = elevationUI.getVertOffset() - vertOffset +
        elevationUI.getHeight() + 5;
    m_horizOffset = horizOffset;
    m_vertOffset = vertOffset;

    m_elements = new Vis3dNavUI.Vis3dNavUIElement[]
        {
        tiltUI, panUI, elevationUI};
  }

  public boolean leftMouseClickOnUI(int x, int y)
  {
    if (x >= m_horizOffset && m_horizOffset + m_width >= x)
    {
      if (y >= m_vertOffset && m_vertOffset + m_height >= y)
      {
        for (int i = 0; i < m_elements.length; i++)
        {
          // Every element receives the click and checks its own bounds, and their results are
          // ignored. The block returns true for any point inside it, margins included.
          m_elements[i].leftMouseClickOnUI(x, y);
        }
        return true;
      }
      else
      {
        return false;
      }
    }
    else
    {
      return false;
    }
  }

  public void draw(Graphics2D g)
  {
    g.setColor(Vis3DCanvas3D.BACKGROUND_COLOR);
    g.fillRect(m_horizOffset, m_vertOffset, m_width, m_height);
    for (int i = 0; i < m_elements.length; i++)
    {
      m_elements[i].draw(g);
    }
  }

  public int getHorizOffset()
  {
    return m_horizOffset;
  }

  public int getVertOffset()
  {
    return m_vertOffset;
  }

  public int getHeight()
  {
    return m_height;
  }

  public int getWidth()
  {
    return m_width;
  }

  /**
   * The block has no icon of its own. Its elements draw their own icons.
   */
  public BufferedImage getImage()
  {
    return null;
  }

  public String getTitle()
  {
    return "Block";
  }

}
