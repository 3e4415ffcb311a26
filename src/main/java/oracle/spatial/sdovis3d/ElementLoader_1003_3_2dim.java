/*
 * Reuses the rectangle grid of ElementLoader_1003_3 for two-dimensional ordinates. The corners are
 * read as four consecutive values x1, y1, x2, y2, and both z getters return 0, so every emitted
 * quad lies at z = 0. Only the getters and the transition table differ from the parent.
 */
package oracle.spatial.sdovis3d;

import oracle.spatial.geometry.JGeometry;

public class ElementLoader_1003_3_2dim extends ElementLoader_1003_3 implements ElementLoader {

    /**
     * Kept under its own name, so it does not hide the inherited LOADER field.
     */
    public static final ElementLoader_1003_3_2dim LOADER_2DIM = new ElementLoader_1003_3_2dim();

    protected ElementLoader_1003_3_2dim () { super(); }

    protected double getX1(JGeometry geom, int ordStartPos) {
        return geom.getOrdinatesArray()[ordStartPos + 0];
    }
    
    protected double getY1(JGeometry geom, int ordStartPos) {
        return geom.getOrdinatesArray()[ordStartPos + 1];
    }

    protected double getZ1(JGeometry geom, int ordStartPos) {
        return 0d;
    }

    /**
     * The second corner starts two ordinates after the first, not three, because no z is stored.
     */
    protected double getX2(JGeometry geom, int ordStartPos) {
        return geom.getOrdinatesArray()[ordStartPos + 2];
    }

    protected double getY2(JGeometry geom, int ordStartPos) {
        return geom.getOrdinatesArray()[ordStartPos + 3];
    }

    protected double getZ2(JGeometry geom, int ordStartPos) {
        return 0d;
    }

    /**
     * Matches the parent table, except that interpretation 3 keeps this two-dimensional loader
     * instead of returning ElementLoader_1003_3.LOADER.
     */
    public ElementLoader getSubsequentElementLoader(int nextElemType, int nextInterpretation) {
        switch(nextElemType) {
            case 1003:
                switch(nextInterpretation) {
                    case 1:
                        return ElementLoader_1003_1.LOADER;
                    case 3:
                        return ElementLoader_1003_3_2dim.LOADER_2DIM;
                    default:
                        throw new RuntimeException();
                }
            default:
                throw new RuntimeException("ElemType "+nextElemType+" interpretation "+nextInterpretation+" not supported, following 3003-1003-3.");
            }

    }


}
