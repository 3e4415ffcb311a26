/*
 * Builds a double-sided, triangulated polygon shape: element loaders fill tempRepr, GeometryInfo
 * triangulates the vertices using the contour and strip counts, and optional per-vertex colors,
 * texture coordinates and normals are attached first. Only element type 1003 with interpretation 1
 * or 3 gets a loader; everything else throws.
 */
package oracle.spatial.sdovis3d;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;

import java.util.Random;

import javax.media.j3d.Appearance;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Color3b;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.db.DbSrid;

public class GeometryLoader_2003 extends GeometryLoaderBaseImpl implements GeometryLoader {
  /**
   * Shared instance, so its Random is shared too and random colors depend on how many vertices
   * earlier calls colored.
   */
  public static final GeometryLoader_2003 LOADER = new GeometryLoader_2003();

  /**
   * Seed 123 gives the same color sequence on every run.
   */
  protected Random rand = new Random(123);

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
    PolygonAttributes polygonAttributes
    = 
    new PolygonAttributes ();
    // CULL_NONE keeps back faces visible whatever the polygon's winding.
    polygonAttributes.setCullFace (PolygonAttributes.CULL_NONE);
    appearance.setPolygonAttributes (polygonAttributes);
    // Must come before the create*Array calls, which read what the element loaders put into
    // tempRepr.
    loadAllCoordinates(jgeom, srid, textureCoords, tempRepr);
    
    // Polygons are triangulated through GeometryInfo:
    GeometryInfo polygonArray
    = 
    new GeometryInfo (GeometryInfo.POLYGON_ARRAY);
    double[] coords = tempRepr.createCoordinateArray();
    polygonArray.setCoordinates(coords);
    int[] contourCounts = tempRepr.createContourCountArray();
    polygonArray.setContourCounts(contourCounts);
    int[] stripCounts = tempRepr.createStripCountArray(); 
    polygonArray.setStripCounts (stripCounts);
    if (useColors) {
      // One color per vertex: coords holds x, y, z for each, so 12 doubles give 4 colors.
      Color3b[] subgeomColor3b = new Color3b[coords.length / 3];
      byte[] newColor = new byte[3];
      for (int i=0; i < subgeomColor3b.length; i++) {
        if (constColor == null) {
          rand.nextBytes(newColor);
          subgeomColor3b[i] = new Color3b(newColor);
        } else {
          subgeomColor3b[i] = constColor;
        }
      }
      polygonArray.setColors (subgeomColor3b);
    }
    if (textured) {
      // One texture coordinate set with two components per vertex.
      polygonArray.setTextureCoordinateParams (1, 2);
      float[] texCoords = tempRepr.createTextureCoordinateArray();
      // Vertex counts must match at 3 doubles against 2 floats per vertex: 4 vertices give 12 and
      // 8, and 12*2 equals 8*3.
      if (coords.length * 2 != texCoords.length * 3) {
        throw new RuntimeException(
                      "TexCoords length wrong: " 
                      + coords.length / 3 
                      + " coords vs "
                      + texCoords.length / 2 + " tex coords.");
      }
      polygonArray.setTextureCoordinates(0, texCoords);
    }

    // Creates surface normals...
    if (generateNormals) {
      NormalGenerator normalGenerator
      = 
      new NormalGenerator ();
      normalGenerator.generateNormals (polygonArray);
    }
    
    // On IllegalArgumentException the vertex total and both count arrays are printed, then the
    // error is rethrown wrapped in a RuntimeException.
    try {
      polygonArray.convertToIndexedTriangles();
    } catch (IllegalArgumentException iae) {
      System.out.println ("Num coords: " + coords.length);
      System.out.print ("stripCounts: ");
      for (int i=0; i < stripCounts.length; i++)
      System.out.print (stripCounts[i] + " ");
      System.out.println ();
      System.out.print ("contourCounts: ");
      for (int i=0; i < contourCounts.length; i++)
      System.out.print (contourCounts[i] + " ");
      System.out.println ();
      throw new RuntimeException (iae);
    }
    return new Shape3D ((TriangleArray)polygonArray.getGeometryArray(), appearance);
  }
  
  /**
   * For 1003, interpretation 1 gives ElementLoader_1003_1 and 3 the two-dimensional variant; other
   * interpretations throw with the pair in the message.
   */
  public ElementLoader getFirstElementLoader (
                          int elemType, 
                          int interpretation) {
    ElementLoader loader;
    switch (elemType) {
      case 1003:
        switch (interpretation) {
          case 1:
            loader = ElementLoader_1003_1.LOADER;
            break;
          case 3:
            loader = ElementLoader_1003_3_2dim.LOADER_2DIM;
            break;
          default:
            throw new RuntimeException("1003-" + interpretation);
        }
        break;
      // Every interpretation of 1007 throws, so no loader is returned for it.
      case 1007:
        switch (interpretation) {
          case 1:
          default:
            throw new RuntimeException();
        }
      default:
        throw new RuntimeException("ElemType " + elemType + ", interpretation " + interpretation + " not supported in " + getClass() + ".");
    }
    return loader;
  }
}
