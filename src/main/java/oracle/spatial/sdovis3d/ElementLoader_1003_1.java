/*
 * Loads one polygon ring given as straight-line vertices into the shared temporary representation
 * as one strip and one contour, then picks the loader for the ring that follows.
 */
package oracle.spatial.sdovis3d;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.db.DbSrid;

public class ElementLoader_1003_1 extends ElementLoaderBaseImpl implements ElementLoader
{
  public static final ElementLoader_1003_1 LOADER = new ElementLoader_1003_1();
  protected ElementLoader_1003_1(){}

  /**
   * Unit-square corners, cycled per vertex when the tuple has no texture coordinates: vertices 0
   * to 3 get (0,0), (1,0), (1,1), (0,1), and vertex 4 starts over.
   */
  static final float[] defaultTextureCoords = {0f,0f,1f,0f,1f,1f,0f,1f};
  public void loadCoordinates(JGeometry geom, DbSrid targetSRID, float[] textureCoords, int elemIndex, TempGeomRepresentation targetRepresentation)
  {
    int oStart =  getOrdStartPos(geom, elemIndex);
    int oStop =  getOrdEndPos(geom, elemIndex);

    // Stops before the closing vertex. A 5-vertex ring stored as the last element gets oStop 15,
    // so i runs 0, 3, 6, 9 and the strip count is (15-0-1)/3 = 4; as a middle element it gets
    // oStop 14, still giving 4.
    for (int i = oStart ; i < oStop - 3 ; i += 3)
    {
      targetRepresentation.addCoordinates(geom.getOrdinatesArray()[i+0], geom.getOrdinatesArray()[i+1], geom.getOrdinatesArray()[i+2], targetSRID);

      // alternative texture coordinates:
      if (textureCoords == null)
      {
        targetRepresentation.addTextureCoords( defaultTextureCoords[((i-oStart)/3*2 ) % 8 + 0],
                                   defaultTextureCoords[((i-oStart)/3*2 ) % 8 + 1]);
      }
      else
      {
        // Supplied coordinates are indexed by absolute ordinate position, two per vertex across
        // the whole geometry.
        targetRepresentation.addTextureCoords(textureCoords[(2*i/3) + 0], textureCoords[(2*i/3) + 1]);
      }
    }

    targetRepresentation.addStripCount((oStop - oStart -1)/3 ) ;

    targetRepresentation.addContourCount(1);
  }

  public ElementLoader getSubsequentElementLoader(int nextElemType, int interpretation)
  {
    // Another outer ring (1003) or a hole (2003) may follow; only interpretations 1 and 3 are
    // accepted, and anything else throws.
    switch (nextElemType)
    {
    case 1003:
      switch(interpretation)
      {
      case 1:
        return LOADER;

      case 3:
        return ElementLoader_1003_3.LOADER;

      default:
        throw new RuntimeException();
      }

    case 2003:
      switch(interpretation)
      {
      case 1:
        return ElementLoader_2003_1.LOADER;
        
      case 3:
        return ElementLoader_2003_3.LOADER;
        
      default:
        throw new RuntimeException();
      }

    default:
      throw new RuntimeException("ElemType " + nextElemType + " interpretation " + interpretation + " not supported, following 3003-1003-1.");
    }
  }
}
