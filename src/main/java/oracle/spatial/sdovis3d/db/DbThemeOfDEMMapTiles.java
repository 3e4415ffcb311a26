/*
 * Builds a DEM theme whose terrain comes from a GeoRaster table and whose texture comes from a map
 * tile server. The superclass sets up the theme first. The constructor then reads the tile servlet
 * URL, data source and tile layer from the XML definition. After that it runs a fixed sequence of
 * lookups: spatial extent, pixel dimensions, maximum pyramid level, the level-to-scale table, the
 * table and column names, and a cached connection and statement. The results are exposed through
 * plain accessors, and getVis3dDataFromDb passes this theme with its definition to the iterator.
 */
package oracle.spatial.sdovis3d.db;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleStatement;
import oracle.spatial.sdovis3d.SdoIterator;
import oracle.spatial.sdovis3d.SdoIteratorFromDEMMapTileServer;
import oracle.spatial.sdovis3d.Vis3dXPaths;
import oracle.spatial.util.Util;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Node;

/**
   DEM theme read from a GeoRaster table and textured with map tiles
   from a map tile server.
*/
public class DbThemeOfDEMMapTiles extends DbThemeOfMapTiles {

   /**
     XPath expression of the map tile server element.
    */
  private static final String XPATH_THEME_MAP_TILE_SERVER =
    "/vis3d:theme3d/vis3d:defaultStyle/vis3d:texture/vis3d:textureMapTiles/vis3d:MAPVIEWER_MAP_TILES";

  /**
   * Selects the tile servlet URL attribute of the map tile element; the next constant selects its
   * data source attribute and the one after it the tile layer attribute.
   */
  private static final String XPATH_THEME_MAP_TILE_SERVER_URL =
    "/vis3d:theme3d/vis3d:defaultStyle/vis3d:texture/vis3d:textureMapTiles/vis3d:MAPVIEWER_MAP_TILES/@tileServletUrl";

  private static final String XPATH_THEME_MAP_TILE_SERVER_DATA_SOURCE =
    "/vis3d:theme3d/vis3d:defaultStyle/vis3d:texture/vis3d:textureMapTiles/vis3d:MAPVIEWER_MAP_TILES/@dataSource";

  private static final String XPATH_THEME_MAP_TILE_SERVER_LAYER_NAME =
    "/vis3d:theme3d/vis3d:defaultStyle/vis3d:texture/vis3d:textureMapTiles/vis3d:MAPVIEWER_MAP_TILES/@tileLayerName";

  /**
   * Four values copied from the first four ordinates of the GeoRaster spatial extent, in their
   * stored order.
   */
  public double[] m_demextent;
  /**
   * Row and column sizes of the DEM as returned by sdo_geor.getSpatialDimSizes.
   */
  public double[] m_dempixelextent;
  /**
   * Highest PYRAMIDLEVEL in the block table named by the definition.
   */
  public int m_maxPyramidLevel;
  /**
   * Maps each pyramid level from 0 to 18 to 2 raised to that level.
   */
  public Hashtable m_unpaddedDEMHash;
  public OracleStatement m_stmt;
  public OracleConnection m_conn;
  public String[] m_tableForDems;//0->TableName,1->Column
  public String m_baseTableName;
  public String m_baseTableDEMColumnName;
  /**
   * Block table name read from the definition by QueryMaxPyramidLevel.
   */
  public String m_blockTableName;

  // PL/SQL block that crops a raster subset out of a DEM
  public static final String QUERY_CROPPING_DEM =
    "declare\n" +
    "  gr sdo_georaster;\n" +
    "  lb blob;\n" +
    "  cll sdo_number_array:=sdo_number_array();\n" +
    "  cru sdo_number_array:=sdo_number_array();\n" +
    "  rowmin number;\n" +
    "  colmin number;\n" +
    "  rowmax number;\n" +
    "  colmax number;\n" +
    "  str  sdo_number_array;\n" +
    "begin\n" +
    "   SELECT sdo_geor.getCellCoordinate({5},{0},sdo_geometry(2001,4326,sdo_point_type({1},{2},null),null,null)) INTO cru from {6} where dem_id=1;\n" +
    "   SELECT sdo_geor.getCellCoordinate({5},{0},sdo_geometry(2001,4326,sdo_point_type({3},{4},null),null,null)) INTO cll from {6} where dem_id=1;\n" +
    "   SELECT a.{5} into gr   FROM {6} a WHERE a.dem_id=1;\n" +
    "   DBMS_LOB.CREATETEMPORARY(lb,TRUE);\n" +
    "   rowmin:=cru(1);\n" +
    "   colmin:=cru(2);\n" +
    "   rowmax:=cll(1);\n" +
    "   colmax:=cll(2);\n" +
    "   str:=sdo_number_array(rowmin,colmin,rowmax,colmax);\n" +
    "   SDO_GEOR.GETRASTERSUBSET(gr,{0},str,null,lb);\n" +
    "   ?:=lb;\n" +
    "   ?:=rowmin;\n" +
    "   ?:=colmin;\n" +
    "   ?:=rowmax;\n" +
    "   ?:=colmax;\n" +
    "   DBMS_LOB.FREETEMPORARY(lb);\n" +
    "end;";

