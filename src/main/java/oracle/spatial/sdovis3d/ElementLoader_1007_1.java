/*
 * Emits nothing for its element and only decides which loader handles the next one.
 */
package oracle.spatial.sdovis3d;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.db.DbSrid;

public class ElementLoader_1007_1 extends ElementLoaderBaseImpl implements ElementLoader {

    public static final ElementLoader_1007_1 LOADER = new ElementLoader_1007_1();

    /**
     * With an empty body the element adds no coordinates, strip counts or contour counts to
     * tempGeomRepresentation.
     */
    public void loadCoordinates(
        final JGeometry geom,
        final DbSrid srid,
        final float[] textureCoords,
        final int elemIndex,
        final TempGeomRepresentation tempGeomRepresentation)
    {
        // nothing to be done
    }

    /**
     * Type 1006 goes to ElementLoader_1006 without checking the interpretation. Type 1007 with
     * interpretation 1 or 3 stays among the 1007 loaders, and anything else throws a
     * RuntimeException naming the pair and this class.
     */
    public ElementLoader getSubsequentElementLoader(int nextElemType, int nextInterpretation) {
        switch(nextElemType) {
            case 1006:
                return ElementLoader_1006.LOADER;
            case 1007:
                switch(nextInterpretation) {
                    case 1:
                        return LOADER;
                    case 3:
                        return ElementLoader_1007_3.LOADER;
                    default:
                        throw new RuntimeException("ElemType "+nextElemType+" interpretation "+nextInterpretation+" not supported, following "+getClass()+".");
                }
            default:
                throw new RuntimeException("ElemType "+nextElemType+" interpretation "+nextInterpretation+" not supported, following "+getClass()+".");
            }

    }

}
