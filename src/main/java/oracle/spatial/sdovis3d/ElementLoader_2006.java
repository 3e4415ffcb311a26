/*
 * Adds no geometry for its element and only requires that the next element be type 2003 with
 * interpretation 1 or 3, which the ElementLoader_2003f2006 loaders handle.
 */
package oracle.spatial.sdovis3d;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.db.DbSrid;

public class ElementLoader_2006 extends ElementLoaderBaseImpl implements ElementLoader {

    public static final ElementLoader_2006 LOADER = new ElementLoader_2006();

    public void loadCoordinates(
        final JGeometry geom,
        final DbSrid srid,
        final float[] textureCoords,
        final int elemIndex,
        final TempGeomRepresentation tempGeomRepresentation) {
        // nothing to be done
    }

    /**
     * Any other type or interpretation throws a RuntimeException with no message.
     * ElementLoader_1003f1006_1 leads here when it meets type 2006.
     */
    public ElementLoader getSubsequentElementLoader(int nextElemType, int nextInterpretation) {
        switch(nextElemType) {
            case 2003:
                switch(nextInterpretation) {
                    case 1:
                        return ElementLoader_2003f2006_1.LOADER;
                    case 3:
                        return ElementLoader_2003f2006_3.LOADER;
                    default:
                        throw new RuntimeException();
                }
            default:
                throw new RuntimeException();
            }

    }

}
