/*
 * Renders a multipoint geometry: it walks the element info triples itself instead of using element
 * loaders, collects the points of each point-cluster element into tempRepr and draws them all as
 * one PointArray. Points take constColor or a default grey at a fixed size of 3.
 */
package oracle.spatial.sdovis3d;

import javax.media.j3d.Appearance;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3b;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.db.DbSrid;

public class GeometryLoader_3005 extends GeometryLoaderBaseImpl implements GeometryLoader {
  public static final GeometryLoader_3005 LOADER = new GeometryLoader_3005();
  
  public static final Color3b defaultPointColor = new Color3b((byte)127, (byte)127, (byte)127);
  
  public static final int defaultPointSize = 3;
  
  public Shape3D loadNode (
           JGeometry jgeom, 
           DbSrid srid,
           Appearance appearance, 
           float[] textureCoords, 
           Color3b constColor, boolean useColors, boolean textured, boolean generateNormals, TempGeomRepresentation tempRepr) {
    // Each triple is offset, element type, interpretation; elements whose type is not 1 are
    // reported on the console and skipped.
    for (int elemIndex=0; elemIndex < jgeom.getElemInfo().length; elemIndex+=3) {
      switch (jgeom.getElemInfo()[elemIndex + 1]) {
        case 1:
          {
            // The interpretation holds the number of points in the cluster:
            int start = jgeom.getElemInfo()[elemIndex + 0] - 1;
            // Offsets are 1-based, hence the -1 above; end is the index of the last point's x, so
            // offset 1 with 4 points gives start 0 and end 9, visiting 0, 3, 6, 9, while a count
            // of 0 puts end below start and adds nothing.
            int end = start + (3 * (jgeom.getElemInfo()[elemIndex + 2] - 1));
            for (int i=start; i <= end; i+=3) {
              // Assumes three ordinates per point:
              tempRepr.addCoordinates(jgeom.getOrdinatesArray()[i + 0], jgeom.getOrdinatesArray()[i + 1], jgeom.getOrdinatesArray()[i + 2], srid);
            }
            break;
          }
        default:
          System.out.println ("Elem type " + jgeom.getElemInfo()[elemIndex + 1] + " within gtype 3005 not supported, yet");
          break;
      }
    }
    double[] pointCoords = tempRepr.createCoordinateArray();

    PointArray pointArray
    = 
    new PointArray(pointCoords.length / 3, 
                                   PointArray.COORDINATES | 
                                   PointArray.COLOR_3);
    pointArray.setCoordinates (0, pointCoords, 0, pointCoords.length / 3);
    for (int i=0; i < pointCoords.length / 3; i++) {
      pointArray.setColor (i, constColor == null ? defaultPointColor : constColor);
    }
    
    PointAttributes pointAttributes
    = 
    new PointAttributes ();
    pointAttributes.setPointSize (defaultPointSize);
    appearance.setPointAttributes (pointAttributes);
    
    return new Shape3D (pointArray, appearance);
  }
  
  /**
   * Always throws, since loadNode here does not use element loaders.
   */
  public ElementLoader getFirstElementLoader (
                          int elemType, 
                          int interpretation) {
    throw new RuntimeException();
  }
}
