package oracle.spatial.sdovis3d.db;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.Vector;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleStatement;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.SdoId;
import oracle.spatial.sdovis3d.Vis3dXPaths;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Node;

/**
 * Represents a single pyramid level of TIN theme data stored in database tables.
 * Levels below the top level are loaded through sdo_tin_pkg.clip_tin on
 * the TIN column data in the base table.
 */
public class DbThemeOfTINsByPyramidLevel extends DbTheme
{
  /**
   * Name of the table that was used to store pyramid level information/blocks. 
   */
  protected final String m_blockTableName;

  /**
   * Name of the base table that contains the full-resolution TIN data that is clipped
   * on-the-fly by this theme.
   */
  protected final String m_baseTableName;
 
  /**
   * Column that contains the TIN geometry on the base table.
   */
  protected final String m_baseTableTINColumnName;
  
  /**
   * The pyramid level handled by the theme. 
   */
  protected int m_pyramidLevel;
  
  /*
   * The max pyramid level
   */
  protected int m_maxpyramidLevel;
  
  protected int m_lod;
  
  protected String m_blkid;
  protected String m_tinid;
  protected String m_trlvl;
  
  /** 
   * The associated base theme that provides the full resolution data for this theme.
   */
  protected DbThemeOfTINs m_tinTheme;
  
  // Column names of the block table.
  protected static final String COLUMN_NAME_OBJ_ID = "OBJ_ID";
  protected static final String COLUMN_NAME_BLK_ID = "BLK_ID";
  protected static final String COLUMN_NAME_GEN_BLK_ID = "GEN_BLK_ID";
  protected static final String COLUMN_NAME_POINTS = "POINTS";
  protected static final String COLUMN_NAME_BLK_EXTENT = "BLK_EXTENT";
  protected static final String COLUMN_NAME_PCBLK_MIN_RES = "PCBLK_MIN_RES";
  protected static final String COLUMN_NAME_TR_LVL = "TR_LVL";
  protected static final String COLUMN_NAME_TIN_ID = "TIN_ID";
  
  private static final String XPATH_THEME_MAP_TILE_SERVER = 
    "/vis3d:theme3d/vis3d:defaultStyle/vis3d:texture/vis3d:textureMapTiles/vis3d:MAPVIEWER_MAP_TILES";
  
  private static final String XPATH_THEME_MAP_TILE_SERVER_URL = 
    "/vis3d:theme3d/vis3d:defaultStyle/vis3d:texture/vis3d:textureMapTiles/vis3d:MAPVIEWER_MAP_TILES/@tileServletUrl";
  
  private static final String XPATH_THEME_MAP_TILE_SERVER_DATA_SOURCE = 
    "/vis3d:theme3d/vis3d:defaultStyle/vis3d:texture/vis3d:textureMapTiles/vis3d:MAPVIEWER_MAP_TILES/@dataSource";
  
  private static final String XPATH_THEME_MAP_TILE_SERVER_LAYER_NAME = 
    "/vis3d:theme3d/vis3d:defaultStyle/vis3d:texture/vis3d:textureMapTiles/vis3d:MAPVIEWER_MAP_TILES/@tileLayerName";

  /**
   * The HTTP URL of the map tile server.
   */
  public URL m_mvMapTileServletUrl = null;

  /**
   * The data source for the texture tile server.
   */
  public String m_dataSource = null;

  /**
   * Name of the tile map layer to be used for the texture layer. 
   */
  public String m_tileLayerName = null;
  
  /**
   * Utility function to generate the TIN detail block theme name of the specified pyramid level
   * from the given theme name
   * <br>@param themeName The DB name of the TIN detail block theme
   * <br>@param pyramidLevel pyramid level for which theme name is needed
   * <br>@return the computed theme name
   *  
   */
  public static String getTINBlockDataThemeName(String themeName, int pyramidLevel)
  {
    return pyramidLevel == 1 ? themeName : (themeName + ", level-" + pyramidLevel);
  }

