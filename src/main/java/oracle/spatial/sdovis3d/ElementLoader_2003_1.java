/*
 * Loads its element with the inherited ElementLoader_1003_1 code and then calls
 * mergeLast2ContourCounts on the shared representation.
 */
package oracle.spatial.sdovis3d;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.db.DbSrid;

public class ElementLoader_2003_1 extends ElementLoader_1003_1 implements ElementLoader {

    public static final ElementLoader_2003_1 LOADER = new ElementLoader_2003_1();

    public void loadCoordinates(
        final JGeometry geom,
        final DbSrid srid,
        final float[] textureCoords,
        final int elemIndex,
        final TempGeomRepresentation tempGeomRepresentation) {
        // The merge call must come after super, so that the counts this element adds are already
        // present when mergeLast2ContourCounts runs.
        super.loadCoordinates(geom, srid, textureCoords, elemIndex, tempGeomRepresentation);
        tempGeomRepresentation.mergeLast2ContourCounts();
    }
    
    /**
     * Type 1003 goes back to the plain ElementLoader_1003 loaders, and type 2003 stays with this
     * pair. Other types throw naming the pair; other interpretations throw with no message.
     */
    public ElementLoader getSubsequentElementLoader(int nextElemType, int nextInterpretation) {
        switch(nextElemType) {
            case 1003:
                switch(nextInterpretation) {
                    case 1:
                        return ElementLoader_1003_1.LOADER;
                    case 3:
                        return ElementLoader_1003_3.LOADER;
                    default:
                        throw new RuntimeException();
                }
            case 2003:
                switch(nextInterpretation) {
                    case 1:
                        return LOADER;
                    case 3:
                        return ElementLoader_2003_3.LOADER;
                    default:
                        throw new RuntimeException();
                }
            default:
                throw new RuntimeException("ElemType "+nextElemType+" interpretation "+nextInterpretation+" not supported, following 3003-2003-1.");
            }
    }

}
