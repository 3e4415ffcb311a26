package oracle.spatial.sdovis3d;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.db.DbSrid;

public interface ElementLoader
{
  void loadCoordinates(JGeometry geom, DbSrid targetSRID, float[] textureCoords, int elemIndex, TempGeomRepresentation targetRepresentation);
  void loadRemainingCoordinates(JGeometry geom, DbSrid targetSRID, float[] textureCoords, int elemIndex, TempGeomRepresentation targetRepresentation);
  ElementLoader getSubsequentElementLoader(JGeometry geom, DbSrid targetSRID, int elemIndex);  // returns the loader for the next element, or null if there is none
  ElementLoader getSubsequentElementLoader(int elemType, int interpretation);
}