  /**
   * Utility function to generate the generalization distance for the TIN detail block theme of the specified pyramid level
   * from the given theme's generalization distance
   * <br>@param tinTheme Base TIN theme
   * <br>@param pyramidLevel pyramid level for which the generalization distance is needed
   * <br>@return the computed generalization distance
   *  
   */
  public static double getTINBlockDataThemeGeneralizationDistance(DbThemeOfTINs tinTheme, int pyramidLevel)
  {
    return tinTheme.m_generalizationDistance / (2*Math.pow(2, pyramidLevel));
  }


  
  /**
   * Creates an instance of this theme using the block table.
   * <br>@param tinTheme The base theme
   * <br>@param blockTableName Name of the block table used for this theme
   * <br>@param pyramidLevel pyramid level handled by this theme
   * <br>@param  maxPyramidLevel The maximum pyramid level available in block table
   * 
   */
  protected DbThemeOfTINsByPyramidLevel(DbThemeOfTINs tinTheme, String blockTableName, int pyramidLevel,int maxPyramidLevel)
  {
    this( tinTheme.m_themeOwner
        , getTINBlockDataThemeName(tinTheme.m_themeName, maxPyramidLevel +1 - pyramidLevel)  // theme name
        , tinTheme.m_description + " block details in " + blockTableName            // description
        , new String[]{ COLUMN_NAME_OBJ_ID, COLUMN_NAME_BLK_ID}
        , COLUMN_NAME_POINTS              // geometry column name
        , 3                               // geometry type
        , new String[]  {tinTheme.m_qualifiedBaseTable[0], blockTableName}
        , tinTheme.m_textureColumnType    // texture column type
        , tinTheme.m_localDataColumns     // local data columns
        , tinTheme.m_tableSrid            // table SRID
        , tinTheme.m_targetSrid           // target SRID
        , tinTheme.m_style                // style (from base theme, no additional style info to be defined)
        , tinTheme.m_definition           // definition (uses base table definition)
        , (maxPyramidLevel + 1 - pyramidLevel > 1) ? getTINBlockDataThemeName(tinTheme.m_themeName, maxPyramidLevel -pyramidLevel) : null // prior generalization theme - don't refer itself !
        , new ForeignKey( blockTableName
                        , blockTableName // table of master object (in this case the block table itself)
                        , new String[]{ COLUMN_NAME_OBJ_ID, COLUMN_NAME_BLK_ID}  // columns of master object
                        , new String[]{ COLUMN_NAME_OBJ_ID, COLUMN_NAME_BLK_ID}  // cross reference columns (in this case the block table)
                        , tinTheme.m_themeOwner    // user owning master table 
                        , tinTheme.m_themeOwner    // user owning cross reference table 
                        )
        , getTINBlockDataThemeGeneralizationDistance(tinTheme, maxPyramidLevel + 1 - pyramidLevel)
        , tinTheme.m_queryStringSingleSharedTexture
        , tinTheme.m_queryStmSingleSharedTexture
        , blockTableName
        , tinTheme.m_elevationColors
        , tinTheme.m_intensityColors
        , tinTheme.m_categoryColors
        , pyramidLevel
        );
    
    m_maxpyramidLevel = maxPyramidLevel ;
    m_tinTheme = tinTheme;
    
    if (m_tinTheme.getStyle().getTextureStyle().isTextureURLDefined() != null)
    {
      try
      {
        Node tileServletUrlNode = null;
        Node dataSourceNode = null;
        Node tileLayerNameNode = null;
        tileServletUrlNode = ((XMLElement)m_tinTheme.m_definition.getDocumentElement()).selectSingleNode(XPATH_THEME_MAP_TILE_SERVER_URL, Vis3dXPaths.Vis3dResolver.RESOLVER);
        dataSourceNode = ((XMLElement)m_tinTheme.m_definition.getDocumentElement()).selectSingleNode(XPATH_THEME_MAP_TILE_SERVER_DATA_SOURCE, Vis3dXPaths.Vis3dResolver.RESOLVER);
        tileLayerNameNode = ((XMLElement)m_tinTheme.m_definition.getDocumentElement()).selectSingleNode(XPATH_THEME_MAP_TILE_SERVER_LAYER_NAME, Vis3dXPaths.Vis3dResolver.RESOLVER);
      
        m_mvMapTileServletUrl =   new URL(tileServletUrlNode.getNodeValue());
        m_dataSource          =   dataSourceNode.getNodeValue();
        m_tileLayerName       =   tileLayerNameNode.getNodeValue();
      }
      catch(XSLException e)
      {
       throw new RuntimeException(e);
      }
      catch(MalformedURLException ue)
      {
    	  ue.printStackTrace();
          throw new RuntimeException(ue);
      }
    }
    
    
  }

  /* (non-Javadoc)
   * @see oracle.spatial.sdovis3d.db.DbTheme#getGeometryColumnType()
   */
  @Override
  public int getGeometryColumnType()
  {
    return 3;
  }

