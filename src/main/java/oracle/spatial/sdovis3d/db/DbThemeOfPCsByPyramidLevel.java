/*
 * Exposes one pyramid level of a point cloud block table as its own theme. The public constructor
 * derives the level name, child name, distance and foreign key from the parent DbThemeOfPCs and
 * delegates to the full constructor, which keeps a reference to the parent. Queries select this
 * level's POINTS blocks through specifyResolution and the inherited geometry selection plus a
 * point count. The dimensionality comes from the parent theme.
 */
package oracle.spatial.sdovis3d.db;

import java.util.Vector;

import oracle.jdbc.OraclePreparedStatement;
import oracle.xml.parser.v2.XMLDocument;

public class DbThemeOfPCsByPyramidLevel extends DbTheme {

  protected final String m_blockTableName;
  protected final int m_pyramidLevel;
  protected int m_maxpyramidLevel;

  protected static final String COLUMN_NAME_OBJ_ID = "OBJ_ID";
  protected static final String COLUMN_NAME_BLK_ID = "BLK_ID";
  protected static final String COLUMN_NAME_GEN_BLK_ID = "GEN_BLK_ID";
  protected static final String COLUMN_NAME_POINTS = "POINTS";
  protected static final String COLUMN_NAME_BLK_EXTENT = "BLK_EXTENT";
  protected static final String COLUMN_NAME_PCBLK_MIN_RES = "PCBLK_MIN_RES";

  /**
   * Parent theme, kept so getNumDims can return the dimensionality read from the point cloud
   * column.
   */
  protected final DbThemeOfPCs m_pcTheme;

  /**
   * Level 1 keeps the plain name and other levels get a suffix, e.g. Cloud with level 2 gives
   * Cloud, level-2.
   */
  public static String getPCBlockDataThemeName(String i_actualName, int i_pyramidLevel) {
    return (i_pyramidLevel == 1) ? i_actualName : i_actualName + ", level-" + i_pyramidLevel;
  }

  /**
   * Computed as distance / (2 * 2^level), e.g. 800 at level 3 gives 800 / 16 = 50.
   */
  public static double getPCBlockDataThemeGeneralizationDistance(DbThemeOfPCs i_PCTheme, int i_pyramidLevel) {
    return i_PCTheme.m_generalizationDistance / (2 * Math.pow(2, i_pyramidLevel));
  }

  protected int getNumDims() {
    return m_pcTheme.getNumDims();
  }

  protected DbThemeOfPCsByPyramidLevel(DbThemeOfPCs i_PCTheme, String i_blockTableName, int i_pyramidLevel, int max_pyramidLevel) {

    // The name level is max + 1 - level: with max 3, stored level 3 gets the plain name and no
    // child. Stored level 1 becomes level-3, with child level-2 and parent distance / 16. For
    // stored levels above 1 the foreign key maps OBJ_ID and GEN_BLK_ID onto OBJ_ID and BLK_ID; at
    // level 1 it maps OBJ_ID and BLK_ID onto themselves.
    this(i_PCTheme, i_PCTheme.m_themeOwner, getPCBlockDataThemeName(i_PCTheme.m_themeName, max_pyramidLevel + 1
            - i_pyramidLevel), i_PCTheme.m_description + " block details in " + i_blockTableName, new String[] {
            COLUMN_NAME_OBJ_ID, COLUMN_NAME_BLK_ID }, COLUMN_NAME_POINTS, 2, new String[] {
            i_PCTheme.m_qualifiedBaseTable[0], i_blockTableName }, i_PCTheme.m_textureColumnType,
            i_PCTheme.m_localDataColumns, i_PCTheme.m_tableSrid, i_PCTheme.m_targetSrid, i_PCTheme.m_style,
            i_PCTheme.m_definition, (max_pyramidLevel + 1 - i_pyramidLevel > 1) ? getPCBlockDataThemeName(
                    i_PCTheme.m_themeName, max_pyramidLevel - i_pyramidLevel) : null, new ForeignKey(i_blockTableName,
                    i_blockTableName, (i_pyramidLevel > 1) ? (new String[] { COLUMN_NAME_OBJ_ID, COLUMN_NAME_GEN_BLK_ID })
                            : (new String[] { COLUMN_NAME_OBJ_ID, COLUMN_NAME_BLK_ID }), (new String[] {
                            COLUMN_NAME_OBJ_ID, COLUMN_NAME_BLK_ID }), i_PCTheme.m_themeOwner, i_PCTheme.m_themeOwner),
            getPCBlockDataThemeGeneralizationDistance(i_PCTheme, max_pyramidLevel + 1 - i_pyramidLevel), i_PCTheme.m_queryStringSingleSharedTexture,
            i_PCTheme.m_queryStmSingleSharedTexture, i_blockTableName, i_PCTheme.m_elevationColors,
            i_PCTheme.m_intensityColors, i_PCTheme.m_categoryColors, i_pyramidLevel);
  }

  public int getGeometryColumnType() {
    return 2;
  }

  /**
   * Differs from the DEM level theme, which returns false here.
   */
  public boolean retainGeneralizationWhenLoadingDetail() {
    return true;
  }

  protected DbThemeOfPCsByPyramidLevel(DbThemeOfPCs i_PCTheme, String i_themeOwner, String i_themeName,
          String i_description, String[] i_primaryKeyColumns, String i_geometryColumn, int i_themeType,
          String[] i_qualifiedBaseTable, int i_textureColumnType, DataColumn[] i_localDataColumns, DbSrid i_tableSrid,
          DbSrid i_targetSrid, Style i_style, XMLDocument i_definition, String i_childThemeName,
          ForeignKey i_generalizationFK, double i_generalizationDistance, String i_queryStringSingleSharedTexture,
          OraclePreparedStatement i_queryStmSingleSharedTexture, String i_blockTableName,
          ElevationColors i_elevationColors, IntensityColors i_intensityColors, CategoryColors i_categoryColors,
          int i_pyramidLevel) {
    super(i_themeOwner, i_themeName, i_description, i_primaryKeyColumns, i_geometryColumn, i_themeType,
            i_qualifiedBaseTable, i_textureColumnType, i_localDataColumns, i_tableSrid, i_targetSrid, i_style,
            i_definition, i_childThemeName, i_generalizationFK, i_generalizationDistance, i_queryStringSingleSharedTexture,
            i_queryStmSingleSharedTexture, i_elevationColors, i_intensityColors, i_categoryColors);

    m_blockTableName = i_blockTableName;
    m_pyramidLevel = i_pyramidLevel;
    m_pcTheme = i_PCTheme;

  }

  protected void specifyGeometryInQuery(Vector<String> i_GeometryQuery, Vector<String> i_FromQuery) {
    // Uses DbTheme's geometry selection rather than the PC_EXTENT form in DbThemeOfPCs, then adds
    // the NUM_POINTS column aliased NUM_PTS.
    super.specifyGeometryInQuery(i_GeometryQuery, i_FromQuery);
    i_GeometryQuery.add("NUM_POINTS \"NUM_PTS\"");
  }

  protected void specifyResolution(Vector<String> o_Conditions) {
    // Filters on the stored level as an unquoted integer, e.g. level 2 adds F.PCBLK_MIN_RES = 2.
    // This is the same column whose maximum DbThemeOfPCs takes as the level count.
    o_Conditions.add("F." + COLUMN_NAME_PCBLK_MIN_RES + " = " + m_pyramidLevel);
  }
}
