/*
 * Builds a Java 3D point shape from a point cloud block, coloring each point by elevation,
 * intensity, category, stored RGB or one constant color. It also reports the block's bounding
 * sphere in local coordinates through the centre and radius out-parameters.
 */
package oracle.spatial.sdovis3d;

import javax.media.j3d.Appearance;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3b;

import oracle.spatial.sdovis3d.db.DbSrid;

public class GeometryLoader_PcBlock {
  public static final GeometryLoader_PcBlock LOADER = new GeometryLoader_PcBlock();
  
  public Shape3D loadNode(
           PcBlock pcBlock,
           Vis3dNavigation.Point3dJ3dLocal centre,
           double[] radius,
           DbSrid srid,
           Appearance appearance, 
           Color3b constColor,
           boolean considerElevationColors,
           boolean considerIntensityColors,
           boolean considerCategoryColors,
           boolean considerRgbColors, 
           boolean customColors) {
    double[] coords = pcBlock.m_coords;
    PointArray pointArray = new PointArray(coords.length / 3, PointArray.COORDINATES | PointArray.COLOR_3);
    // Intensity wins over category and category over RGB; elevation is used only when none of
    // those three is set.
    if (!considerIntensityColors 
        && 
        !considerCategoryColors 
        &&
        !considerRgbColors) {
      for (int i=0; i < coords.length / 3; i++) {
        Color3b pointColor3b;
        if (constColor != null) {
          pointColor3b = constColor;
        } else {
          // Elevation uses z as stored in the block, because this loop runs before the coordinate
          // transform below.
          pointColor3b = pcBlock.m_pcTheme.m_elevationColors.getColor(coords[3 * i + 2]);
        }
        pointArray.setColor (i, pointColor3b);
      }
    } else if (considerIntensityColors) {
      // One intensity or category value per point is expected, since the loop runs over
      // m_categoryOrintensity rather than over the point count.
      for (int i=0; i < pcBlock.m_categoryOrintensity.length; i++) {
        Color3b pointColor3b;
        if (constColor != null) {
          pointColor3b = constColor;
        } else {
          pointColor3b = pcBlock.m_pcTheme.m_intensityColors.getColor(pcBlock.m_categoryOrintensity[i]);
        }
        pointArray.setColor(i, pointColor3b);
      }
    } else if (considerCategoryColors) {
      for (int i=0; i < pcBlock.m_categoryOrintensity.length; i++) {
        Color3b pointColor3b;
        if (constColor != null) {
          pointColor3b = constColor;
        } else {
          pointColor3b = pcBlock.m_pcTheme.m_categoryColors.getColor(pcBlock.m_categoryOrintensity[i]);
        }
        pointArray.setColor (i, pointColor3b);
      }
    } else if (considerRgbColors) {
      // m_rgb holds three values per point; i walks the triples while j counts points, e.g. i = 6
      // is point j = 2.
      for (int i=0, j=0; i < pcBlock.m_rgb.length; i+=3) {
        Color3b pointColor3b;
        if (constColor != null) {
          pointColor3b = constColor;
        } else {
          // The byte casts keep only the low eight bits of each channel.
          pointColor3b 
          = 
          new Color3b(
                     (byte)pcBlock.m_rgb[i + 0],
                     (byte)pcBlock.m_rgb[i + 1],
                     (byte)pcBlock.m_rgb[i + 2]);
        }
        pointArray.setColor(j++, pointColor3b);
      }
    }
    // Bounds start at opposite extremes so the first point sets them; -MAX_VALUE is used because
    // Double.MIN_VALUE is positive.
    double minx = Double.MAX_VALUE;
    double miny = Double.MAX_VALUE;
    double minz = Double.MAX_VALUE;
    double maxx = -Double.MAX_VALUE;
    double maxy = -Double.MAX_VALUE;
    double maxz = -Double.MAX_VALUE;
    for (int i=0; i < coords.length; i+=3) {
      // Applied to coords before the bounds read them, so the box and the PointArray both use the
      // transformed values.
      srid.m_navigation.tfmSdoToJ3dLocalCS(coords, i);
      minx = Math.min(minx, coords[i + 0]);
      maxx = Math.max(maxx, coords[i + 0]);
      miny = Math.min(miny, coords[i + 1]);
      maxy = Math.max(maxy, coords[i + 1]);
      minz = Math.min(minz, coords[i + 2]);
      maxz = Math.max(maxz, coords[i + 2]);
    }
    centre.set((minx + maxx) / 2.0, (miny + maxy) / 2.0, (minz + maxz) / 2.0);
    // Half the box diagonal, so the sphere encloses the box: a 4 by 3 by 0 box gives radius 2.5
    // around its midpoint.
    radius[0]
    = 
    Math.sqrt((maxx - minx) * (maxx - minx) + (maxy - miny) * (maxy - miny) + (maxz - minz) * (maxz - minz)) / 2;
    pointArray.setCoordinates (0, coords, 0, coords.length / 3);
    
    PointAttributes pointAttributes
    = 
    new PointAttributes ();
    pointAttributes.setPointSize (3.0f);
    appearance.setPointAttributes (pointAttributes);
    
    return new Shape3D (pointArray, appearance);
  }
}