  /* (non-Javadoc)
   * @see oracle.spatial.sdovis3d.db.DbTheme#retainGeneralizationWhenLoadingDetail()
   */
  @Override
  public boolean retainGeneralizationWhenLoadingDetail()
  {
    return false;
  }
    
  /**
   * Creates an instance of this theme from explicit settings.
   * <br>
   */
  protected DbThemeOfTINsByPyramidLevel
  ( String           themeOwner
  , String           themeName
  , String           description
  , String[]         keyColumns
  , String           geometryColumn
  , int              geometryColumnType
  , String[]         qualifiedBaseTable
  , int              textureColumnType
  , DataColumn[]     localDataColumns
  , DbSrid           tableSrid
  , DbSrid           targetSrid
  , Style            style
  , XMLDocument      definition
  , String           priorGeneralizationThemeName
  , ForeignKey       generalizationFK
  , double           generalizationDistance
  , String           queryStringSingleSharedTexture
  , OraclePreparedStatement queryStmSingleSharedTexture
  , String           blockTableName
  , ElevationColors  elevationColors
  , IntensityColors  intensityColors
  , CategoryColors   categoryColors
  , int              pyramidLevel
  )
  {
    // Call the base class's constructor 
    super ( themeOwner
          , themeName
          , description
          , keyColumns
          , geometryColumn
          , geometryColumnType
          , qualifiedBaseTable
          , textureColumnType
          , localDataColumns
          , tableSrid
          , targetSrid
          , style
          , definition
          , priorGeneralizationThemeName
          , generalizationFK
          , generalizationDistance
          , queryStringSingleSharedTexture
          , queryStmSingleSharedTexture
          , elevationColors
		  , intensityColors
          , categoryColors
          );

    // Store the pyramid block table name
    m_blockTableName                = blockTableName;
    
    //Store the pyramid level
    m_pyramidLevel = pyramidLevel;

    try
    {
      m_baseTableName = (((XMLNode)m_definition.getDocumentElement()).selectSingleNode("/vis3d:theme3d/vis3d:typeSpecificMD/vis3d:SDO/@themeTable", Vis3dXPaths.Vis3dResolver.RESOLVER)).getNodeValue();
      m_baseTableTINColumnName = (((XMLNode)m_definition.getDocumentElement()).selectSingleNode("/vis3d:theme3d/vis3d:typeSpecificMD/vis3d:SDO/@geometryColumn", Vis3dXPaths.Vis3dResolver.RESOLVER)).getNodeValue();
      System.out.println("Create new DbThemeOfTINsByPyramidLevel: " + m_baseTableName + ":" + m_baseTableTINColumnName);
    }
    catch (Exception e) 
    {
      throw new RuntimeException(e);
    }

    
  }

  /* (non-Javadoc)
   * @see oracle.spatial.sdovis3d.db.DbTheme#specifyResolution(java.util.Vector)
   */
  @Override
  protected void specifyResolution(Vector<String> queryConditions)
  {
    if ( m_pyramidLevel == m_maxpyramidLevel )     // Only top level uses "static" block table
        queryConditions.add( 
          "F.PCBLK_MIN_RES = "+ m_pyramidLevel
          );
    // Other levels use output of function call in from-clause       
  }  
  
