package oracle.spatial.sdovis3d.db;

/**
 * A theme that serves its features at many levels of detail, with
 * distances that depend on the level.
 */
public interface MultiLODTheme {
  /**
   * Distance from which the features of the given level of detail are shown.
   */
  public double getThemeGeneralizationDistance(long aLOD);

  /**
   * Distance below which the features of the given level of detail give way to the next level.
   */
  public double getThemeDensificationDistance(long aLOD);
}
