/*
 * Shared loading loop for geometry loaders: it takes the first ElementLoader from the geometry's
 * first element info triple and lets each loader hand over to the next.
 */
package oracle.spatial.sdovis3d;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.db.DbSrid;

/**
 * Preliminary, helpful base implementation.
 */
public abstract class GeometryLoaderBaseImpl implements GeometryLoader {
  public final ElementLoader getFirstElementLoader(JGeometry jgeom) {
    return getFirstElementLoader(jgeom.getElemInfo()[1], jgeom.getElemInfo()[2]);
  }
  
  /**
   * elemIndex advances by one triple (3 entries) per loader, and the walk ends when a loader
   * returns null as its successor.
   */
  public final void loadAllCoordinates(JGeometry jgeom, DbSrid srid, float[] textureCoords, TempGeomRepresentation tempRepr) {
    ElementLoader currentElementLoader = getFirstElementLoader(jgeom);
    int elemIndex = 0;
    
    while (currentElementLoader != null) {
      currentElementLoader.loadCoordinates(jgeom, srid, textureCoords, elemIndex, tempRepr);
      currentElementLoader = currentElementLoader.getSubsequentElementLoader(jgeom, srid, elemIndex);
      elemIndex += 3;
    }
  }
}