  /* (non-Javadoc)
   * @see oracle.spatial.sdovis3d.db.DbTheme#specifyGeometryInQuery(java.util.Vector, java.util.Vector)
   */
  @Override
  protected void specifyGeometryInQuery(Vector<String> queryColumns, Vector<String> queryTables)
  { 
	if (m_tinTheme.getStyle().getTextureStyle().isTextureURLDefined() != null) 
    {
        System.out.println("We are here: Pyramid Level:"+m_pyramidLevel);
        if ( getTableSRID() == getTargetSRID() )
        {
          queryColumns.add  ( "F." + getGeometryColumn()   );
          queryColumns.add  ( "F.TRIANGLES");
          queryColumns.add  ( "F.TR_LVL");
          queryColumns.add  ( "F.PCBLK_MIN_RES");
        }
        else
        {
          System.out.println("!!!SRIDs are different: " + getTableSRID() + " != " + getTargetSRID());
          queryColumns.add  ( "sdo_cs.transform(F." + getGeometryColumn() + ", " + getTargetSRID().m_srid + ") \"GEOM\"" );
        }
        
      if ( m_pyramidLevel == m_maxpyramidLevel )     // Only top level uses "static" block table
      {
          queryTables.add(m_qualifiedBaseTable[0] + "." + m_qualifiedBaseTable[1] + " " + "F");
      }
      else
      {
    	// Other levels clip the TIN to the extent of the covering map tiles
    	  double[] tinExtent = getTinExtent();
  	  
    	  queryTables.add(   "table(sdo_tin_pkg.clip_tin((select a."+m_baseTableTINColumnName +" from "+ m_baseTableName  + " a),"
                      + " mdsys.sdo_geometry(2003, 4326, null, mdsys.sdo_elem_info_array(1, 1003, 3), mdsys.sdo_ordinate_array(" 
                      + tinExtent[0]+","+tinExtent[1]+","+tinExtent[2]+","+tinExtent[3]+ ")),"+ m_pyramidLevel +","+ m_pyramidLevel +")) " + "F");
      }
      
    }
    else  if (m_tinTheme.getStyle().getTextureStyle().isTextureURLDefined() == null) 
    {
      if ( getTableSRID() == getTargetSRID() )
      {
        queryColumns.add  ( "F." + getGeometryColumn()   );
        queryColumns.add  ( "F.TRIANGLES");
        queryColumns.add  ( "F.TR_LVL");
        queryColumns.add  ( "F.PCBLK_MIN_RES");
      }
      else
      {
        System.out.println("!!!SRIDs are different: " + getTableSRID() + " != " + getTargetSRID());
        queryColumns.add  ( "sdo_cs.transform(F." + getGeometryColumn() + ", " + getTargetSRID().m_srid + ") \"GEOM\"" );
      }
    
      if ( m_pyramidLevel == m_maxpyramidLevel )     // Only top level uses "static" block table
      {
          queryTables.add(m_qualifiedBaseTable[0] + "." + m_qualifiedBaseTable[1] + " " + "F");
      }
      else
      {
      // Other levels use output of function call in from-clause;
      // parameter 1 is the TIN id, parameter 2 the block id
	  
	  String blockTable =null ;
	  
	  try { blockTable =  m_tinTheme.getTINBlockTable(); }
	  catch (SQLException e) { throw new RuntimeException(e); }

      queryTables.add(   "table(sdo_tin_pkg.clip_tin((select a."+m_baseTableTINColumnName +" from "+ m_baseTableName  + " a where a."
                    + m_baseTableTINColumnName+".tin_id = ? ),"
                    + " mdsys.sdo_geometry(2003, 4326, null, mdsys.sdo_elem_info_array(1, 1003, 3),"
                    + " (select h.blk_extent.sdo_ordinates from "+blockTable+" h where h.blk_id = ? ))," 
                    + m_pyramidLevel +","+ m_pyramidLevel +")) " + "F");
      }
      
    }
  }  
   
  /* (non-Javadoc)
   * @see oracle.spatial.sdovis3d.db.DbTheme#specifyGeneralizedFeatureId(java.util.Vector, oracle.spatial.sdovis3d.SdoId)
   */
  @Override
  protected void specifyGeneralizedFeatureId(Vector<String> queryConditions, SdoId generalizedId)
  {
      // Get key columns of this table (specified during setting of the foreign key for generalization).
      String[] sourceColumns = m_generalizationFK.getSourceColumns();
            
      if (m_tinTheme.getStyle().getTextureStyle().isTextureURLDefined() == null)
      {
    	  for ( int colIndex = 0; colIndex < (sourceColumns.length -1); colIndex++ )
        	queryConditions.add("F." + sourceColumns[colIndex] + "= ?");
      }
  }   

