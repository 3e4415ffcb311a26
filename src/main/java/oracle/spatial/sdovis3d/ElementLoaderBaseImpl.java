/*
 * Shared helpers for element loaders that walk a JGeometry's element info in triplets of ordinate
 * offset, element type and interpretation, with elemIndex at a triplet's first entry. The helpers
 * turn the 1-based offsets into 0-based ordinate positions and pick the loader for the next
 * triplet through the subclass's two-int overload.
 */
package oracle.spatial.sdovis3d;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.db.DbSrid;

public abstract class ElementLoaderBaseImpl implements ElementLoader
{
  protected ElementLoaderBaseImpl(){}

  /**
   * Final and always throws, so no subclass supports this call.
   */
  public final void loadRemainingCoordinates(JGeometry geom, DbSrid targetSRID, float[] textureCoords, int elemIndex, TempGeomRepresentation targetRepresentation)
  {
    throw new RuntimeException();
  }

  public final int getOrdStartPos(JGeometry geom, int elemIndex)
  {
    return geom.getElemInfo()[elemIndex+0] - 1;
  }
  public final int getOrdEndPos(JGeometry geom, int elemIndex)
  {
    // check if next elemIndex exists.
    if (elemIndex+3 < geom.getElemInfo().length)
    {
      // The next offset minus 2 is the 0-based index of this element's last ordinate; for the last
      // element the array length is returned instead.
      return geom.getElemInfo()[elemIndex+3] - 2;
    }
    else
    {
      return geom.getOrdinatesArray().length;
    }
  }

  public final ElementLoader getSubsequentElementLoader(JGeometry geom, DbSrid targetSRID, int elemIndex)
  {
    // check if next elemIndex exists.
    if (elemIndex+3 < geom.getElemInfo().length)
    {
      return getSubsequentElementLoader(geom.getElemInfo()[elemIndex+4], geom.getElemInfo()[elemIndex+5]);
    }
    else
    {
      return null;  // nope nothing
    }
  }
}
