/*
 * Turns a line-string geometry into a grey Java 3D LineArray: element loaders fill tempRepr, and
 * the vertices collected there become the line array's vertices in order.
 */
package oracle.spatial.sdovis3d;

import javax.media.j3d.Appearance;
import javax.media.j3d.LineArray;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3b;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.db.DbSrid;

public class GeometryLoader_3002 extends GeometryLoaderBaseImpl implements GeometryLoader {
  public static final GeometryLoader_3002 LOADER = new GeometryLoader_3002();

  /**
   * Mid grey, 127 on each channel.
   */
  public static final Color3b defaultLineColor = new Color3b((byte)127, (byte)127, (byte)127);
  
  public Shape3D loadNode (
           JGeometry jgeom, 
           DbSrid srid,
           Appearance appearance, 
           float[] textureCoords, 
           Color3b constColor, 
           boolean useColors, 
           boolean textured, 
           boolean generateNormals, 
           TempGeomRepresentation tempRepr) {
    // Fills tempRepr, from which the coordinate array below is built.
    loadAllCoordinates(jgeom, srid, textureCoords, tempRepr);
    double[] lineStringCoords = tempRepr.createCoordinateArray();
    LineArray lineArray
    = 
    new LineArray (lineStringCoords.length / 3, 
                    LineArray.COORDINATES 
                  | 
                    LineArray.COLOR_3);
    lineArray.setCoordinates (0, lineStringCoords, 0, lineStringCoords.length / 3);

    for (int i=0; i < lineStringCoords.length / 3; i++) {
      // Lines always get the default color, constColor is ignored:
      lineArray.setColor (i, defaultLineColor);
    }
    
    return new Shape3D (lineArray, appearance);
  }
  
  /**
   * Only element type 2 with interpretation 1 is accepted, giving ElementLoader_2_1; anything else
   * throws a RuntimeException without a message.
   */
  public ElementLoader getFirstElementLoader (
                          int elemType, 
                          int interpretation) {
    ElementLoader loader;
    switch (elemType) {
      case 2:
        switch (interpretation) {
          case 1:
            loader
            = 
            ElementLoader_2_1.LOADER;
            break;
          default:
            throw new RuntimeException();
        }
        break;
      default:
        throw new RuntimeException();
    }
    return loader;
  }
}