  /* (non-Javadoc)
   * @see oracle.spatial.sdovis3d.db.DbTheme#getThemeDataResultSet_Detail(oracle.spatial.sdovis3d.SdoId, boolean)
   */
  @Override
  public OracleResultSet getThemeDataResultSet_Detail( SdoId blockId // Block ID to be loaded
                                                     , boolean loadGeometry )
  {
    OraclePreparedStatement ps  = null; 
    try
    { 
      ps = m_themeDataQueryStatements.get ("getThemeDataResultSet_Int"+loadGeometry);
      String[] tempThemeQueryString = new String[1];
      tempThemeQueryString[0] = m_themeDataQueryStrings.get ("getThemeDataResultSet_Int"+loadGeometry);
      if (ps == null)
      {
        ps = getThemeDataPreparedStatement_Int( loadGeometry
                                              , tempThemeQueryString
                                              , blockId
                                              ); 
        m_themeDataQueryStatements.put("getThemeDataResultSet_Int"+loadGeometry,ps);
        m_themeDataQueryStrings.put("getThemeDataResultSet_Int"+loadGeometry, tempThemeQueryString[0]);
      }
      
      // Set query parameters (i.e. the id parts of the block to be loaded),
      // followed by the first id part once more
      
      for (int i = 0; i<=blockId.m_id.length; i++)
      {
    	  try
    	  {
    		  if (i< blockId.m_id.length)
    			  ps.setString(i+1, blockId.m_id[i]);
    		  else
    			  ps.setString(i+1, blockId.m_id[0]);
    		  
    		  if (i+1 == 2)
    			  System.out.println("h.blk_id "+blockId.m_id[i]);
    	  }
    	  catch (SQLException e)
    	  {
    		  throw new RuntimeException("Could not set parameter "+(i+1)+" in query " + tempThemeQueryString[0]);
    	  }
      }
      
      System.out.println("Query: " + tempThemeQueryString[0]);
      return (OracleResultSet) ps.executeQuery();
    }
    catch (SQLException e)
    {
      e.printStackTrace();
      throw new RuntimeException(e);
    }      
  }
  
  /**
   * Loads the theme data for the given pyramid level and level of detail.
   */
  public OracleResultSet getThemeDataResultSet_Detail( SdoId blockId // Block ID to be loaded
                                                     , boolean loadGeometry , int pyramidlevel, int lod)
  {
	
	  OraclePreparedStatement ps  = null; 
	  
	  setlod(lod);
	  m_pyramidLevel = pyramidlevel;
  
	  try
	  { 
		  
	      String[] tempThemeQueryString = new String[1];
	      ps = getThemeDataPreparedStatement_Int( loadGeometry
	                                              , tempThemeQueryString
	                                              , blockId
	                                              ); 
	      	              
	      System.out.println("<><> Query performed for zoom:: " + tempThemeQueryString[0]);
	      ps.closeOnCompletion();
	      return (OracleResultSet) ps.executeQuery();
	    }
	    catch (SQLException e)
	    {
	      e.printStackTrace();
	      throw new RuntimeException(e);
	    }      
	 }
  
  public String getMapTileURL(long zoomlevel, long x, long y)
  {
    return ( 
           (m_mvMapTileServletUrl.toString()) + 
           ("?request=gettile&format=PNG&zoomlevel=") + zoomlevel +
           ("&mapcache=") + 
           (m_dataSource) + "." + (m_tileLayerName) + 
           ("&mx=") + x +
           ("&my=") + y
         );
  }
  
