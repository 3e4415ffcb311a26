/*
 * Adds no geometry and serves only as a step in the loader chain. After it, the next element must
 * be type 1003 with interpretation 1 or 3, which the ElementLoader_1003f1006 loaders handle.
 */
package oracle.spatial.sdovis3d;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.db.DbSrid;

public class ElementLoader_1006 extends ElementLoaderBaseImpl implements ElementLoader {

    public static final ElementLoader_1006 LOADER = new ElementLoader_1006();

    protected ElementLoader_1006() { super(); }

    public void loadCoordinates(
        final JGeometry geom,
        final DbSrid srid,
        final float[] textureCoords,
        final int elemIndex,
        final TempGeomRepresentation tempGeomRepresentation) {
        // nothing to be done
    }

    /**
     * Both an unknown interpretation and an unknown type throw a RuntimeException with no message,
     * so the exception does not show which pair failed.
     */
    public ElementLoader getSubsequentElementLoader(int nextElemType, int nextInterpretation) {
        switch(nextElemType) {
            case 1003:
                switch(nextInterpretation) {
                    case 1:
                        return ElementLoader_1003f1006_1.LOADER;
                    case 3:
                        return ElementLoader_1003f1006_3.LOADER;
                    default:
                        throw new RuntimeException();
                }
            default:
                throw new RuntimeException();
            }

    }

}
