/*
 * Renders a geometry's single stored point as one point, using the default color and size
 * inherited from GeometryLoader_3005; a geometry without a stored point yields no shape.
 */
package oracle.spatial.sdovis3d;

import javax.media.j3d.Appearance;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3b;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.db.DbSrid;

public class GeometryLoader_3001 extends GeometryLoader_3005 implements GeometryLoader {
  public static final GeometryLoader_3001 LOADER = new GeometryLoader_3001();
  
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
    Shape3D shape3d;
    // With no stored point the method returns null, so callers must cope with a missing shape.
    if (jgeom.getPoint() == null) {
      shape3d = null;
    } else {
      // Only the first three values, x, y and z, are read.
      tempRepr.addCoordinates (jgeom.getPoint()[0], jgeom.getPoint()[1], jgeom.getPoint()[2], srid);
      double[] pointCoords = tempRepr.createCoordinateArray();
      PointArray pointArray
      = 
      new PointArray (1, 
                     PointArray.COORDINATES 
                   | 
                     PointArray.COLOR_3);
      pointArray.setCoordinates (0, pointCoords, 0, 1);
      // constColor and useColors are not consulted; the point always takes defaultPointColor.
      pointArray.setColor (0, defaultPointColor);
      PointAttributes pointAttributes
      = 
      new PointAttributes ();
      pointAttributes.setPointSize (defaultPointSize);
      appearance.setPointAttributes (pointAttributes);
      
      shape3d
      = 
      new Shape3D (pointArray, appearance);
    }
    return shape3d;
  }

/**
 * Always throws: this loader has no element loaders, so the inherited
 * getFirstElementLoader(JGeometry) throws as well.
 */
public ElementLoader getFirstElementLoader (
                        int elemType, 
                        int interpretation) {
    throw new RuntimeException();
  }
}
