/*
 * Turns one DEM theme into a per-pyramid-level theme over its raster block table. The public
 * constructor derives this level's name, child theme name, generalization distance and
 * self-referencing foreign key from the parent DEM theme, then delegates to the full constructor.
 * The full constructor also reads the base table and DEM column from the theme definition. Query
 * building goes through specifyResolution, specifyGeometryInQuery and specifyGeneralizedFeatureId,
 * and getThemeDataResultSet_Detail binds a coarser block's ids to fetch the finer blocks under it.
 */
package oracle.spatial.sdovis3d.db;

import java.sql.SQLException;
import java.util.Vector;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.sdovis3d.SdoId;
import oracle.spatial.sdovis3d.Vis3dXPaths;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNode;

public class DbThemeOfDEMsByPyramidLevel extends DbTheme {

  /**
   * Block table name; the same name is the
   * second element of the qualified base table passed to the superclass.
   */
  protected final String m_blockTableName;
  protected final String m_baseTableName;
  protected final String m_baseTableDEMColumnName;
  /**
   * Not final because the public constructor can only assign it after this(...) returns; the full
   * constructor leaves it at its default of 0.
   */
  protected int          m_maxpyramidLevel;
  /**
   * The stored level as passed in, not the inverted level used in the theme name; it drives the
   * PYRAMIDLEVEL filter.
   */
  protected final int    m_pyramidLevel;

  protected static final String COLUMN_NAME_RASTERID       = "RASTERID";
  protected static final String COLUMN_NAME_PYRAMIDLEVEL   = "PYRAMIDLEVEL";
  protected static final String COLUMN_NAME_BANDBLOCKNUMBER           = "BANDBLOCKNUMBER";
  protected static final String COLUMN_NAME_ROWBLOCKNUMBER           = "ROWBLOCKNUMBER";
  protected static final String COLUMN_NAME_COLUMNBLOCKNUMBER           = "COLUMNBLOCKNUMBER";
  protected static final String COLUMN_NAME_RASTERBLOCK   = "RASTERBLOCK";


  /**
   * Level 1 keeps the plain name and any other level gets a suffix, e.g. name Terrain with level 3
   * gives Terrain, level-3.
   */
  public static String getDEMBlockDataThemeName(String i_actualName, int i_pyramidLevel) {
    return (i_pyramidLevel == 1) ? i_actualName : i_actualName + ", level-" + i_pyramidLevel;
  }

  /**
   * Computed as distance / (2 * 2^level), so a parent distance of 1000 at level 2 gives 1000 / 8 =
   * 125.
   */
  public static double getDEMBlockDataThemeGeneralizationDistance(DbThemeOfDEMs i_DEMTheme, int i_pyramidLevel) {
    return i_DEMTheme.m_generalizationDistance / (2 * Math.pow(2, i_pyramidLevel));
  }

  protected DbThemeOfDEMsByPyramidLevel(DbThemeOfDEMs i_DEMTheme, String i_blockTableName, int i_pyramidLevel,
          int max_pyramidLevel) {

    // The name level is inverted as max + 1 - level, so with max 3 the stored level 1 is named
    // level-3 and the stored level 3 gets the plain name. The child theme is the next name level
    // down (max - level) and is null once the name level reaches 1. The foreign key maps the block
    // table's four block-number columns onto themselves. The distance uses the inverted level,
    // e.g. stored level 1 of max 3 gets parent distance / 16.
    this(i_DEMTheme.m_themeOwner, getDEMBlockDataThemeName(i_DEMTheme.m_themeName, max_pyramidLevel + 1 - i_pyramidLevel),
            i_DEMTheme.m_description + " block details in " + i_blockTableName,
            new String[] { COLUMN_NAME_RASTERID, COLUMN_NAME_BANDBLOCKNUMBER, COLUMN_NAME_ROWBLOCKNUMBER, COLUMN_NAME_COLUMNBLOCKNUMBER },
            COLUMN_NAME_RASTERBLOCK, 2, new String[] { i_DEMTheme.m_qualifiedBaseTable[0], i_blockTableName },
            i_DEMTheme.m_textureColumnType, i_DEMTheme.m_localDataColumns, i_DEMTheme.m_tableSrid, i_DEMTheme.m_targetSrid, i_DEMTheme.m_style,
            i_DEMTheme.m_definition, (max_pyramidLevel + 1 - i_pyramidLevel > 1) ? getDEMBlockDataThemeName(i_DEMTheme.m_themeName, max_pyramidLevel - i_pyramidLevel)
                    : null, new ForeignKey(i_blockTableName, i_blockTableName, new String[] { COLUMN_NAME_RASTERID, COLUMN_NAME_BANDBLOCKNUMBER, COLUMN_NAME_ROWBLOCKNUMBER, COLUMN_NAME_COLUMNBLOCKNUMBER }, new String[] { COLUMN_NAME_RASTERID,
                    COLUMN_NAME_BANDBLOCKNUMBER, COLUMN_NAME_ROWBLOCKNUMBER, COLUMN_NAME_COLUMNBLOCKNUMBER }, i_DEMTheme.m_themeOwner, i_DEMTheme.m_themeOwner),
            getDEMBlockDataThemeGeneralizationDistance(i_DEMTheme, max_pyramidLevel + 1 - i_pyramidLevel),
            i_DEMTheme.m_queryStringSingleSharedTexture, i_DEMTheme.m_queryStmSingleSharedTexture, i_blockTableName,
            i_DEMTheme.m_elevationColors, i_DEMTheme.m_intensityColors, i_DEMTheme.m_categoryColors, i_pyramidLevel);

        // Assigned here because this(...) must be the first statement and the full constructor
        // never receives the maximum.
        this.m_maxpyramidLevel = max_pyramidLevel;
  }

