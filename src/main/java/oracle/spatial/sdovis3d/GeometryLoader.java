/*
 * Contract for turning one JGeometry into a Java 3D Shape3D, with switches for colors, textures
 * and normals, and for looking up the ElementLoader that starts coordinate loading for an element
 * type and interpretation.
 */
package oracle.spatial.sdovis3d;

import javax.media.j3d.Appearance;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3b;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.db.DbSrid;

public interface GeometryLoader {
  public Shape3D loadNode (
           JGeometry jgeom, 
           DbSrid srid,
           Appearance appearance, 
           float[] textureCoords, 
           Color3b constColor, 
           boolean useColors, 
           boolean textured, 
           boolean generateNormals, 
           TempGeomRepresentation tempRepr);
  
  public ElementLoader getFirstElementLoader(JGeometry jgeom);
  public ElementLoader getFirstElementLoader (
                            int elemType, 
                            int interpretation);
}
