package oracle.spatial.sdovis3d.db;

/**
 * A theme whose features have a single level of detail each
 * (a detail theme may still refine them through its generalization key).
 */
public interface SingleLODTheme {
}
