/*
 * Keeps the coordinate loading inherited from ElementLoader_1003_1 and changes only which loader
 * may follow. This forms its own chain of loaders, which ElementLoader_1006 leads into.
 */
package oracle.spatial.sdovis3d;

public class ElementLoader_1003f1006_1 extends ElementLoader_1003_1 implements ElementLoader {

    public static final ElementLoader_1003f1006_1 LOADER = new ElementLoader_1003f1006_1();

    protected ElementLoader_1003f1006_1() { super(); }

    /**
     * Type 1003 stays in this chain and 1007 switches to the ElementLoader_1007 loaders. Type 2003
     * goes to the ElementLoader_2003f1006 loaders, and 2006 goes to ElementLoader_2006 whatever
     * the interpretation. Other types throw with a message; other interpretations throw without
     * one.
     */
    public ElementLoader getSubsequentElementLoader(int nextElemType, int nextInterpretation) {
        switch(nextElemType) {
            case 1003:
                switch(nextInterpretation) {
                    case 1:
                        return LOADER;
                    case 3:
                        return ElementLoader_1003f1006_3.LOADER;
                    default:
                        throw new RuntimeException();
                }
            case 1007:
                switch(nextInterpretation) {
                    case 1:
                        return ElementLoader_1007_1.LOADER;
                    case 3:
                        return ElementLoader_1007_3.LOADER;
                    default:
                        throw new RuntimeException();
                }
            case 2003:
                switch(nextInterpretation) {
                    case 1:
                        return ElementLoader_2003f1006_1.LOADER;
                    case 3:
                        return ElementLoader_2003f1006_3.LOADER;
                    default:
                        throw new RuntimeException();
                }
            case 2006:
                return ElementLoader_2006.LOADER;
            default:
                throw new RuntimeException("ElemType "+nextElemType+" interpretation "+nextInterpretation+" not supported, following "+getClass()+".");
            }

    }

}
