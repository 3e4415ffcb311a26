/*
 * Writes a line element as separate segments, walking its ordinates as x, y, z triples between the
 * positions from getOrdStartPos and getOrdEndPos. It appends both end points of each segment, so
 * inner vertices appear twice, and it adds no strip or contour counts.
 */
package oracle.spatial.sdovis3d;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.db.DbSrid;

public class ElementLoader_2_1 extends ElementLoaderBaseImpl implements ElementLoader {

    public static final ElementLoader_2_1 LOADER = new ElementLoader_2_1();

    protected ElementLoader_2_1() { super(); }

    public void loadCoordinates(
        final JGeometry geom,
        final DbSrid srid,
        final float[] textureCoords,
        final int elemIndex,
        final TempGeomRepresentation tempGeomRepresentation)
    {
        int ordStartPos = getOrdStartPos(geom, elemIndex);
        int ordEndPos = getOrdEndPos(geom, elemIndex);
        
        // ordPos starts at the second vertex, so ordPos-3 to ordPos-1 is the one before it. If the
        // end position is one past the last ordinate, a three-point line at 0..8 with end 9 runs
        // for ordPos 3 and 6, giving four coordinates, and a single point gives none.
        for(int ordPos = ordStartPos + 3; ordPos < ordEndPos; ordPos+=3) {
            // each segment adds its start and end point
            tempGeomRepresentation.addCoordinates(geom.getOrdinatesArray()[ordPos-3], geom.getOrdinatesArray()[ordPos-2], geom.getOrdinatesArray()[ordPos-1], srid);
            tempGeomRepresentation.addCoordinates(geom.getOrdinatesArray()[ordPos+0], geom.getOrdinatesArray()[ordPos+1], geom.getOrdinatesArray()[ordPos+2], srid);
        } 
    }

    /**
     * Only another type 2 element with interpretation 1 may follow, handled by this same loader;
     * anything else throws a RuntimeException with no message.
     */
    public ElementLoader getSubsequentElementLoader(int nextElemType, int nextInterpretation) {
        switch(nextElemType) {
            case 2:
                switch(nextInterpretation) {
                    case 1:
                        return LOADER;
                    default:
                        throw new RuntimeException();
                }
            default:
                throw new RuntimeException();
            }

    }

}