  public DbThemeOfDEMMapTiles(String name, String themeOwner, String description, String[] qualifiedBaseTable, String geometryColumn, int themeType,
                                  XMLDocument definition, boolean preFetch)
    {

      // The superclass constructor finishes before any of the tile server fields or DEM metadata
      // below are assigned, so it never sees them set.
      super(name, themeOwner, description, qualifiedBaseTable, geometryColumn, themeType, definition, preFetch);

      Node nodeTileServletURL = null;
      try {

               // Each selectSingleNode returns the attribute node, whose value is read with
               // getNodeValue; all three attributes must be present for the assignments below to
               // succeed.
               nodeTileServletURL =
               ((XMLElement) m_definition.getDocumentElement()).
               selectSingleNode(XPATH_THEME_MAP_TILE_SERVER_URL, Vis3dXPaths.Vis3dResolver.RESOLVER);
               Node nodeDataSource = ((XMLElement) m_definition.getDocumentElement()).selectSingleNode(XPATH_THEME_MAP_TILE_SERVER_DATA_SOURCE,Vis3dXPaths.Vis3dResolver.RESOLVER);
               Node nodeTileLayerName = ((XMLElement) m_definition.getDocumentElement()).selectSingleNode(XPATH_THEME_MAP_TILE_SERVER_LAYER_NAME ,Vis3dXPaths.Vis3dResolver.RESOLVER);
               m_mvMapTileServletUrl = new URL(nodeTileServletURL.getNodeValue());
               m_dataSource =  nodeDataSource.getNodeValue();
               m_tileLayerName = nodeTileLayerName.getNodeValue();
               // These calls run in order. getTablesForDems must run before anything calls
               // getBaseTable, which returns null until then.
               m_demextent = getDemSpatialExtent();
               m_dempixelextent = getDemPixelExtent();
               m_maxPyramidLevel = QueryMaxPyramidLevel();
               m_unpaddedDEMHash =  getunpaddinghash();
               m_tableForDems = getTablesForDems();
               m_conn = getConnectionForDems();
               m_stmt = getStatementForDems();

    }
      catch (XSLException e) {
 throw new RuntimeException(e);
}
      catch (MalformedURLException e) {
             e.printStackTrace();
         throw new RuntimeException(e);
     }
      catch (SQLException e) {
         throw new RuntimeException(e);
      }

    }


  /**
   * Reads the themeTable and geometryColumn attributes of the SDO metadata and stores them as the
   * base table and DEM column name. Returns them as the two-element array [table, column]; any
   * failure, such as a missing attribute, is rethrown unchecked.
   */
  public String[] getTablesForDems() {

       String [] tableAndColumn = new String[2];
       Node tablemapCub = null;
       Node gmapCub = null;
       String BaseTableName ="";
       String BaseTableColumn = "";
      try {

              tablemapCub =
               ((XMLElement) m_definition.getDocumentElement()).
               selectSingleNode("/vis3d:theme3d/vis3d:typeSpecificMD/vis3d:SDO/@themeTable", Vis3dXPaths.Vis3dResolver.RESOLVER);
              gmapCub =
              ((XMLElement) m_definition.getDocumentElement()).
              selectSingleNode("/vis3d:theme3d/vis3d:typeSpecificMD/vis3d:SDO/@geometryColumn", Vis3dXPaths.Vis3dResolver.RESOLVER);
              BaseTableName =  tablemapCub.getNodeValue();
              BaseTableColumn = gmapCub.getNodeValue();
      } catch (Exception e) {
    	  throw new RuntimeException(e);
      }
      tableAndColumn[0] = BaseTableName;
      tableAndColumn[1] = BaseTableColumn;
      this.m_baseTableName = tableAndColumn[0] ;
      this.m_baseTableDEMColumnName = tableAndColumn[1];
      return tableAndColumn;
      }

