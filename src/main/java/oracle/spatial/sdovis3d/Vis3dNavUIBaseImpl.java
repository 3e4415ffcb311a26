/*
 * A navigation widget made of a 12-pixel title line above an icon, placed at fixed screen offsets.
 * A click inside its box is converted into fractions of the icon area and passed to the
 * two-argument leftMouseClickOnUI. The base version only prints those fractions. ElevationUI,
 * TiltUI and PanUI override it to act on the current viewpoint's navigation.
 */
package oracle.spatial.sdovis3d;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import oracle.spatial.sdovis3d.db.Vis3DSchema;

public class Vis3dNavUIBaseImpl
  implements Vis3dNavUI.Vis3dNavUIElement
{

  public final int m_horizOffset;
  public final int m_vertOffset;
  public final BufferedImage m_icon;
  public final String m_title;

  private static final int textHeight = 12;

  public Vis3dNavUIBaseImpl(int horizOffset, int vertOffset,
                            BufferedImage icon, String title)
  {
    m_horizOffset = horizOffset;
    m_vertOffset = vertOffset;
    m_icon = icon;
    m_title = title;
  }

  public boolean leftMouseClickOnUI(int x, int y)
  {
    // Both edges are inclusive, so a 40-pixel-wide icon at offset 10 accepts x from 10 to 50.
    if (x >= m_horizOffset && m_horizOffset + getWidth() >= x)
    {
      if (y >= m_vertOffset && m_vertOffset + getHeight() >= y)
      {
        // Example: offset (10,20) with a 40x40 icon, so the height is 52. A click at (30,52) gives
        // ratios 20/40=0.5 and (52-32)/40=0.5. Clicks on the title give a negative vertical ratio,
        // down to -0.3, and still return true.
        leftMouseClickOnUI( (x - m_horizOffset) / (double) getWidth(),
                           (y - (m_vertOffset + textHeight)) /
                           (double) (getHeight() - textHeight));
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
    g.setColor(Vis3DCanvas3D.TEXT_COLOR);
    // The baseline sits 2 pixels above the bottom of the title band, and the icon is drawn just
    // below that band.
    g.drawString(getTitle(), m_horizOffset + 2,
                 m_vertOffset + textHeight - 2);
    g.drawImage(getImage(), m_horizOffset, m_vertOffset + textHeight, null);
  }

  public int getHorizOffset()
  {
    return m_horizOffset;
  }

  public int getVertOffset()
  {
    return m_vertOffset;
  }

  /**
   * The height counts the title band. It reads the image, so the icon must not be null.
   */
  public int getHeight()
  {
    return getImage().getHeight() + textHeight;
  }

  public int getWidth()
  {
    return getImage().getWidth();
  }

  public BufferedImage getImage()
  {
    return m_icon;
  }

  public String getTitle()
  {
    return m_title;
  }

  public void leftMouseClickOnUI(double horizRatio, double vertRatio)
  //horiz and vert ratios are relative to the icon area below the title
  {
    System.out.println("Clicked " + getTitle()
                       + " (" + horizRatio * 100 + "%, " + vertRatio * 100 +
                       "%)");
  }

  public static class ElevationUI
    extends Vis3dNavUIBaseImpl
  {

    public ElevationUI(int horizOffset, int vertOffset)
    {
      super(horizOffset, vertOffset,
            Vis3DConfig.PLUSMINUS_ICON, "Elev.");
    }

    public void leftMouseClickOnUI(double horizRatio, double vertRatio)
    {
      // The left half lowers the elevation and the right half raises it. Exactly 0.5 counts as
      // raising.
      if (horizRatio < 0.5)/*clicked - button */
      {
        Vis3DSchema.SCHEMA.m_viewpoint.m_srid.m_navigation.decreaseElevation();
      }
      else
      {
        Vis3DSchema.SCHEMA.m_viewpoint.m_srid.m_navigation.increaseElevation();
      }
    }

  }

  public static class TiltUI
    extends Vis3dNavUIBaseImpl
  {

    public TiltUI(int horizOffset, int vertOffset)
    {
      super(horizOffset, vertOffset,
            Vis3DConfig.FOURDIRECTIONS_ICON, "Tilt");
    }

    public void leftMouseClickOnUI(double horizRatio, double vertRatio)
    {
      // The two diagonals split the icon into four triangles. The bottom tilts backward, the left
      // tilts left, the right tilts right and the top tilts forward. For example, (0.5,0.9) tilts
      // backward. Points exactly on a diagonal fall to the else branches.
      if (horizRatio < vertRatio)
      {
        if (1 - horizRatio < vertRatio)
        {
          Vis3DSchema.SCHEMA.m_viewpoint.m_srid.m_navigation.tiltBackward();
        }
        else
        {
          Vis3DSchema.SCHEMA.m_viewpoint.m_srid.m_navigation.tiltLeft();
        }
      }
      else
      {
        if (1 - horizRatio < vertRatio)
        {
          Vis3DSchema.SCHEMA.m_viewpoint.m_srid.m_navigation.tiltRight();
        }
        else
        {
          Vis3DSchema.SCHEMA.m_viewpoint.m_srid.m_navigation.tiltForward();
        }
      }
    }

  }

  public static class PanUI
    extends Vis3dNavUIBaseImpl
  {

    public PanUI(int horizOffset, int vertOffset)
    {
      super(horizOffset, vertOffset,
            Vis3DConfig.FOURDIRECTIONS_ICON, "Pan");
    }

    public void leftMouseClickOnUI(double horizRatio, double vertRatio)
    {
      // Same four-triangle split as TiltUI: bottom is panNS(false), left is panEW(false), right is
      // panEW(true) and top is panNS(true).
      if (horizRatio < vertRatio)
      {
        if (1 - horizRatio < vertRatio)
        {
          Vis3DSchema.SCHEMA.m_viewpoint.m_srid.m_navigation.panNS(false);
        }
        else
        {
          Vis3DSchema.SCHEMA.m_viewpoint.m_srid.m_navigation.panEW(false);
        }
      }
      else
      {
        if (1 - horizRatio < vertRatio)
        {
          Vis3DSchema.SCHEMA.m_viewpoint.m_srid.m_navigation.panEW(true);
        }
        else
        {
          Vis3DSchema.SCHEMA.m_viewpoint.m_srid.m_navigation.panNS(true);
        }
      }
    }
  }

}
