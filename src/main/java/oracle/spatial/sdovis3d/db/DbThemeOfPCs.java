/*
 * Represents a point cloud theme and splits it into one logical theme per pyramid level of its
 * block table. The constructor first reads the block table name and dimensionality from the point
 * cloud column, which must resolve to exactly one pair. Only then does it build the level themes,
 * because getMaxPyramidLevel queries that block table. Level themes read the dimensionality back
 * through getNumDims, and specifyGeometryInQuery selects the point cloud extent of each base row.
 */
package oracle.spatial.sdovis3d.db;

import java.sql.SQLException;
import java.util.Vector;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleStatement;
import oracle.spatial.sdovis3d.Vis3dXPaths;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

public class DbThemeOfPCs extends DbTheme {

  /**
   * Set once by the constructor from the BLK_TABLE attribute of the point cloud column.
   */
  protected String        m_blockTableName;
  protected final int     m_numDims;
  protected final Vector<DbThemeOfPCsByPyramidLevel> m_pcBlockThemes;

  private static final Logger logger = Logger.getLogger("oracle.spatial.sdovis3d.db.DbThemeOfPCs");

  protected DbThemeOfPCs(String i_themeName, String i_themeOwner, String i_description, String[] i_qualifiedBaseTable,
          String i_geometryColumn, int i_themeType, XMLDocument i_definition) {
    super(i_themeName, i_themeOwner, i_description, i_qualifiedBaseTable, i_geometryColumn, i_themeType, i_definition);

    try {
      // Selects distinct pairs of block table and total dimensions across all rows. Rows that
      // point at different block tables or dimensionalities therefore produce a second row and are
      // rejected below.
      String query = "select distinct a."
              + Util.enquoteNameSQLName(Vis3DSchema.getSchema().getConnection(), getGeometryColumn()) + ".BLK_TABLE, a."
              + Util.enquoteNameSQLName(Vis3DSchema.getSchema().getConnection(), getGeometryColumn())
              + ".PC_TOT_DIMENSIONS from " + Util.enquoteTableName(Vis3DSchema.getSchema().getConnection(), this.getBaseTable())
              + " a";
      OracleStatement stm = (OracleStatement) Vis3DSchema.getSchema().getConnection().createStatement();
      try {
        OracleResultSet rs = (OracleResultSet) stm.executeQuery(query);

        // No row at all, e.g. from an empty base table, is rejected as well.
        if (rs.next()) {
          m_blockTableName = rs.getString(1);
          m_numDims = rs.getInt(2);
          System.out.println("PC dimensionality of theme " + i_themeName + " is " + m_numDims);
        } else {
          throw new RuntimeException("A PC table must refer to a PC Block table: " + query);
        }

        if (rs.next()) {
          throw new RuntimeException(
                  "A PC table can only refer to a single PC Block table with a single type of dimensionality.");
        }

        rs.close();
      } finally {
        stm.close();
      }

      // Must run after m_blockTableName is set, because both the maximum-level query and the level
      // themes use it.
      m_pcBlockThemes = createLogicalPCBlockThemes();
    } catch (SQLException ex) {
      throw new RuntimeException(ex);
    }
  }

  public String getBaseTable() {
    try {
      // Reads the themeTable attribute from the definition on every call; any lookup failure is
      // rethrown unchecked.
      return ((XMLElement) m_definition.getDocumentElement()).selectSingleNode(
              "/vis3d:theme3d/vis3d:typeSpecificMD/vis3d:SDO/@themeTable", Vis3dXPaths.Vis3dResolver.RESOLVER)
              .getNodeValue();
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  protected int getNumDims() {
    return m_numDims;
  }

  public Vector<DbThemeOfPCsByPyramidLevel> getPcBlockThemes() {
    return m_pcBlockThemes;
  }

  private int getMaxPyramidLevel() throws SQLException {
    OracleConnection conn = Vis3DSchema.getSchema().getConnection();
    // The highest PCBLK_MIN_RES value is taken as the level count. On an empty block table MAX
    // yields SQL NULL, which getInt reports as 0, so no level themes are created.
    String query = "select max(" + Util.enquoteNameSQLName(conn, "PCBLK_MIN_RES") + ") from "
            + Util.enquoteTableName(conn, m_blockTableName);
    OracleStatement stm = (OracleStatement) conn.createStatement();
    OracleResultSet rs = (OracleResultSet) stm.executeQuery(query);

    if (rs.next()) {
      final int maxLevel = rs.getInt(1);
      rs.close();
      stm.close();
      return maxLevel;
    }
    throw new RuntimeException("No result for " + query);
  }

  private Vector<DbThemeOfPCsByPyramidLevel> createLogicalPCBlockThemes() {
    Vector<DbThemeOfPCsByPyramidLevel> logicalThemes = new Vector<DbThemeOfPCsByPyramidLevel>();

    try {
      final int maxLevel = getMaxPyramidLevel();

      logger.info("Max pyramid level " + maxLevel);

      // Levels run from 1 to the maximum inclusive and each child also gets the maximum. For
      // example, max 3 yields three themes named level-3, level-2 and the plain name.
      for (int pyramidLevel = 1; pyramidLevel <= maxLevel; pyramidLevel++) {

        logicalThemes.add(new DbThemeOfPCsByPyramidLevel(this, m_blockTableName, pyramidLevel, maxLevel));

      }

      return logicalThemes;
    } catch (SQLException ex) {
      throw new RuntimeException(ex);
    }
  }

  protected void specifyGeometryInQuery(Vector<String> i_GeometryQuery, Vector<String> i_FromQuery) {

    // Selects only the PC_EXTENT attribute of the point cloud column, transformed to the target
    // SRID and aliased GEOM when the SRIDs differ.
    if (getTableSRID() == getTargetSRID()) {
      i_GeometryQuery.add("F." + getGeometryColumn() + ".PC_EXTENT");
    } else {
      System.out.println("!!!SRIDs are different: " + getTableSRID() + " != " + getTargetSRID());
      i_GeometryQuery.add("sdo_cs.transform(F." + getGeometryColumn() + ".PC_EXTENT, " + getTargetSRID().m_srid
              + ") \"GEOM\"");
    }

    i_FromQuery.add(m_qualifiedBaseTable[0] + "." + m_qualifiedBaseTable[1] + " " + "F");
  }

  public int getGeometryColumnType() {
    return 1;
  }
}
