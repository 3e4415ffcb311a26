/*
 * Loads exactly as GeometryLoader_3003; LOADER is its shared instance.
 */
package oracle.spatial.sdovis3d;

public class GeometryLoader_3007 extends GeometryLoader_3003 implements GeometryLoader {
  public static final GeometryLoader_3007 LOADER = new GeometryLoader_3007();
}
