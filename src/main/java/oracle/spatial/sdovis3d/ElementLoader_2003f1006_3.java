/*
 * Takes the rectangle grid unchanged from ElementLoader_1003_3 through ElementLoader_1003f1006_3
 * and makes no mergeLast2ContourCounts call; only the transition table is its own.
 */
package oracle.spatial.sdovis3d;

public class ElementLoader_2003f1006_3 extends ElementLoader_1003f1006_3 implements ElementLoader {

    public static final ElementLoader_2003f1006_3 LOADER = new ElementLoader_2003f1006_3();

    protected ElementLoader_2003f1006_3() { super(); }

    /**
     * Returns the same loaders as ElementLoader_2003f1006_1 for every pair it accepts. Type 1007,
     * which the parent ElementLoader_1003f1006_3 accepts, throws here.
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
            case 2003:
                switch(nextInterpretation) {
                    case 1:
                        return ElementLoader_2003f1006_1.LOADER;
                    case 3:
                        return LOADER;
                    default:
                        throw new RuntimeException();
                }
            default:
                throw new RuntimeException("ElemType "+nextElemType+" interpretation "+nextInterpretation+" not supported, following 3003-1006..2003-3.");
            }

    }

}