  public int getlod()
  {
	  return m_lod;
  }
  

public double[] getTinExtent()
{
	String query = "select T.blk_extent.sdo_ordinates from "+ m_blockTableName +" T where T.pcblk_min_res="+ m_pyramidLevel;
	
	double minx = 0.0;
	double miny = 0.0;
	double maxx = 0.0;
	double maxy = 0.0;
	double[] feature_extent= new double[4];
	int first =0;

	OracleStatement state;
	OracleResultSet result;
	
	try
	{
		state = (OracleStatement)(Vis3DSchema.getSchema().getConnection().createStatement());
		result = (OracleResultSet)state.executeQuery(query);
		
		// Union of the extents of all blocks on this pyramid level
		while(result.next())
		{
			BigDecimal[] blockExtent= (BigDecimal[])result.getArray(1).getArray();
		    if (first == 0)
			{
		         minx = maxx = blockExtent[2].doubleValue();
		         miny = maxy = blockExtent[3].doubleValue();
		         minx = blockExtent[0].doubleValue();
		         miny = blockExtent[1].doubleValue();
		         first = 1;
			}
		    
		    if(blockExtent[2].doubleValue()>maxx)
		    {
		    	  maxx = blockExtent[2].doubleValue();
		    }
		    
		    if(blockExtent[3].doubleValue()>maxy)
		    {
		    	  maxy = blockExtent[3].doubleValue();
		    }
		    
		    if(blockExtent[0].doubleValue()<minx)
		    {
		    	  minx = blockExtent[0].doubleValue();
		    }
		    if(blockExtent[1].doubleValue()<miny)
		    {
		    	  miny = blockExtent[1].doubleValue();
		    }
		}
		result.close();
		state.close();
		
	}
	catch(SQLException e)
	{
	   throw new RuntimeException(e);
	}

	feature_extent[0]= minx;
	feature_extent[1]= miny;
	feature_extent[2]= maxx;
	feature_extent[3]= maxy;
	
	return findTinExtentInTiles(feature_extent);
  }		
	
public double[] findTinExtentInTiles(double[] feature_extent)
{
	 
	    int tlrow = -1;
		int tlcol = -1;
		int brow = -1;
		int bcol = -1;

		double[] tile_extent = new double[4];
		
		double[] outfeature_extent  = new double[4];
		JGeometry[] g = new JGeometry[2];
		
		double m,n;
		
		// m is the tile count in x and n the tile count in y.
		m = Math.round(Math.pow(2, getlod()+1));
		n = m;
		
		int count = 0;
		
		
		for(int i=0; i<=2; i=i+2)
		{
		   g[count] = new JGeometry(feature_extent[i], feature_extent[i+1],4327);
		   g[count].setSRID(8307);
		   g[count].tfm_8307_to_PopularMercator(true);
		   count = count + 1;
		}
		
		double[] ming = g[0].getPoint();
		double[] maxg = g[1].getPoint();

		// Find the tiles containing the lower and upper corners of the extent.
		double gmaxx = 20037508;
		double gminx = -20037508;
		double gmaxy = 20037508;
		double gminy = -20037508;
		
		double width  = (gmaxx - gminx)/m;
		double height = (gmaxy - gminy)/n;

		
		double tminx = gminx;
		double tminy = gminy;
		double tmaxy = tminy + height;
		double tmaxx = tminx + width;
		 
		int found = 0; 
		         
		double tmaxy1 = tmaxy;
		double tminy1 = tminy;
		  
		 for(int i=0; i<m; i++)// m = X points
		 {
		     for(int j=0; j<n; j++) // n = y points
		     {
		    	   if(ming[0]>=tminx && ming[0]<= tmaxx && ming[1]>= tminy && ming[1]<=tmaxy)
		              {
		    		      tlrow = i;
		    		      tlcol = j;
		    		      tile_extent[0] = tminx;
		    		      tile_extent[1] = tminy;
		              }
		    	   if(maxg[0]>=tminx && maxg[0]<= tmaxx && maxg[1]>= tminy && maxg[1]<=tmaxy)
		    	      {
		    		     brow = i;
		    		     bcol = j;
		    		     tile_extent[2] = tmaxx;
		    		     tile_extent[3] = tmaxy;
		    	       }			
		    	
		    	if(brow!=-1 && bcol!=-1 && tlrow!=-1 && tlcol!=-1)
		    	{
		    	   found = 1;    	
		    	   break;
		    	}
		    	
		    	 tmaxy = tmaxy + height;
		    	 tminy = tminy + height;
		     }
		     
		    if(found ==1 )   
		    {
		    		break;
		    }
		    
		    tminx = tminx + width;
		    tmaxx =  tminx +width;
		    
		    tmaxy = tmaxy1;
		    tminy = tminy1;
		 
		 }
		
		// Transform the tile extent back to geodetic coordinates
		count = 0;
		for(int k=0; k<=2; k=k+2)
		{
		   g[count] = new JGeometry(tile_extent[k], tile_extent[k+1],54004);
		   g[count].tfm_PopularMercator_to_8307(true);
		   g[count].setSRID(4327);
		   count = count + 1;
		}
		
		ming = g[0].getPoint();
		maxg = g[1].getPoint();
		
		System.out.println("Tile ("+tlrow+","+tlcol+") is the lower tile");
		System.out.println("Tile ("+brow+","+bcol+") is the upper tile");
		
		outfeature_extent[0] = ming[0];
		outfeature_extent[1] = ming[1];
		outfeature_extent[2] = maxg[0];
		outfeature_extent[3] = maxg[1];
		
	    return outfeature_extent;
}

	public int getPyramidLevel(){
		return m_pyramidLevel;
	}
	
	public void setlod(int newlod){
		 this.m_lod = newlod;
	}
	
	public int getMaxPyramidLevel() throws SQLException
	{
	      String query = "select max(PCBLK_MIN_RES) from "+ m_blockTableName;
	      
	      System.out.println("Query: " + query );
	      
	      OracleStatement  st = (OracleStatement) Vis3DSchema.getSchema().getConnection().createStatement();
	      try {
	      OracleResultSet  rs = (OracleResultSet)(st.executeQuery(query));
	      
	      if (rs.next())
	      {
	    	  int maxpyramidres = rs.getInt(1);
	    	  rs.close();
	    	  st.close();
	          return maxpyramidres;
	      }
	      else
	      {
	        throw new RuntimeException("No result for " + query);
	      } 
	      } finally { st.close(); }
	}
}