  /**
   * Replaces the superclass's base table with the themeTable attribute, so the value is null until
   * getTablesForDems has run in the constructor.
   */
  @Override
  public String getBaseTable() {
	      return this.m_baseTableName;
  }
  public String getDEMColumnName() {
	      return this.m_baseTableDEMColumnName;
}

  /**
   * Returns whatever connection the schema holds at call time; the constructor caches it in
   * m_conn, which ConnectionForDems returns.
   */
  public OracleConnection getConnectionForDems() {
       return Vis3DSchema.getSchema().getConnection();

      }

    /**
     * Creates a scroll-insensitive, read-only statement on the schema connection; the constructor
     * keeps it in m_stmt, which StatementForDems returns.
     */
    public OracleStatement getStatementForDems() {
        OracleStatement ostmt = null;
        try {
            ostmt = (OracleStatement) Vis3DSchema.getSchema().getConnection().createStatement(
                                      ResultSet.TYPE_SCROLL_INSENSITIVE,
                                      ResultSet.CONCUR_READ_ONLY);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return ostmt;
    }

    public OracleConnection ConnectionForDems() {
               return m_conn;
          }
    public OracleStatement StatementForDems() {
          return m_stmt;
      }

  /**
   * Reads the same table and column attributes as getTablesForDems and selects the spatial extent
   * ordinates of every row of that table.
   */
  public double[] getDemSpatialExtent() {

    Node demSetCub = null;
    String tableName, demColumnName;
    double p[] = new double[4];
          try {
               demSetCub =
               ((XMLNode) m_definition.getDocumentElement()).
               selectSingleNode("/vis3d:theme3d/vis3d:typeSpecificMD/vis3d:SDO/@themeTable", Vis3dXPaths.Vis3dResolver.RESOLVER);

              Node gCub = null;

              gCub =
              ((XMLNode) m_definition.getDocumentElement()).
              selectSingleNode("/vis3d:theme3d/vis3d:typeSpecificMD/vis3d:SDO/@geometryColumn", Vis3dXPaths.Vis3dResolver.RESOLVER);

              tableName = demSetCub.getNodeValue();
              demColumnName = gCub.getNodeValue();


    } catch (Exception e) {
                  throw new RuntimeException(e);
    }
          try {
               OracleConnection qconn = Vis3DSchema.getSchema().getConnection();
               // Both names come from the definition and are enquoted before being concatenated
               // into the SQL text.
               String querytogetMbr = "select T."+Util.enquoteNameSQLName(qconn, demColumnName)+
                   ".spatialextent.sdo_ordinates from "+Util.enquoteTableName(qconn, tableName)+" T";
               OracleStatement ostmt = (OracleStatement)
                   Vis3DSchema.getSchema().getConnection().createStatement();
                   OracleResultSet orsl = (OracleResultSet)
                      ostmt.executeQuery(querytogetMbr);
                     // Each row overwrites p, so with several DEM rows the last row returned wins,
                     // and with no rows p stays all zeros.
                     while (orsl.next()) {

                    Array Q =orsl.getArray(1);
                    // The ordinates arrive as BigDecimal values; only the first four are copied,
                    // index for index.
                    BigDecimal[] dQ = (BigDecimal[]) Q.getArray();
                    p[2] = dQ[2].doubleValue();
                    p[3] = dQ[3].doubleValue();
                    p[0] = dQ[0].doubleValue();
                    p[1] = dQ[1].doubleValue();
                  }
                     orsl.close();
                     ostmt.close();


            } catch(SQLException e){
              throw new RuntimeException(e);
          }
    return p;
  }


  /**
   * Returns the row and column sizes of the DEM raster, read through sdo_geor.getSpatialDimSizes
   * from the table and column in the definition.
   */
  public double[] getDemPixelExtent() {

    Node demSetCub = null;
    String tableName, demColumnName;
    double p[] = new double[2];
          try {
               demSetCub =
               ((XMLNode) m_definition.getDocumentElement()).
               selectSingleNode("/vis3d:theme3d/vis3d:typeSpecificMD/vis3d:SDO/@themeTable", Vis3dXPaths.Vis3dResolver.RESOLVER);

              Node gCub = null;

              gCub =
              ((XMLNode) m_definition.getDocumentElement()).
              selectSingleNode("/vis3d:theme3d/vis3d:typeSpecificMD/vis3d:SDO/@geometryColumn", Vis3dXPaths.Vis3dResolver.RESOLVER);

              tableName = demSetCub.getNodeValue();
              demColumnName = gCub.getNodeValue();


    } catch (Exception e) {
                  throw new RuntimeException(e);
    }
          try {
               OracleConnection qconn = Vis3DSchema.getSchema().getConnection();
               String query = "select sdo_geor.getspatialdimsizes("+Util.enquoteNameSQLName(qconn, demColumnName)+
                   ") from "+Util.enquoteTableName(qconn, tableName);
               System.out.println("Query: "+query);
               OracleStatement ostmt = (OracleStatement)
                   Vis3DSchema.getSchema().getConnection().createStatement();
                   OracleResultSet orsl = (OracleResultSet)
                      ostmt.executeQuery(query);
                     // As in getDemSpatialExtent, the last row wins, and no rows leave both sizes
                     // at 0.
                     while (orsl.next()) {

                    Array Q =orsl.getArray(1);
                    BigDecimal[] dQ = (BigDecimal[]) Q.getArray();
                    p[0] = dQ[0].doubleValue();
                    p[1] = dQ[1].doubleValue();
                  }
                     orsl.close();
                     ostmt.close();


            } catch(SQLException e){
              throw new RuntimeException(e);
          }
    return p;
}
  public double[] getdemextentArray()
  {
      return m_demextent;
  }

  public double[] getdempixelextentArray()
  {
      return m_dempixelextent;
  }

  public int getMaxPyramidLevel()
  {
      return m_maxPyramidLevel;
  }

  /**
   * Builds the table by doubling, so level 0 maps to 1, level 3 to 8 and level 18 to 262144, which
   * still fits in an int.
   */
  public Hashtable getunpaddinghash()
  {
      Hashtable<Integer,Integer> unpaddingMap = new Hashtable<Integer,Integer>();

      int value = 1;
      for(int i =0;i<=18;i++)
      {
          unpaddingMap.put(i,value);
          value = value * 2;
      }
      return unpaddingMap;
  }

  public Hashtable HashForUnpaddedDEM()
  {
      return m_unpaddedDEMHash;
  }

      /** Returns a new <PRE>SdoIterator</PRE> that returns geometries for all
          visible objects from the underlying theme.
          @return an SdoIterator */
      @Override
      public SdoIterator getVis3dDataFromDb()
      {
        // The iterator receives the XML definition and this theme, whose fields and accessors hold
        // the values gathered in the constructor.
        return new SdoIteratorFromDEMMapTileServer(m_definition, this);
      }

      /**
       * Reads the block table name from the blockTable text under SDO_GEORASTER in the definition,
       * stores it in m_blockTableName, and returns the highest PYRAMIDLEVEL found in that table.
       */
      public int QueryMaxPyramidLevel() throws SQLException {

          try {
               Node gCub = null;

               gCub =
               ((XMLNode) m_definition.getDocumentElement()).
               selectSingleNode("/vis3d:theme3d/vis3d:typeSpecificMD/vis3d:SDO/vis3d:SDO_GEORASTER/vis3d:blockTable/text()", Vis3dXPaths.Vis3dResolver.RESOLVER);

               m_blockTableName = gCub.getNodeValue();

     } catch (XSLException e) {}
     // max always yields one row; on an empty block table its value is NULL, which getInt reads as
     // 0.
     String query ="select max(PYRAMIDLEVEL) from "+
         Util.enquoteTableName(Vis3DSchema.getSchema().getConnection(), m_blockTableName);

     System.out.println("Query: "+query);
        OracleStatement ostmtget = (OracleStatement)
           Vis3DSchema.getSchema().getConnection().createStatement();
           OracleResultSet orslget = (OracleResultSet)
              ostmtget.executeQuery(query);

          if(orslget.next()) {
           int pyramidlevel = orslget.getInt(1);
           orslget.close();
           ostmtget.close();
           return pyramidlevel;
        }else {
         throw new RuntimeException("No result for "+query);
      }

}

  }