  public int getGeometryColumnType() {
      return 4;
  }

  protected DbThemeOfDEMsByPyramidLevel(String i_themeOwner, String i_themeName, String i_description,
          String[] i_primaryKeyColumns, String i_geometryColumn, int i_themeType, String[] i_qualifiedBaseTable,
          int i_textureColumnType, DataColumn[] i_localDataColumns, DbSrid i_tableSrid, DbSrid i_targetSrid, Style i_style,
          XMLDocument i_definition, String i_childThemeName, ForeignKey i_generalizationFK, double i_generalizationDistance,
          String i_queryStringSingleSharedTexture, OraclePreparedStatement i_queryStmSingleSharedTexture,
          String i_blockTableName, ElevationColors i_elevationColors, IntensityColors i_intensityColors,
          CategoryColors i_categoryColors, int i_pyramidLevel) {
    super(i_themeOwner, i_themeName, i_description, i_primaryKeyColumns, i_geometryColumn, i_themeType, i_qualifiedBaseTable,
            i_textureColumnType, i_localDataColumns, i_tableSrid, i_targetSrid, i_style, i_definition, i_childThemeName,
            i_generalizationFK, i_generalizationDistance, i_queryStringSingleSharedTexture, i_queryStmSingleSharedTexture,
            i_elevationColors, i_intensityColors, i_categoryColors);

    m_blockTableName = i_blockTableName;
    m_pyramidLevel = i_pyramidLevel;

    try {
      // Both attributes come from the SDO element of the definition. Any failure is rethrown
      // unchecked, which also lets the final fields pass Java's definite-assignment rule.
      m_baseTableName = ((XMLNode) m_definition.getDocumentElement()).selectSingleNode("/vis3d:theme3d/vis3d:typeSpecificMD/vis3d:SDO/@themeTable",
              Vis3dXPaths.Vis3dResolver.RESOLVER).getNodeValue();
      m_baseTableDEMColumnName = ((XMLNode) m_definition.getDocumentElement()).selectSingleNode(
              "/vis3d:theme3d/vis3d:typeSpecificMD/vis3d:SDO/@geometryColumn", Vis3dXPaths.Vis3dResolver.RESOLVER).getNodeValue();
      System.out.println("Create  new DbThemeOfDEMsByPyramidLevel: " + m_baseTableName + ":"
              + m_baseTableDEMColumnName);
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  public boolean retainGeneralizationWhenLoadingDetail() {
      return false;
  }

  protected void specifyResolution(Vector<String> i_Conditions) {
    try {
      // Restricts rows to this stored pyramid level, with the number passed through
      // enquoteLiteral. The F alias matches the FROM entry added by specifyGeometryInQuery.
      i_Conditions.add("F." + COLUMN_NAME_PYRAMIDLEVEL + " = "
              + QUERY_STM_PK_COLUMN.enquoteLiteral(Integer.toString(m_pyramidLevel)));
    } catch (SQLException ex) {
      throw new RuntimeException(ex);
    }
  }

  protected void specifyGeometryInQuery(Vector<String> i_GeometryQuery, Vector<String> i_FromQuery) {
    // With matching SRIDs three columns are selected: the block, its MBR ordinates and its pyramid
    // level. Otherwise only the transformed block, aliased GEOM, is selected, so consumers see a
    // different column set in that case.
    if (getTableSRID() == getTargetSRID()) {
      i_GeometryQuery.add("F." + getGeometryColumn());
      i_GeometryQuery.add("F.BLOCKMBR.SDO_ORDINATES");
      i_GeometryQuery.add("F." + COLUMN_NAME_PYRAMIDLEVEL);
    } else {
      System.out.println("!!!SRIDs are different: " + getTableSRID() + " != " + getTargetSRID());
      i_GeometryQuery.add("sdo_cs.transform(F." + getGeometryColumn() + ", " + getTargetSRID().m_srid
              + ") \"GEOM\"");
    }

    // Joins the two qualified-table parts with a dot and gives them alias F, which every condition
    // in this class refers to.
    i_FromQuery.add(m_qualifiedBaseTable[0] + "." + m_qualifiedBaseTable[1] + " " + "F");
  }

  protected void specifyGeneralizedFeatureId(Vector<String> i_Conditions, SdoId i_GeneralizedFeatureId) {
    String[] localKeyColumns = m_generalizationFK.getSourceColumns();
    int currParam = 0;
    // At the maximum stored level no condition is added. Otherwise the leading key columns get
    // equality tests and the last two get two-value IN lists. With the four block columns this
    // gives RASTERID = ?, BANDBLOCKNUMBER = ?, ROWBLOCKNUMBER in (?,?) and COLUMNBLOCKNUMBER in
    // (?,?). These are six placeholders, bound in that order by getThemeDataResultSet_Detail.
    if (m_pyramidLevel != m_maxpyramidLevel) {
      // The last two key columns are matched against a pair of block numbers each
      int numLocalKeyColumns = localKeyColumns.length;
      for (int i = 0; i < numLocalKeyColumns - 2; i++) {
        i_Conditions.add("F." + localKeyColumns[i] + "= ?");
        currParam = i;
      }
      // currParam ends at the last equality index (1 for four columns), so currParam+1 and
      // currParam+2 address the last two columns.
      i_Conditions.add("F." + localKeyColumns[currParam+1] + " in (?,?) ");
      i_Conditions.add("F." + localKeyColumns[currParam+2] + " in (?,?) ");
    }

  }
  protected OracleResultSet getThemeDataResultSet_Detail(SdoId i_GeneralizedFeatureId, boolean i_useTextures) {
          try {
              // Statements and query strings are cached under the same key per texture flag. The
              // query is built only on the first call for each flag, and later calls just rebind
              // parameters.
              OraclePreparedStatement stmt = m_themeDataQueryStatements.get("getThemeDataResultSet_Int" + i_useTextures);
              // Passed as a one-element array into statement building; queryString[0] is what gets
              // cached and printed afterwards.
              String queryString[] = new String[1];
              queryString[0] = m_themeDataQueryStrings.get("getThemeDataResultSet_Int" + i_useTextures);
              if (stmt == null) {
                  stmt = getThemeDataPreparedStatement_Int(i_useTextures, queryString, i_GeneralizedFeatureId);
                  m_themeDataQueryStatements.put("getThemeDataResultSet_Int" + i_useTextures, stmt);
                  m_themeDataQueryStrings.put("getThemeDataResultSet_Int" + i_useTextures, queryString[0]);
              }

              // All id parts but the last two bind one-to-one to parameters 1 to n-2, matching the
              // equality conditions.
              for (int i = 0; i < i_GeneralizedFeatureId.m_id.length - 2; i++) {
                  try {                        
                      stmt.setString(i + 1, i_GeneralizedFeatureId.m_id[i]);
                  } catch (SQLException ex) {
                      throw new RuntimeException("Could not set parameter " + (i + 1) + " in query " + queryString[0]);
                  }
              }
              int pos = i_GeneralizedFeatureId.m_id.length - 2;
              String start;
              String end;
              // Each of the last two id parts n expands to the pair 2n, 2n+1 at consecutive
              // positions. For example, id parts 7, 1, 3, 5 bind 7, 1, 6, 7, 10, 11 to parameters
              // 1 to 6. A non-numeric part throws NumberFormatException, which this loop does not
              // catch.
              for (int i = i_GeneralizedFeatureId.m_id.length - 2; i <= i_GeneralizedFeatureId.m_id.length - 1; i++) {
                  try {
                      // Block n of the coarser level covers blocks 2n and 2n+1 of this level
                      start = Integer.toString(Integer.parseInt(i_GeneralizedFeatureId.m_id[i]) * 2);
                      end = Integer.toString(Integer.parseInt(i_GeneralizedFeatureId.m_id[i]) * 2 + 1);

                      stmt.setString(pos + 1, start);
                      stmt.setString(pos + 2, end);
                      pos = pos + 2;

                  } catch (SQLException ex) {
                      throw new RuntimeException("Could not set parameter " + (i + 1) + " in query " + queryString[0]);
                  }
              }
              System.out.println("Query: " + queryString[0]);
              // The cached statement stays in the map for reuse while the result set is handed to
              // the caller.
              return (OracleResultSet) stmt.executeQuery();
          } catch (SQLException ex) {
              ex.printStackTrace();
              throw new RuntimeException(ex);
          }
      }

}
