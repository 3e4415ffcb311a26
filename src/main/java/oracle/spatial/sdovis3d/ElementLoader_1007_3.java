/*
 * Builds an axis-aligned box from two opposite corners read as six consecutive ordinates at the
 * element's offset. It appends six faces of four coordinates each, 24 in all, then six strip
 * counts of 4 and six contour counts of 1, so the counts line up with the faces in the order
 * written. Unlike ElementLoader_1003_3 it splits nothing into cells and adds no texture
 * coordinates.
 */
package oracle.spatial.sdovis3d;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.db.DbSrid;

public class ElementLoader_1007_3 extends ElementLoaderBaseImpl implements ElementLoader {

    public static final ElementLoader_1007_3 LOADER = new ElementLoader_1007_3();

    public void loadCoordinates(
        final JGeometry geom,
        final DbSrid srid,
        final float[] textureCoords,
        final int elemIndex,
        final TempGeomRepresentation tempGeomRepresentation)
    {
        // The element-info entry is a 1-based ordinate offset; subtracting 1 gives the array index
        // of x1.
        final int ordStartPos = geom.getElemInfo()[elemIndex]-1;

        final double x1 = geom.getOrdinatesArray()[ordStartPos + 0];
        final double y1 = geom.getOrdinatesArray()[ordStartPos + 1];
        final double z1 = geom.getOrdinatesArray()[ordStartPos + 2];
        final double x2 = geom.getOrdinatesArray()[ordStartPos + 3];
        final double y2 = geom.getOrdinatesArray()[ordStartPos + 4];
        final double z2 = geom.getOrdinatesArray()[ordStartPos + 5];

        // Min and max normalise the corners, so either diagonal gives the same box: corners (5, 0,
        // 2) and (1, 3, 0) give x 1..5, y 0..3 and z 0..2.
        final double x1X2min = Math.min(x1, x2);
        final double y1Y2min = Math.min(y1, y2);
        final double z1Z2min = Math.min(z1, z2);

        final double x1X2max = Math.max(x1, x2);
        final double y1Y2max = Math.max(y1, y2);
        final double z1Z2max = Math.max(z1, z2);
        // z2Real is the top and z1Z2min the bottom. If both corners share a z, the top and bottom
        // faces coincide and the sides have zero height.
        final double z2Real = z1Z2max;

        // top
        tempGeomRepresentation.addCoordinates(x1X2min, y1Y2min, z2Real, srid);
        tempGeomRepresentation.addCoordinates(x1X2max, y1Y2min, z2Real, srid);
        tempGeomRepresentation.addCoordinates(x1X2max, y1Y2max, z2Real, srid);
        tempGeomRepresentation.addCoordinates(x1X2min, y1Y2max, z2Real, srid);
        // min x side
        tempGeomRepresentation.addCoordinates(x1X2min, y1Y2min, z2Real, srid);
        tempGeomRepresentation.addCoordinates(x1X2min, y1Y2max, z2Real, srid);
        tempGeomRepresentation.addCoordinates(x1X2min, y1Y2max, z1Z2min, srid);
        tempGeomRepresentation.addCoordinates(x1X2min, y1Y2min, z1Z2min, srid);
        // max x side
        tempGeomRepresentation.addCoordinates(x1X2max, y1Y2min, z2Real, srid);
        tempGeomRepresentation.addCoordinates(x1X2max, y1Y2min, z1Z2min, srid);
        tempGeomRepresentation.addCoordinates(x1X2max, y1Y2max, z1Z2min, srid);
        tempGeomRepresentation.addCoordinates(x1X2max, y1Y2max, z2Real, srid);
        // bottom
        tempGeomRepresentation.addCoordinates(x1X2min, y1Y2min, z1Z2min, srid);
        tempGeomRepresentation.addCoordinates(x1X2min, y1Y2max, z1Z2min, srid);
        tempGeomRepresentation.addCoordinates(x1X2max, y1Y2max, z1Z2min, srid);
        tempGeomRepresentation.addCoordinates(x1X2max, y1Y2min, z1Z2min, srid);
        // max y side
        tempGeomRepresentation.addCoordinates(x1X2min, y1Y2max, z1Z2min, srid);
        tempGeomRepresentation.addCoordinates(x1X2min, y1Y2max, z2Real, srid);
        tempGeomRepresentation.addCoordinates(x1X2max, y1Y2max, z2Real, srid);
        tempGeomRepresentation.addCoordinates(x1X2max, y1Y2max, z1Z2min, srid);
        // min y side
        tempGeomRepresentation.addCoordinates(x1X2min, y1Y2min, z1Z2min, srid);
        tempGeomRepresentation.addCoordinates(x1X2max, y1Y2min, z1Z2min, srid);
        tempGeomRepresentation.addCoordinates(x1X2max, y1Y2min, z2Real, srid);
        tempGeomRepresentation.addCoordinates(x1X2min, y1Y2min, z2Real, srid);

        // The counts are added only after all 24 coordinates. Each strip of 4 matches one face,
        // and the face order above fixes which count goes with which four vertices.
        tempGeomRepresentation.addStripCount(4);
        tempGeomRepresentation.addStripCount(4);
        tempGeomRepresentation.addStripCount(4);
        tempGeomRepresentation.addStripCount(4);
        tempGeomRepresentation.addStripCount(4);
        tempGeomRepresentation.addStripCount(4);

        // One contour count of 1 per strip keeps the contour list as long as the strip list.
        tempGeomRepresentation.addContourCount(1);
        tempGeomRepresentation.addContourCount(1);
        tempGeomRepresentation.addContourCount(1);
        tempGeomRepresentation.addContourCount(1);
        tempGeomRepresentation.addContourCount(1);
        tempGeomRepresentation.addContourCount(1);
    }

    /**
     * Type 1006 leads to ElementLoader_1006 for any interpretation, and type 1007 with
     * interpretation 1 or 3 stays among the 1007 loaders. Anything else throws, naming the pair
     * and this class.
     */
    public ElementLoader getSubsequentElementLoader(int nextElemType, int nextInterpretation) {
        switch(nextElemType) {
            case 1006:
                return ElementLoader_1006.LOADER;
            case 1007:
                switch(nextInterpretation) {
                    case 1:
                        return ElementLoader_1007_1.LOADER;
                    case 3:
                        return LOADER;
                    default:
                        throw new RuntimeException("ElemType "+nextElemType+" interpretation "+nextInterpretation+" not supported, following "+getClass()+".");
                }
            default:
                throw new RuntimeException("ElemType "+nextElemType+" interpretation "+nextInterpretation+" not supported, following "+getClass()+".");
            }

    }

}
