/*
 * Describes a TIN theme whose surface is textured from map tiles, reading the tile server settings
 * from the theme's XML definition and querying the database for the TIN's extent and deepest
 * pyramid level. The constructor does all of this once: it reads three tile server attributes,
 * then calls getSdoTinExtent, which reprojects the extent through findTinExtentInTiles, and then
 * QueryMaxPyramidLevel. Both queries pass table and column names through checkSqlName before
 * building the SQL text. The results are kept in public fields that getVis3dDataFromDb hands,
 * through this object, to the tile server iterator.
 */
package oracle.spatial.sdovis3d.db;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleStatement;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.SdoIterator;
import oracle.spatial.sdovis3d.SdoIteratorFromTINMapTileServer;
import oracle.spatial.sdovis3d.Vis3dXPaths;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XSLException;

public class DbThemeOfTINMapTiles extends DbThemeOfMapTiles {
	
	/**
	 * Lower corner x, y then upper corner x, y, already converted to Popular Mercator by
	 * findTinExtentInTiles.
	 */
	public double[] m_tinextent;
	public int m_maxPyramidLevel;
	/**
	 * Set as a side effect of QueryMaxPyramidLevel.
	 */
	public String m_blockTableName;
	
	private static final String XPATH_THEME_MAP_TILE_SERVER =
	      "/vis3d:theme3d/vis3d:defaultStyle/vis3d:texture/vis3d:textureMapTiles/vis3d:MAPVIEWER_MAP_TILES";
	
	private static final String XPATH_THEME_MAP_TILE_SERVER_URL =
	      "/vis3d:theme3d/vis3d:defaultStyle/vis3d:texture/vis3d:textureMapTiles/vis3d:MAPVIEWER_MAP_TILES/@tileServletUrl";
	
	private static final String XPATH_THEME_MAP_TILE_SERVER_DATA_SOURCE =
	      "/vis3d:theme3d/vis3d:defaultStyle/vis3d:texture/vis3d:textureMapTiles/vis3d:MAPVIEWER_MAP_TILES/@dataSource";
	
	private static final String XPATH_THEME_MAP_TILE_SERVER_LAYER_NAME =
	      "/vis3d:theme3d/vis3d:defaultStyle/vis3d:texture/vis3d:textureMapTiles/vis3d:MAPVIEWER_MAP_TILES/@tileLayerName";

	public DbThemeOfTINMapTiles(String name, String themeOwner, String description, String[] p_qualifiedBaseTable,
			String geometryColumn, int p_themeType, XMLDocument definition, boolean justCounting) {
		super(name, themeOwner, description, p_qualifiedBaseTable, geometryColumn, p_themeType, definition, justCounting);
	      // The definition must carry all three attributes, because each node is dereferenced
	      // without a check; the database is queried while the object is being built, so a
	      // connection must be available at that point.
	      try {
	          XMLNode root = (XMLNode) m_definition.getDocumentElement();
	          XMLNode tileServletUrlNode = null;
	          XMLNode dataSourceNode = null;
	          XMLNode tileLayerNameNode = null;
	          
	           tileServletUrlNode = (XMLNode) root.selectSingleNode(XPATH_THEME_MAP_TILE_SERVER_URL, Vis3dXPaths.Vis3dResolver.RESOLVER);
	           dataSourceNode = (XMLNode) root.selectSingleNode(XPATH_THEME_MAP_TILE_SERVER_DATA_SOURCE, Vis3dXPaths.Vis3dResolver.RESOLVER);
	           tileLayerNameNode = (XMLNode) root.selectSingleNode(XPATH_THEME_MAP_TILE_SERVER_LAYER_NAME, Vis3dXPaths.Vis3dResolver.RESOLVER);
	           
	           m_mvMapTileServletUrl = new URL(tileServletUrlNode.getNodeValue());
	           m_dataSource = dataSourceNode.getNodeValue();
	           m_tileLayerName = tileLayerNameNode.getNodeValue();
	           
	           m_tinextent = getSdoTinExtent();
	           m_maxPyramidLevel = QueryMaxPyramidLevel();
	       } catch (XSLException e) {
	               throw new RuntimeException(e);
	       } catch (MalformedURLException e) {
		               e.printStackTrace();
		               throw new RuntimeException(e);
	       } catch (SQLException e) {
	               throw new RuntimeException(e);
	       }
	}
	
	/**
	 * Reads the TIN table and geometry column from the SDO metadata, selects the ordinates of that
	 * column's tin_extent from every row, and returns them reprojected into tile coordinates.
	 */
	public double[] getSdoTinExtent() {
	       Connection connection = null;
	       String tableName = null;
	       String columnName = null;
	       try{
	        tableName = ((XMLNode) m_definition.getDocumentElement()).selectSingleNode(
	                "/vis3d:theme3d/vis3d:typeSpecificMD/vis3d:SDO/@themeTable", Vis3dXPaths.Vis3dResolver.RESOLVER).getNodeValue();
	        columnName = ((XMLNode) m_definition.getDocumentElement()).selectSingleNode(
	           "/vis3d:theme3d/vis3d:typeSpecificMD/vis3d:SDO/@geometryColumn", Vis3dXPaths.Vis3dResolver.RESOLVER).getNodeValue();
	       }
	      catch(Exception e){
	       throw new RuntimeException(e);
	      }
	       double[] extent = new double[4];
	       try{
	       connection = Vis3DSchema.getSchema().getConnection();
	       // Both names are checked through dbms_assert before they are concatenated into the
	       // query text.
	       String sq = "select T."+checkSqlName(connection, "simple_sql_name", columnName)+".tin_extent.sdo_ordinates from "+checkSqlName(connection, "sql_object_name", tableName)+" T";
	       System.out.println("Query extent!!! " + sq);
	       OracleStatement stmt =(OracleStatement)connection.createStatement();
	       OracleResultSet rs = (OracleResultSet) stmt.executeQuery(sq);
	       // Each row overwrites the previous one, so with several rows the last one fetched wins;
	       // with no rows the extent stays all zeros and those zeros are still reprojected.
	       while(rs.next()){
	           BigDecimal[] extentArray = (BigDecimal[])rs.getArray(1).getArray();
	           extent[2] = extentArray[2].doubleValue();
	           extent[3] = extentArray[3].doubleValue();
	           extent[0] = extentArray[0].doubleValue();
	           extent[1] = extentArray[1].doubleValue();
	       }
	       
	       //transfer tinExtent to tiles extent
	       extent = findTinExtentInTiles(extent);
	       
	       rs.close();
	       stmt.close();
	       }
	       catch(SQLException e){
	    	   throw new RuntimeException(e);
	       }
	       return extent;
	}
	
