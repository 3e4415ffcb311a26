/*
 * Describes a TIN theme as a set of per-level themes, one for each pyramid level of the TIN's
 * block table. The constructor first finds the single block table that the base table refers to,
 * then reads its highest PCBLK_MIN_RES and creates one DbThemeOfTINsByPyramidLevel for each level
 * from that value down to 1. Table names are checked with sys.dbms_assert, and the column name is
 * quoted, before they go into the SQL text. specifyGeometryInQuery adds this theme's geometry to a
 * query that other code builds.
 */
package oracle.spatial.sdovis3d.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleStatement;
import oracle.spatial.sdovis3d.Vis3dXPaths;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;


public class DbThemeOfTINs extends DbTheme {
  protected final String m_TINblockTableName;
  // Ordered from the highest pyramid level down to level 1.
  protected final Vector<DbThemeOfTINsByPyramidLevel> m_TINBlockThemes;

  private final static Logger logger = Logger.getLogger(DbThemeOfTINs.class.getName());

  protected DbThemeOfTINs(String name, String themeOwner, String description, 
                          String[] qualifiedBaseTable,
                          String geometryColumn, int themeType, 
                          XMLDocument definition) {
    super(name, themeOwner, description, qualifiedBaseTable,
          geometryColumn, themeType, definition);
    try {
      // The block table name must be assigned first, since getMaxPyramidLevel, called from
      // createLogicalTINBlockThemes, queries that table.
      m_TINblockTableName = getTINBlockTable();
      m_TINBlockThemes = createLogicalTINBlockThemes();
    } catch (SQLException e) {
        throw new RuntimeException(e);
    }
  }

  public Vector<DbThemeOfTINsByPyramidLevel> getTINBlockThemes() {
    return m_TINBlockThemes;
  }

  /**
   * Demands exactly one distinct BLK_TABLE among all TIN rows of the base table; no rows or a
   * second value raise a RuntimeException.
   */
  public String getTINBlockTable() throws SQLException {
        String sq = "select distinct a.tin.BLK_TABLE from "+checkSqlName(Vis3DSchema.getSchema().getConnection(), "sql_object_name", getBaseTable())+" a";
        OracleStatement stmt =(OracleStatement)Vis3DSchema.getSchema().getConnection().createStatement();
        try {
            OracleResultSet rs = (OracleResultSet) stmt.executeQuery(sq);
            if (rs.next()) {
                    String tinBlockTableName = rs.getString(1);
                    if (rs.next()){
                            throw new RuntimeException("A TIN table can only refer to a single TIN Block table.");
                    }
                    rs.close();
                    return tinBlockTableName;
            }
            else
                    throw new RuntimeException("A TIN table must refer to a TIN Block table.");
        } finally {
            stmt.close();
        }
    }

    public String getBaseTable() {
      try {
        
        return ((XMLElement) m_definition.getDocumentElement()).
                             selectSingleNode("/vis3d:theme3d/vis3d:typeSpecificMD/vis3d:SDO/@themeTable", Vis3dXPaths.Vis3dResolver.RESOLVER).getNodeValue();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }


    /**
     * Uses an aggregate, so a row always comes back; for an empty block table max is NULL and
     * getInt gives 0.
     */
    public int getMaxPyramidLevel() throws SQLException {
        String sq = "select max("+Util.enquoteNameSQLName(Vis3DSchema.getSchema().getConnection(), "PCBLK_MIN_RES")+") from "+checkSqlName(Vis3DSchema.getSchema().getConnection(), "sql_object_name", m_TINblockTableName);
        OracleStatement stmt =(OracleStatement)Vis3DSchema.getSchema().getConnection().createStatement();
        OracleResultSet rs = (OracleResultSet) stmt.executeQuery(sq);
        if (rs.next()){
                int maxPyramidLevel = rs.getInt(1);
                rs.close();
                stmt.close();
                return maxPyramidLevel;
        }
        else{
          throw new RuntimeException("No result for "+sq);
    }
    }


  /**
   * Returns the database's result of the named dbms_assert function applied to the name; an
   * invalid name surfaces as SQLException.
   */
  private static String checkSqlName(Connection connection, String assertion, String name) throws SQLException {
    PreparedStatement ps = connection.prepareStatement("select sys.dbms_assert." + assertion + "(?) from dual");
    try {
      ps.setString(1, name);
      ResultSet rs = ps.executeQuery();
      if (!rs.next())
        throw new SQLException("No result for " + name);
      return rs.getString(1);
    } finally {
      ps.close();
    }
  }

  /**
   * For a maximum level of 3 this yields the themes for levels 3, 2 and 1 in that order; a maximum
   * of 0 or less yields an empty vector.
   */
  private Vector<DbThemeOfTINsByPyramidLevel> createLogicalTINBlockThemes() {
    Vector<DbThemeOfTINsByPyramidLevel> ret = new Vector();
    try {
        int maxPyramidLevel = getMaxPyramidLevel();
        logger.info("Max pyramid level " + maxPyramidLevel);
        for (int l = maxPyramidLevel; l >= 1; l--) {
            ret.add(new DbThemeOfTINsByPyramidLevel(this, m_TINblockTableName, l, maxPyramidLevel));
        }
    } catch (SQLException e) {
        throw new RuntimeException(e);
    }
    return ret;
  }

  protected void specifyGeometryInQuery(Vector<String> selectList,
                                        Vector<String> fromList) {
    // When the SRIDs match, the raw geometry and the TRIANGLES column are selected; otherwise only
    // the geometry is selected, transformed on the server to the target SRID under the alias GEOM,
    // and TRIANGLES is not added.
    if (getTableSRID() == getTargetSRID()) {
      selectList.add("F." + getGeometryColumn());
      selectList.add("F.TRIANGLES");
    } else {
        System.out.println("!!!SRIDs are different: "+getTableSRID()+" != "+getTargetSRID());
        selectList.add("sdo_cs.transform(F." + getGeometryColumn() + ", " +    getTargetSRID().m_srid + ") \"GEOM\"");
    }
    // The alias F added here is the one that the select entries above refer to.
    fromList.add(m_qualifiedBaseTable[0]+"."+m_qualifiedBaseTable[1]+" "+ "F");
  }

  public int getGeometryColumnType() {
    return 3;
  }
}
