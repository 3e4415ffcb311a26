/*
 * Represents a DEM theme stored in a GeoRaster table and splits it into one logical subtheme per
 * pyramid level. The constructor first asks the database for the single raster block table that
 * the DEM column refers to. It then reads the highest pyramid level in that table and creates a
 * DbThemeOfDEMsByPyramidLevel for each level from 0 up to it. The block table name must be known
 * before the subthemes are built, because the level query and every subtheme use it. When the
 * table SRID differs from the target SRID, query building wraps the geometry in a coordinate
 * transformation.
 */
package oracle.spatial.sdovis3d.db;

import java.sql.SQLException;
import java.util.Vector;

import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleStatement;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;
import oracle.xml.parser.v2.XMLDocument;

/**
   This is the database derived version of DEMs.
   DEMs are enumerated by their pyramid level.
   A separate subtheme is generated for each such level.
*/
public class DbThemeOfDEMs extends DbTheme
{
  /**
   * Raster data table named by the DEM column; every row of the base table must name this same
   * table.
   */
  protected final String m_DEMblockTableName;
  protected final Vector<DbThemeOfDEMsByPyramidLevel> m_DEMBlockThemes;

  private static final Logger logger = Logger.getLogger(DbThemeOfDEMs.class.getName());

  /**
     Standard constructor.
     @param definition the actual XML node representing this theme
  */
  protected DbThemeOfDEMs(String name, String themeOwner, String description,
                          String[] qualifiedBaseTable, String geometryColumn,
                          int themeType, XMLDocument definition)
  {
    super(name, themeOwner, description, qualifiedBaseTable, geometryColumn,
          themeType, definition);

    try
      {
        // Must run first, because getMaxPyramidLevel, called from createLogicalDEMBlockThemes,
        // queries the table set here.
        m_DEMblockTableName = getDEMBlockTable();

        m_DEMBlockThemes = createLogicalDEMBlockThemes();
      }
    catch (SQLException e)
      {
        throw new RuntimeException(e);
      }
  }

  /**
     Returns a vector of logical DEM themes, sorted by their
     pyramid level, starting from the lowest level.
  */
  public Vector<DbThemeOfDEMsByPyramidLevel> getDEMBlockThemes()
  {
    return m_DEMBlockThemes;
  }

  /** Gets DEM block table for this theme (read it from database). */
  private String getDEMBlockTable() throws SQLException
  {
    String demBlockTable;

    // distinct collapses rows that point at the same raster data table, so a single result row
    // means all DEMs share one block table.
    String queryDEMBlockTable = "select distinct a.dem.rasterdatatable" +
      " from " + Util.enquoteTableName(Vis3DSchema.getSchema().getConnection(), getBaseTable()) + " a";

    OracleStatement ostmt = (OracleStatement)
      Vis3DSchema.getSchema().getConnection().createStatement();
    try
      {
        OracleResultSet orslDEMBlockTable = (OracleResultSet)
          ostmt.executeQuery(queryDEMBlockTable);
        if(orslDEMBlockTable.next())
          demBlockTable = orslDEMBlockTable.getString(1);
        else
          {
            throw new RuntimeException("A DEM table must refer to a DEM Block table.");
          }

        // A second row means at least two distinct block tables, which is rejected; with exactly
        // one, the result set is closed.
        if(!orslDEMBlockTable.next())
          {
            orslDEMBlockTable.close();
          }
        else
          {
            throw new RuntimeException("A DEM table can only refer to a single DEM Block table.");
          }
      }
    finally
      {
        ostmt.close();
      }

    return demBlockTable;
  }

  private int getMaxPyramidLevel() throws SQLException
  {
    // The PYRAMIDLEVEL column name is enquoted the same way as the table name.
    String queryMaxPyramidLevel =
      "select max(" + Util.enquoteNameSQLName(Vis3DSchema.getSchema().getConnection(), "PYRAMIDLEVEL") +
      ") from " + Util.enquoteTableName(Vis3DSchema.getSchema().getConnection(), m_DEMblockTableName);

    OracleStatement ostmt = (OracleStatement)
      Vis3DSchema.getSchema().getConnection().createStatement();
    OracleResultSet orsl = (OracleResultSet)
      ostmt.executeQuery(queryMaxPyramidLevel);

    if(orsl.next())
      {
        int maxPyramidLevel = orsl.getInt(1);
        orsl.close();
        ostmt.close();
        return maxPyramidLevel;
      }
    else
      {
        throw new RuntimeException("No result for "+queryMaxPyramidLevel);
      }
  }

  /** Creates logical themes for DEMs.
      Returned themes are sorted from the lowest pyramid level
      to the highest. */
  private Vector<DbThemeOfDEMsByPyramidLevel> createLogicalDEMBlockThemes()
  {
    Vector<DbThemeOfDEMsByPyramidLevel> vecLogicalDEMBlockThemes =
      new Vector<DbThemeOfDEMsByPyramidLevel>();

    try
      {
        int maxPyramidLevel = getMaxPyramidLevel();

        logger.info("Max pyramid level " + maxPyramidLevel);

        // Level 0 holds the original data, so a maximum of 3 yields subthemes for levels 0, 1, 2
        // and 3, and a maximum of 0 (no pyramids) yields the single subtheme of level 0.
        for (int iPyramidLevel = 0; iPyramidLevel <= maxPyramidLevel; iPyramidLevel++)
          {
            vecLogicalDEMBlockThemes.add
              (new DbThemeOfDEMsByPyramidLevel
               (this, m_DEMblockTableName, iPyramidLevel, maxPyramidLevel));
          }

        return vecLogicalDEMBlockThemes;
      }
    catch (SQLException e)
      {
        throw new RuntimeException(e);
      }
  }

  /** Also transforms geometry, if necessary */
  @Override
  protected void specifyGeometryInQuery(Vector<String> selectColumns, Vector<String> fromTables)
  {
    // The SRIDs are compared by reference, which matches equal SRIDs when both come from the
    // one-instance-per-SRID cache in DbSrid.findSRID.
    if (getTableSRID() == getTargetSRID())
      {
        selectColumns.add("F."+getGeometryColumn());
      }
    else
      {
        System.out.println("!!!SRIDs are different: " + getTableSRID() + " != " + getTargetSRID());

        // The transformed column is aliased GEOM so that the result column keeps a fixed name.
        selectColumns.add("sdo_cs.transform(F."+getGeometryColumn() +
                          ", "+getTargetSRID().m_srid+") \"GEOM\"");
      }

    // The base table is aliased F, matching the F. prefix used in the select columns.
    fromTables.add(m_qualifiedBaseTable[0]+"."+m_qualifiedBaseTable[1]+" "+"F");
  }

  /** Geometry column type code for DEMs */
  @Override
  public int getGeometryColumnType()
  {
    return 4;
  }
}