	public double[] gettinextentArray(){
		return m_tinextent;
	}
	
	public int getMaxPyramidLevel(){
		return m_maxPyramidLevel;
	}
	
	/**
	 * Takes {minX, minY, maxX, maxY} and returns the same corners after the Popular Mercator
	 * transform.
	 */
	public double[] findTinExtentInTiles(double[] tinExtent){
		 
        int i = 0;
        int numVals = 2;
        JGeometry[] geoms = new JGeometry[numVals];
        double[] lowerCorner = new double[numVals];
        double[] upperCorner = new double[numVals];
        double[] srcExtent = tinExtent;
        double[] dstExtent = new double[4];

        // Converts the lower and upper corner points to Popular Mercator
        for (i=0; i<=2; i=i+2)
        {
          geoms[i/numVals] = new JGeometry(srcExtent[i], srcExtent[i+1], 4327);
          // The point is created with SRID 4327 and then relabelled 8307, the SRID named in the
          // transform call below; the coordinates themselves are not changed by this step.
          geoms[i/numVals].setSRID(8307);
          geoms[i/numVals].tfm_8307_to_PopularMercator(true);
        }

        lowerCorner = geoms[0].getPoint();
        upperCorner = geoms[1].getPoint();

        dstExtent[0] = lowerCorner[0];
        dstExtent[1] = lowerCorner[1];
        dstExtent[2] = upperCorner[0];
        dstExtent[3] = upperCorner[1];

        return dstExtent;
	        
	}
	
	 public SdoIterator getVis3dDataFromDb()
	  {
	    return new SdoIteratorFromTINMapTileServer(m_definition, this);
	  }
	 
	 /**
	  * Reads the block table name from the SDO_TIN metadata, stores it in m_blockTableName, and
	  * returns the largest PCBLK_MIN_RES in that table.
	  */
	 public int QueryMaxPyramidLevel() throws SQLException{
		 int maxPyramidLevel= 0;
		 XMLNode root = (XMLNode) m_definition.getDocumentElement();
	        XMLNode blockTableNode = null;
	        try {
	        blockTableNode = (XMLNode) root.selectSingleNode("/vis3d:theme3d/vis3d:typeSpecificMD/vis3d:SDO/vis3d:SDO_TIN/vis3d:blockTable/text()", Vis3dXPaths.Vis3dResolver.RESOLVER);
	         m_blockTableName = blockTableNode.getNodeValue();
	        } catch (XSLException e) {
	         }
	        System.out.println("Block table name "+m_blockTableName);
	        String sq = "select max(PCBLK_MIN_RES) from "+checkSqlName(Vis3DSchema.getSchema().getConnection(), "sql_object_name", m_blockTableName);
	        OracleStatement stmt =(OracleStatement)Vis3DSchema.getSchema().getConnection().createStatement();
		    try {
		    OracleResultSet rs = (OracleResultSet) stmt.executeQuery(sq);
		    // An aggregate query returns one row even on an empty table; max is then NULL and
		    // getInt turns it into 0.
		    if (rs.next()){
		    	 maxPyramidLevel= rs.getInt(1);
		    	 rs.close();
		         stmt.close();
			 return maxPyramidLevel;
		    }
		    else{
				 throw new RuntimeException("No result for "+sq);
		    	 }   
		    } finally { stmt.close(); }
	 }
	 
	 /**
	  * Requires exactly one distinct BLK_TABLE across the base table: zero rows and a second row
	  * each raise a RuntimeException.
	  */
	 public String getTINBlockTable() throws SQLException {
	       String sq = "select distinct a.tin.BLK_TABLE from "+checkSqlName(Vis3DSchema.getSchema().getConnection(), "sql_object_name", getBaseTable())+" a";
	       OracleStatement stmt =(OracleStatement)Vis3DSchema.getSchema().getConnection().createStatement();
	       OracleResultSet rs = (OracleResultSet) stmt.executeQuery(sq);
	       if (rs.next()) {
	               String tinBlockTableName = rs.getString(1);
	               if (rs.next()){
	                       stmt.close();
	                       throw new RuntimeException("A TIN table can only refer to a single TIN Block table.");
	               }
	               rs.close();
	               stmt.close();
	               return tinBlockTableName;
	       }
	       else
	               throw new RuntimeException("A TIN table must refer to a TIN Block table.");
	   }

	 /**
	  * Runs the named sys.dbms_assert function on the name and returns the string the database
	  * gives back; an invalid name makes the database raise an error, which arrives as
	  * SQLException. The assertion text is concatenated into the SQL, and every caller in this
	  * file passes a fixed literal.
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

}
