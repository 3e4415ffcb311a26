/*
 * Walks a rectangular range of Web Mercator map tiles at one level of detail, row by row. For each
 * tile it yields either a flat grid of rectangles draped with the tile image or, where the tile
 * overlaps the theme's DEM extent, a DEMBlock built from elevation cells cropped out of a
 * GeoRaster in the database. hasNext moves to the next tile and fills m_geom, m_id, m_textureId,
 * m_textureCoords and m_setOfClippedDEMBlocks, and next packs those fields into a tuple, so each
 * next must follow a hasNext that returned true. The DEM path runs queryCropDem, which intersects
 * the DEM and tile extents in SQL, stores the overlap in degrees and in raster cells, and returns
 * the cropped raster blob. Extents travel as [minX, minY, maxX, maxY] arrays and are converted
 * between Mercator and degrees by extentMaptile and extentinTilestoMercator.
 */
package oracle.spatial.sdovis3d;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.LinkedHashMap;

import javax.media.j3d.Texture2D;

import oracle.jdbc.OracleBlob;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleStatement;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.db.DbThemeOfDEMMapTiles;
import oracle.spatial.sdovis3d.db.SharedDbTextures;
import oracle.spatial.util.JDBCUtil;
import oracle.spatial.util.Util;
import oracle.sql.BLOB;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XSLException;

public class SdoIteratorFromDEMMapTileServer extends SdoIteratorFromMVMapTileServer
{
  private OracleResultSet m_ors;
  private int m_numIdColumns;
  private int m_numTextureIdColumns;
  private int m_posOfIdStart;
  /**
   * Geometry sits right after the id columns, which start at result column 1; with two id columns
   * the geometry is column 3.
   */
  private int m_posOfGeometry;
  /**
   * hasNext checks this level: above m_maxPyramidLevel it draws flat grids, below 1 it builds
   * nothing, and otherwise it reads DEM cells at this level.
   */
  private int m_pyramidLevel; //PYRAMIDLEVEL
  /**
   * DEM block for the current tile, or null when the tile is flat or empty; every hasNext resets
   * it before building anything.
   */
  private DEMBlock m_setOfClippedDEMBlocks;
  private DEMBlock m_demBlock;
  /**
   * Mercator bounds of the current tile; the X pair moves one tile width per step and the Y pair
   * moves one tile height per row.
   */
  private double m_Xmintile;
  private double m_Ymintile;
  private double m_tileWidth; //Width of one tile in Mercator units (domain width / numtilesx)
  private double m_tileHeight; //Height of one tile in Mercator units (domain height / numtilesy)
  private double m_Xmaxtile;
  private double m_Ymaxtile;
  private double m_Xfirstmaxtile; // for each line (an index "i" move along x axis) in the iteration first x values begins at the first tile.
  /**
   * Set once, on the first hasNext, to the bounds one tile width to the right of the starting
   * tile; they are copied back into m_Xmintile and m_Xmaxtile each time a row wraps.
   */
  private double m_Xfirstmintile;
  /**
   * Fixed Web Mercator square of plus or minus 20037508 metres, set only by the protected
   * constructor.
   */
  private double m_domainMinX, m_domainMaxX, m_domainMinY, m_domainMaxY;
  private int m_init; //1 indicates initialisation at the first step of the iteration.
  private XMLDocument m_definition;
  private DbThemeOfDEMMapTiles m_theme;
  private Texture2D m_tileTexture;

  protected TileMapBoundsinBlocks[] m_mapTile;
  /**
   * Extent of the whole DEM from the theme, as [minX, minY, maxX, maxY]; hasNext compares it in
   * degrees against each tile's extent.
   */
  protected double[] m_demextent;
  private int m_maxPyramidLevel; //PYRAMIDLEVEL_MAX
  protected static final String COLUMN_NAME_PYRAMIDLEVEL = "PYRAMIDLEVEL";
  protected Hashtable m_textureMap = new Hashtable();
  protected Texture2D m_textureTile = null;
  protected boolean m_cont;
  /**
   * Static, so every iterator shares it: it maps each tile that got a DEM block to that block's
   * horizon value, and the whole map is handed to each later block.
   */
  protected static LinkedHashMap m_loclowTile = new LinkedHashMap();
  protected long m_currentInitialTileY;
  protected String m_query;
  /**
   * Overlap of the DEM and the current tile in degrees; queryCropDem writes it and the DEMBlock
   * constructor reads it back.
   */
  protected double[] m_demIntersected4327;
  /**
   * Raster cell window of that overlap, in the order row min, column min, row max, column max.
   */
  protected double[] m_demIntersectedPixels;
  /**
   * Bounds on m_lod; next offers no further generator once m_lod reaches MAX_LEVEL_OF_DETAIL.
   */
  public static final int MIN_LEVEL_OF_DETAIL = 0;
  public static final int MAX_LEVEL_OF_DETAIL = 18;
  
  /**
   * Builds an iterator from a theme definition; it takes the pyramid limit from the theme and
   * derives the level from it. It sets no domain, tile size or tile bounds, which only the
   * protected constructor fills in.
   */
  public SdoIteratorFromDEMMapTileServer(XMLDocument definition, DbThemeOfDEMMapTiles theme)
  {        
    super(theme);
    m_theme=theme; 
    m_definition = definition;
    m_maxPyramidLevel = m_theme.getMaxPyramidLevel();
    // getlevel reads m_theme and the m_lod set up by the superclass, so it has to run after both
    // of those assignments.
    m_pyramidLevel = getlevel(m_maxPyramidLevel);
  
  }


  /**
   * Builds an iterator for one generalized tile; m_numTilesX and m_numTilesY are used right after
   * super, so the superclass constructor must supply them.
   */
  protected SdoIteratorFromDEMMapTileServer(DbThemeOfDEMMapTiles theme, int lod, long generalizedTileX, long generalizedTileY)
  {
    super(theme, lod, generalizedTileX, generalizedTileY);
    
    m_theme=theme;
    m_domainMinX=-20037508;
    m_domainMaxX=20037508;
    m_domainMinY=-20037508; 
    m_domainMaxY=20037508;
    // Tile size in Mercator metres is the 40075016-wide domain divided by the tile count; for
    // example, 8 tiles across gives 5009377 per tile.
    m_tileWidth = (m_domainMaxX - m_domainMinX)/m_numTilesX;
    m_tileHeight = (m_domainMaxY - m_domainMinY)/m_numTilesY;
    m_init=1;
    
    // Bounds start at the lower-left tile of the domain; the first hasNext shifts them to the
    // current tile.
    m_Xmintile = -20037508;  
    m_Ymintile = -20037508; 
    m_Xmaxtile = m_Xmintile + m_tileWidth; 
    m_Ymaxtile = m_Ymintile + m_tileHeight; 
     
    
    m_maxPyramidLevel = m_theme.getMaxPyramidLevel();
    m_numIdColumns = theme.getIdColumns().length;
    // Texture id columns are optional, and a null array counts as zero columns.
    m_numTextureIdColumns = theme.getTextureIdColumns() == null? 0 : theme.getTextureIdColumns().length;
    m_posOfIdStart = 1;
    m_posOfGeometry = m_posOfIdStart + m_numIdColumns;        
    m_pyramidLevel = getlevel(m_maxPyramidLevel);
    m_demextent = theme.getdemextentArray();
    
  }

  
  /**
   * Deferred factory: it keeps only the theme and the tile position, so no database or texture
   * work happens until getIterator is called.
   */
  public static class MVDetailIteratorGenerator implements SdoIterator.SdoIteratorGenerator
  {
    private final DbThemeOfDEMMapTiles m_mvTheme;
    private final int m_generalizedTileZoomLevel;
    private final long m_generalizedTileX;
    private final long m_generalizedTileY;
    
    
    protected MVDetailIteratorGenerator(DbThemeOfDEMMapTiles mvTheme,
                                        int generalizedTileZoomLevel,
                                        long generalizedTileX, long generalizedTileY)
    {
      m_mvTheme = mvTheme;
      m_generalizedTileZoomLevel = generalizedTileZoomLevel;
      m_generalizedTileX = generalizedTileX;
      m_generalizedTileY = generalizedTileY;
    }
    
    /**
     * Each call returns a new, independent iterator for the stored theme, level and tile, built
     * through the protected constructor.
     */
    public SdoIterator getIterator()
    {
      return new SdoIteratorFromDEMMapTileServer(m_mvTheme, m_generalizedTileZoomLevel, m_generalizedTileX, m_generalizedTileY);
    }
  }
  
  /**
   * Advances to the next tile and prepares its output fields, returning false once the range is
   * used up. The first call (m_init==1) moves the bounds from the domain corner to the starting
   * tile at (m_currentTileX, m_currentTileY) and records the restart X bounds one tile to the
   * right. After that, every call steps X by one tile; past m_maxTileX it wraps to m_minTileX,
   * restores the saved X bounds and moves up one row. It returns true for every tile in range,
   * even when no geometry is produced.
   */
  public boolean hasNext()
  {
    
    if (m_init==1)
    {
      // Example: with a tile width of 5009377 and m_currentTileX 3, m_Xmintile goes from -20037508
      // to -5009377.
      m_Xmintile += m_currentTileX*m_tileWidth;
      m_Ymintile += m_currentTileY*m_tileHeight;
      m_Xmaxtile += m_currentTileX*m_tileWidth;   
      m_Ymaxtile += m_currentTileY*m_tileHeight ;
      m_Xfirstmintile = m_Xmintile + m_tileWidth;
      m_Xfirstmaxtile = m_Xmaxtile + m_tileWidth;
      m_init=0;
      double[]tileextent = new double[4];
      tileextent[0]=m_Xmintile;
      tileextent[1]=m_Ymintile;
      tileextent[2]=m_Xmaxtile;
      tileextent[3]=m_Ymaxtile;      

    }
    
      // Clears the last tile's output so that a tile which builds nothing does not repeat the
      // previous geometry or DEM block.
      m_geom = null; 
      m_setOfClippedDEMBlocks=null;
      m_currentTileX += 1;
      m_Xmaxtile += m_tileWidth;
      m_Xmintile += m_tileWidth;
      if (m_currentTileX > m_maxTileX) //At the end of each line of the iteration
      {
        // Row wrap: X returns to the first column and the saved X bounds, while Y and its bounds
        // advance by one row.
        m_currentTileX = m_minTileX;
        m_Xmaxtile = m_Xfirstmaxtile;
        m_Xmintile = m_Xfirstmintile;
        double[]tileextent = new double[4];
        tileextent[0]=m_Xmintile;
        tileextent[1]=m_Ymintile;
        tileextent[2]=m_Xmaxtile;
        tileextent[3]=m_Ymaxtile;
        m_currentTileY += 1;
        m_Ymaxtile += m_tileHeight;
        m_Ymintile += m_tileHeight;
      }
    
    // After a wrap X is back at the start of the row, so the iteration ends when the row index
    // passes m_maxTileY.
    if (m_currentTileX > m_maxTileX || m_currentTileY > m_maxTileY)
    {
      return false;
    } 
    
    String tileurl = null;
    URL url = null;
     try
     {
       // A malformed tile URL stops the whole iteration; it is rethrown unchecked because hasNext
       // cannot throw checked exceptions.
       tileurl=m_theme.getMapTileURL(m_lod, m_currentTileX, m_currentTileY);
         url = new URL(tileurl);
     }
     catch (MalformedURLException e)
     {
         e.printStackTrace();
         throw new RuntimeException(e);
     }

     
      // Texture id is the level, column and row as strings; it also becomes m_id, so the geometry
      // and its texture share one key.
      m_textureId = new SdoId(new String[]{Long.toString(m_lod), Long.toString(m_currentTileX), Long.toString(m_currentTileY)});
     

      // The pyramid level is beyond what the DEM holds, so there is no elevation data and the tile
      // becomes a flat grid draped with its map image.
      if (m_pyramidLevel > m_maxPyramidLevel)
      {
        double domMinX = -20037508;
        double domMaxX = 20037508;
        double domMinY = -20037508;
        double domMaxY = 20037508;        
        double tileWidth = (domMaxX-domMinX)/m_numTilesX;
        double tileHeight = (domMaxY-domMinY)/m_numTilesY;
                                               
        
  
        // Generate geometry: the tile split into a grid of rectangle polygons
        int triangleNum = -1;
        // Allows at most 128 cells per axis across the world, using integer division: 16 tiles
        // gives 8 rectangles per side, and 256 tiles gives 0, which Math.max raises to 1.
        int maxNumCellsX = ((int)(128/m_numTilesX));
        int maxNumCellsY = ((int)(128/m_numTilesY));
        int numRectanglesX = Math.max(1, maxNumCellsX);
        int numRectanglesY = Math.max(1, maxNumCellsY);
        
        // Each rectangle takes one closed 5-point ring of x, y, z ordinates (15 doubles), one
        // element-info triplet and 5 texture pairs (10 floats).
        int[] triangleEType = new int[numRectanglesX*numRectanglesY*3];
        double[] triangleCoords = new double[numRectanglesX*numRectanglesY*5*3];
        double rectangleWidth = tileWidth/numRectanglesX;
        double rectangleHeight = tileHeight/numRectanglesY;
        
        float[] textureCoords = new float[numRectanglesX*numRectanglesY*5*2];
        for (int x=0; x<numRectanglesX; x++)
        {
          for (int y=0; y<numRectanglesY; y++)
          {
            triangleNum++;
            // Element info holds the 1-based start of this ring in the ordinate array (1, 16, 31
            // and so on), type 1003 for an outer polygon ring, and interpretation 1 for straight
            // edges.
            triangleEType[triangleNum*3+0] = triangleNum*5*3+1;
            triangleEType[triangleNum*3+1] = 1003;
            triangleEType[triangleNum*3+2] = 1;
            // Ring corners go lower-left, upper-left, upper-right, lower-right and back to
            // lower-left, all at height 0.
            triangleCoords[triangleNum*5*3+0] = domMinX+m_currentTileX*tileWidth+(x+0)*rectangleWidth;
            triangleCoords[triangleNum*5*3+1] = domMinY+m_currentTileY*tileHeight+(y+0)*rectangleHeight; 
            triangleCoords[triangleNum*5*3+2] = 0;
            triangleCoords[triangleNum*5*3+3] = domMinX+m_currentTileX*tileWidth+(x+0)*rectangleWidth;
            triangleCoords[triangleNum*5*3+4] = domMinY+m_currentTileY*tileHeight+(y+1)*rectangleHeight; 
            triangleCoords[triangleNum*5*3+5] = 0;   
            triangleCoords[triangleNum*5*3+6] = domMinX+m_currentTileX*tileWidth+(x+1)*rectangleWidth;
            triangleCoords[triangleNum*5*3+7] = domMinY+m_currentTileY*tileHeight+(y+1)*rectangleHeight; 
            triangleCoords[triangleNum*5*3+8] = 0;     
            triangleCoords[triangleNum*5*3+9] = domMinX+m_currentTileX*tileWidth+(x+1)*rectangleWidth;
            triangleCoords[triangleNum*5*3+10] = domMinY+m_currentTileY*tileHeight+(y+0)*rectangleHeight; 
            triangleCoords[triangleNum*5*3+11] = 0;                 
            triangleCoords[triangleNum*5*3+12] = domMinX+m_currentTileX*tileWidth+(x+0)*rectangleWidth;
            triangleCoords[triangleNum*5*3+13] = domMinY+m_currentTileY*tileHeight+(y+0)*rectangleHeight; 
            triangleCoords[triangleNum*5*3+14] = 0;         
  
            // Texture coordinates repeat the same corners as fractions of the tile, from 0 to 1 on
            // each axis, so the whole tile image spans the grid.
            textureCoords[triangleNum*5*2+0] = (float)(x+0)/numRectanglesX;
            textureCoords[triangleNum*5*2+1] = (float)(y+0)/numRectanglesY;
            textureCoords[triangleNum*5*2+2] = (float)(x+0)/numRectanglesX;
            textureCoords[triangleNum*5*2+3] = (float)(y+1)/numRectanglesY;
            textureCoords[triangleNum*5*2+4] = (float)(x+1)/numRectanglesX;
            textureCoords[triangleNum*5*2+5] = (float)(y+1)/numRectanglesY;
            textureCoords[triangleNum*5*2+6] = (float)(x+1)/numRectanglesX;
            textureCoords[triangleNum*5*2+7] = (float)(y+0)/numRectanglesY;
            textureCoords[triangleNum*5*2+8] = (float)(x+0)/numRectanglesX;
            textureCoords[triangleNum*5*2+9] = (float)(y+0)/numRectanglesY;
          }
        }
  
        // The texture fetch starts in the background, and the geometry is returned at once.
        SharedDbTextures.loadTextureAsync(m_theme,
        		m_textureId, url);
        m_id = m_textureId;
        // 3007 is a three-dimensional multipolygon; the ordinates are built in Mercator (54004),
        // transformed to geodetic longitude and latitude, then labelled 4327.
        m_geom = new JGeometry(3007, 54004, triangleEType, triangleCoords);
        m_geom.tfm_PopularMercator_to_8307(true);
        m_geom.setSRID(4327);

        m_textureCoords = textureCoords;                
        return true;
      } 
      else if(m_pyramidLevel < 1) //Out of the pyramid levels: nothing to render
      {
        return true;
      }
      else 
      {
        // Mercator extent of the current tile, converted to degrees so it can be compared with the
        // DEM extent.
        double[] tileextent = new double[4];
        tileextent[0]=m_Xmintile;
        tileextent[1]=m_Ymintile;
        tileextent[2]=m_Xmaxtile;
        tileextent[3]=m_Ymaxtile;  
       
        
        double[] tileExtent4327 = extentMaptile(tileextent);
        // Test if the tile is intersected with the extent of the DEM of the whole table
        if (isDemtileIntersected(m_demextent, tileExtent4327))
        {
              // As a side effect, this fills m_demIntersected4327 and m_demIntersectedPixels,
              // which the DEMBlock constructor reads through the getters, so this call must come
              // first.
              OracleBlob cropdemtile = queryCropDem(m_theme, m_pyramidLevel, tileextent); 
           
            try {
              m_setOfClippedDEMBlocks = new DEMBlock(cropdemtile, m_theme, m_pyramidLevel, m_lod, m_currentTileX, m_currentTileY,
                 getDemIntersected4327(),getDemIntersectedPixels(), tileExtent4327, tileextent);
             } catch (SQLException s) {
              throw new RuntimeException(s);
             }
          
          m_geom = null;  
          
          m_setOfClippedDEMBlocks.settileWidth(m_tileWidth);
          m_setOfClippedDEMBlocks.settileHeight(m_tileHeight);
          m_setOfClippedDEMBlocks.setTileX(m_currentTileX);
          m_setOfClippedDEMBlocks.setTileY(m_currentTileY);
          m_setOfClippedDEMBlocks.setlevel(m_lod);
          // Stores each DEM tile's horizon value under its (level, x, y) key in the shared static
          // map, and the whole map then goes to the block.
          double horizonY =  m_setOfClippedDEMBlocks.gethorizoncoords();
          Tiles tilesId = new Tiles(m_lod, (int)m_currentTileX,(int) m_currentTileY);
          m_loclowTile.put(tilesId,horizonY);
          // The texture is loaded immediately for the DEM block and is also queued asynchronously
          // under m_textureId for the tuple.
          m_tileTexture = SharedDbTextures.urlTextureToTexture2D(url); 
          SharedDbTextures.loadTextureAsync(m_theme, m_textureId, url);
          m_id = m_textureId;
          // Texture coordinates are null because the DEM block carries its own texture instead of
          // grid coordinates.
          m_textureCoords = null;
          m_setOfClippedDEMBlocks.setTexture(m_tileTexture);
          m_setOfClippedDEMBlocks.setTilesCalled (m_loclowTile);
          return true;
          
        }
        SharedDbTextures.loadTextureAsync(m_theme,
                m_textureId, url);
        m_id = m_textureId;
        // The tile lies outside the DEM, so it gets the same flat textured grid as the
        // pyramid-overflow branch, except that its texture load starts before the grid is built.
        m_setOfClippedDEMBlocks=null; //When outside the extent of the DEM
        
        
        
        double domMinX = -20037508;
        double domMaxX = 20037508;
        double domMinY = -20037508;
        double domMaxY = 20037508;        
        double tileWidth = (domMaxX-domMinX)/m_numTilesX;
        double tileHeight = (domMaxY-domMinY)/m_numTilesY;
                                               
        
  
        // Generate geometry: the tile split into a grid of rectangle polygons
        int triangleNum = -1;
        int maxNumCellsX = ((int)(128/m_numTilesX));
        int maxNumCellsY = ((int)(128/m_numTilesY));
        int numRectanglesX = Math.max(1, maxNumCellsX);
        int numRectanglesY = Math.max(1, maxNumCellsY);
        
       
        int[] triangleEType = new int[numRectanglesX*numRectanglesY*3];
        double[] triangleCoords = new double[numRectanglesX*numRectanglesY*5*3];
        double rectangleWidth = tileWidth/numRectanglesX;
        double rectangleHeight = tileHeight/numRectanglesY;
        
        float[] textureCoords = new float[numRectanglesX*numRectanglesY*5*2];
        for (int x=0; x<numRectanglesX; x++)
        {
          for (int y=0; y<numRectanglesY; y++)
          {
            triangleNum++;
            triangleEType[triangleNum*3+0] = triangleNum*5*3+1;
            triangleEType[triangleNum*3+1] = 1003;
            triangleEType[triangleNum*3+2] = 1;
            triangleCoords[triangleNum*5*3+0] = domMinX+m_currentTileX*tileWidth+(x+0)*rectangleWidth;
            triangleCoords[triangleNum*5*3+1] = domMinY+m_currentTileY*tileHeight+(y+0)*rectangleHeight; 
            triangleCoords[triangleNum*5*3+2] = 0;
            triangleCoords[triangleNum*5*3+3] = domMinX+m_currentTileX*tileWidth+(x+0)*rectangleWidth;
            triangleCoords[triangleNum*5*3+4] = domMinY+m_currentTileY*tileHeight+(y+1)*rectangleHeight; 
            triangleCoords[triangleNum*5*3+5] = 0;   
            triangleCoords[triangleNum*5*3+6] = domMinX+m_currentTileX*tileWidth+(x+1)*rectangleWidth;
            triangleCoords[triangleNum*5*3+7] = domMinY+m_currentTileY*tileHeight+(y+1)*rectangleHeight; 
            triangleCoords[triangleNum*5*3+8] = 0;     
            triangleCoords[triangleNum*5*3+9] = domMinX+m_currentTileX*tileWidth+(x+1)*rectangleWidth;
            triangleCoords[triangleNum*5*3+10] = domMinY+m_currentTileY*tileHeight+(y+0)*rectangleHeight; 
            triangleCoords[triangleNum*5*3+11] = 0;                 
            triangleCoords[triangleNum*5*3+12] = domMinX+m_currentTileX*tileWidth+(x+0)*rectangleWidth;
            triangleCoords[triangleNum*5*3+13] = domMinY+m_currentTileY*tileHeight+(y+0)*rectangleHeight; 
            triangleCoords[triangleNum*5*3+14] = 0;         
  
            textureCoords[triangleNum*5*2+0] = (float)(x+0)/numRectanglesX;
            textureCoords[triangleNum*5*2+1] = (float)(y+0)/numRectanglesY;
            textureCoords[triangleNum*5*2+2] = (float)(x+0)/numRectanglesX;
            textureCoords[triangleNum*5*2+3] = (float)(y+1)/numRectanglesY;
            textureCoords[triangleNum*5*2+4] = (float)(x+1)/numRectanglesX;
            textureCoords[triangleNum*5*2+5] = (float)(y+1)/numRectanglesY;
            textureCoords[triangleNum*5*2+6] = (float)(x+1)/numRectanglesX;
            textureCoords[triangleNum*5*2+7] = (float)(y+0)/numRectanglesY;
            textureCoords[triangleNum*5*2+8] = (float)(x+0)/numRectanglesX;
            textureCoords[triangleNum*5*2+9] = (float)(y+0)/numRectanglesY;
          }
        }
  
        
        m_geom = new JGeometry(3007, 54004, triangleEType, triangleCoords);
        m_geom.tfm_PopularMercator_to_8307(true);
        m_geom.setSRID(4327);

        m_textureCoords = textureCoords;                
        return true;
      }
    
      
  }

  /**
   * Packs the fields from the last hasNext into a new tuple without advancing, so calling it twice
   * yields two tuples for the same tile. At MAX_LEVEL_OF_DETAIL the generator slot is null, so no
   * further iterator is offered.
   */
  public Object next()
  {
    return new SdoIterator.Sdo3dTuple(m_theme, m_id, m_data, m_geom, null, null, m_setOfClippedDEMBlocks, null,
      m_textureId, m_textureCoords,
      (m_lod == MAX_LEVEL_OF_DETAIL) ? null : new MVDetailIteratorGenerator(m_theme, m_lod, m_currentTileX, m_currentTileY), m_lod);            
  }

 
   // this is to have pyramid level corresponding to the pymaxresolution measure at the current LOD
   public int getlevel(int maxP)
   { 
     // Level is round(log2(generalizationDistance / activationDistance)) - m_lod - 3 + maxP,
     // floored at 1. Example: 3E07 / 30000 = 1000, log2 of that is about 9.97 and rounds to 10;
     // with m_lod 5 and maxP 4 this gives 10 - 5 - 3 + 4 = 6. Each step up in m_lod lowers the
     // level by one.
     int pL;
    try
    {
        double generalizationDistance = determineThemeGeneralizationDistance();
        // The activationDistance attribute is parsed with Integer.parseInt, so it must hold a
        // whole number.
        double activationDistance = Integer.parseInt(((XMLNode) m_theme.m_definition.getDocumentElement()).selectSingleNode(
      "/vis3d:theme3d/vis3d:lod/vis3d:generalization/@activationDistance", Vis3dXPaths.Vis3dResolver.RESOLVER).getNodeValue());
      
      pL = (int)(Math.round(Math.log(generalizationDistance/activationDistance)/Math.log(2)) - m_lod - 3L + maxP);
      if(pL < 1)
      {
        pL = 1;
      }
      return pL;
    }
    catch (XSLException e)
    {
      return 0;
    }        
   }

  protected double determineThemeGeneralizationDistance() throws XSLException
  { 
    // Fixed distance that getlevel divides by the activation distance.
    return 3E07;
  }

 
  /*
   *Test if a tile's extent is intersected by the DEM table extent
   */
public boolean isDemtileIntersected(double[] demextent,double[] tile4327extent )  
{
  // Both arrays are [minX, minY, maxX, maxY] in the same units. The first test asks whether any
  // DEM corner lies in the tile, the second whether any tile corner lies in the DEM, and the third
  // catches a cross where one box is wider and the other taller. Edges count, so boxes that only
  // touch return true. Example: tile [0,0,10,10] and DEM [5,-5,8,20] have no corner inside each
  // other but pass the cross test.
  boolean answer=false;

    // DEM corners are tested in the order lower-left, upper-left, lower-right, upper-right.
    if ( ( demextent[0]>= tile4327extent[0] && demextent[1]>= tile4327extent[1]
        && demextent[0]<= tile4327extent[2] && demextent[1]<= tile4327extent[3])
        || (demextent[0]>= tile4327extent[0] && demextent[3]>= tile4327extent[1]
        && demextent[0]<= tile4327extent[2] && demextent[3]<= tile4327extent[3])
        ||( demextent[2]>= tile4327extent[0] && demextent[1]>= tile4327extent[1]
          && demextent[2] <= tile4327extent[2] && demextent[1]<= tile4327extent[3] )
         || (demextent[2]>= tile4327extent[0] && demextent[3]>= tile4327extent[1]
          && demextent[2] <= tile4327extent[2] && demextent[3]<= tile4327extent[3] ))
    {
      answer = true;
    }
    
    // Same four corner tests with the roles of tile and DEM swapped.
    if ((tile4327extent[0]>= demextent[0] && tile4327extent[1]>= demextent[1] 
          &&  tile4327extent[0]<= demextent[2] && tile4327extent[1]<= demextent[3] )
           || (tile4327extent[0]>= demextent[0] && tile4327extent[3]>= demextent[1]
           && tile4327extent[0]<= demextent[2] && tile4327extent[3]<= demextent[3])
            ||(tile4327extent[2]>= demextent[0] && tile4327extent[1]>= demextent[1] && tile4327extent[2] <= demextent[2]
              && tile4327extent[1]<= demextent[3] ) 
             || (tile4327extent[2]>= demextent[0] && tile4327extent[3]>= demextent[1] 
              && tile4327extent[2] <= demextent[2] && tile4327extent[3]<= demextent[3] ))
        {
          answer = true;
        }
    // crosswise: no corner of either lies inside the other
    if ((demextent[0]>= tile4327extent[0] && demextent[2]<= tile4327extent[2] && tile4327extent[1]>= demextent[1] && tile4327extent[3]<= demextent[3])
        || (tile4327extent[0]>= demextent[0] && tile4327extent[2]<= demextent[2] && demextent[1]>= tile4327extent[1] && demextent[3]<= tile4327extent[3]))
    {
      answer = true;
    }
    
  return  answer; 
    
      
}
   
   
/*
 * Selects from the theme's DEM table a cropped dem image when a dem tile intersects the extent of 
 * the DEM
 */
   public OracleBlob queryCropDem(DbThemeOfDEMMapTiles theme, int pyramidlevel, double[] tileextent)
   {
    
     // Makes two database round trips: a SQL intersection of the DEM and tile rectangles in
     // Mercator, then a PL/SQL block that maps the overlap to raster cells and extracts them. Both
     // steps use the pyramid level held in the m_pyramidLevel field. Before returning the cropped
     // blob, it stores the overlap in degrees and in cells in fields.
     OracleResultSet ors = null;
     double[] sdoextent = theme.getdemextentArray();
     double[] pixelsextent = theme.getdempixelextentArray();
     // Cell reduction factor for this level; pixelsextent[1] divided by it gives numColumnsAtLevel
     // (for example 2048 / 4 = 512), which is used below to pull back a column max at the raster
     // edge.
     int pyramidScale = (Integer)theme.HashForUnpaddedDEM().get(m_pyramidLevel);
        int numColumnsAtLevel = (int) (pixelsextent[1]/pyramidScale);
        
       // The DEM extent is taken as degrees and moved to Mercator, so both rectangles share SRID
       // 54004 in the query.
       double[] demextent3857=extentinTilestoMercator(sdoextent);

       OracleConnection conn = theme.ConnectionForDems();    
    OracleStatement stmt = theme.StatementForDems();
    String tableName = theme.getBaseTable();
    String dem_column = theme.getDEMColumnName();

    // Both rectangles use the two-corner rectangle form (1003, 3); the intersection's ordinates
    // come back as one array, computed with a tolerance of 1e-10.
    String Query = "select sdo_geom.sdo_intersection(sdo_geometry(2003,54004,null,sdo_elem_info_array(1,1003,3),sdo_ordinate_array("+demextent3857[0]+","+demextent3857[1]+","+demextent3857[2]+","+demextent3857[3]+"))"
        +",sdo_geometry(2003,54004,null,sdo_elem_info_array(1,1003,3),sdo_ordinate_array("+tileextent[0]+","+tileextent[1]+","+tileextent[2]+","+tileextent[3]+")),0.0000000001)"
        +".sdo_ordinates " +  "from dual" ;
    
    double[] resultordinates = new double[10];
    double[] merc4326extent = new double[4];
    try
    {
      ors = (OracleResultSet) stmt.executeQuery(Query);
       while (ors.next()) 
        {
        
        // The intersection must return at least ten ordinates (five x, y points); only the first
        // ten are read, and if several rows come back the last row's values are kept.
        BigDecimal resultarray[]=  (BigDecimal[])ors.getArray(1).getArray();
        resultordinates[0]=resultarray[0].doubleValue();
        resultordinates[1]=resultarray[1].doubleValue();
        resultordinates[2]=resultarray[2].doubleValue();
        resultordinates[3]=resultarray[3].doubleValue();
        resultordinates[4]=resultarray[4].doubleValue();
        resultordinates[5]=resultarray[5].doubleValue();
        resultordinates[6]=resultarray[6].doubleValue();
        resultordinates[7]=resultarray[7].doubleValue();
        resultordinates[8]=resultarray[8].doubleValue();
        resultordinates[9]=resultarray[9].doubleValue();
        }
      
        double minx = 0;
        double miny = 0;
        double maxx = 0;
        double maxy = 0;
      // Bounding box of the five points: n steps over the x positions 0, 2, 4, 6 and 8, and min
      // and max are seeded from the first point.
      for(int n=0; n<resultordinates.length;n=n+2)
      {
        if(n==0)
        {
          minx = resultordinates[0];
          miny = resultordinates[1];
          maxx = resultordinates[0];
          maxy = resultordinates[1];
        }
        
        if(resultordinates[n]<minx)
        {
          minx = resultordinates[n];
        }
         if(resultordinates[n]>maxx)
        {
          maxx = resultordinates[n];
        }
         if(resultordinates[n+1]<miny)
        {
          miny = resultordinates[n+1];
        }
         if(resultordinates[n+1]>maxy)
        {
          maxy = resultordinates[n+1];
        }
      }
      
      merc4326extent[0]=minx;
      merc4326extent[1]=miny;
      merc4326extent[2]=maxx;
      merc4326extent[3]=maxy;

    }
    catch (SQLException s2) {
      throw new RuntimeException(s2);
    }
    // The overlap box is converted to degrees and stored for DEMBlock.
    double[] four327extent=extentMaptile(merc4326extent);
    setDemIntersected4327(four327extent);
    double[] demintersectedpixels = new double[4];

    
    String columnName;
    String quotedTableName;
    try {
      // Column and table names are quoted by Util before they are spliced into the PL/SQL text.
      columnName = Util.enquoteNameSQLName(conn, dem_column);
      quotedTableName = Util.enquoteTableName(conn, tableName);  
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }

    // Placeholders are {0} pyramid level, {1},{2} the point (minX, maxY), {3},{4} the point (maxX,
    // minY), {5} raster column and {6} table. The first point supplies rowmin and colmin, the
    // second supplies rowmax and colmax, and only the row with dem_id = 1 is read. The five ?
    // markers become output parameters 1 to 5.
    String queryforpixels = "declare\n"+
    "  gr sdo_georaster;\n"+
    "  lb blob;\n"+
    "  cll sdo_number_array:=sdo_number_array();\n"+
    "  cru sdo_number_array:=sdo_number_array();\n"+
    "  rowmin number;\n"+
    "  colmin number;\n"+
    "  rowmax number;\n"+
    "  colmax number;\n"+
    "  str  sdo_number_array;\n"+
    "begin\n"+
    "   SELECT sdo_geor.getCellCoordinate({5},{0},sdo_geometry(2001,4326,sdo_point_type({1},{2},null),null,null)) INTO cru from {6} where dem_id=1;\n"+
    "   SELECT sdo_geor.getCellCoordinate({5},{0},sdo_geometry(2001,4326,sdo_point_type({3},{4},null),null,null)) INTO cll from {6} where dem_id=1;\n"+
    "   SELECT a.{5} into gr   FROM {6} a WHERE a.dem_id=1;\n"+
    "   DBMS_LOB.CREATETEMPORARY(lb,TRUE);\n"+
    "   rowmin:=cru(1);\n"+
    "   colmin:=cru(2);\n"+
    "   rowmax:=cll(1);\n"+
    "   colmax:=cll(2);\n"+
    "   str:=sdo_number_array(rowmin,colmin,rowmax,colmax);\n"+
    "   SDO_GEOR.GETRASTERSUBSET(gr,{0},str,null,lb);\n"+
    "   ?:=lb;\n"+
    "   ?:=rowmin;\n"+
    "   ?:=colmin;\n"+
    "   ?:=rowmax;\n"+
    "   ?:=colmax;\n"+
    "   DBMS_LOB.FREETEMPORARY(lb);\n"+
    "end;";
   
    String[] queryParams = new String[7];
       
       
        // Every value is passed to MessageFormat as a string, so it is inserted verbatim instead
        // of getting locale number formatting such as digit grouping.
        queryParams[0] = Integer.toString(m_pyramidLevel);
        queryParams[1] = Double.toString(four327extent[0]);
        queryParams[2] = Double.toString(four327extent[3]);
        queryParams[3] = Double.toString(four327extent[2]);
        queryParams[4] = Double.toString(four327extent[1]);        
        queryParams[5] = columnName ;
        queryParams[6] = quotedTableName ;
    
   
    queryforpixels = MessageFormat.format(queryforpixels, queryParams);
   
    System.out.println("Query: "+queryforpixels);
   
    BLOB croppedBlob = null;

    // try-with-resources also closes the statement; the outputs are registered in the same order
    // as the ? markers.
    try (CallableStatement cs = conn.prepareCall(queryforpixels.toString()))
    {
      cs.registerOutParameter(1, java.sql.Types.BLOB);
      cs.registerOutParameter(2, java.sql.Types.DOUBLE);
      cs.registerOutParameter(3, java.sql.Types.DOUBLE);
      cs.registerOutParameter(4, java.sql.Types.DOUBLE);
      cs.registerOutParameter(5, java.sql.Types.DOUBLE);

      //   Execute store procedure
      cs.execute();
      croppedBlob = JDBCUtil.safeCastBLOB(cs.getBlob(1));
      demintersectedpixels[0] = cs.getDouble(2);
      demintersectedpixels[1] = cs.getDouble(3);
      demintersectedpixels[2] = cs.getDouble(4);
      // A column max at the raster edge is pulled back: with 512 columns at the level, 512 becomes
      // 511 and 513 also becomes 511, and any other value is kept.
      if (cs.getDouble(5)== numColumnsAtLevel)
      {
        demintersectedpixels[3] = cs.getDouble(5)-1;
      }
      else if(cs.getDouble(5)== numColumnsAtLevel+1)
      {
        demintersectedpixels[3] = cs.getDouble(5)-2;
      }

      else 
      {
        demintersectedpixels[3] = cs.getDouble(5);
      }
      
    
      cs.close();

      } catch(SQLException e) {
      throw new RuntimeException(e);
      }
      catch (Exception ex) {
      System.out.println("Exception "+ex);
      }

      setDemIntersectedPixels(demintersectedpixels);

      return croppedBlob;
      
    
    
   }
   
  /**
   * Keeps the caller's array itself, not a copy.
   */
  public void setDemIntersected4327(double[] four327demextent)
   {
     m_demIntersected4327 = four327demextent;

   }
   
   
   /**
    * Copies the first four values into a fresh array, so later changes to the argument do not
    * reach the field; the argument needs at least four elements.
    */
   public void setDemIntersectedPixels(double[] demintserctpixel)
   {
    m_demIntersectedPixels = new double[4];
    m_demIntersectedPixels[0] = demintserctpixel[0];
    m_demIntersectedPixels[1] = demintserctpixel[1];
    m_demIntersectedPixels[2] = demintserctpixel[2];
    m_demIntersectedPixels[3] = demintserctpixel[3];

   }
   /**
    * Returns the stored array itself, so the caller shares it with this iterator.
    */
   public double[] getDemIntersectedPixels()
   {
    
     return m_demIntersectedPixels;
   }
   
   public double[] getDemIntersected4327()
   {
    
     return m_demIntersected4327;
   }

   /**
    * Key for the shared horizon map, made of level, column and row. Because it is an inner class,
    * each instance holds a reference to the iterator that created it.
    */
   public class Tiles
   {
     int ps_l;
     int ps_x;
     int ps_y;
     
       Tiles(int l, int x,int y)
       {
         ps_l=l;
         ps_x=x;
         ps_y=y;
         
       }
       

       
       public int hashCode() 
       {
         // Hashes the digits run together, so (1, 12, 3) and (11, 2, 3) share a hash code; equals
         // still tells them apart, so only map lookup speed is affected.
         String key = ""+ps_l+ps_x+ps_y;
         return key.hashCode();
     }
     
     
       public boolean equals(Object o2) 
       {
         if (o2 == null || !(o2 instanceof Tiles))
         {
          return false;
         }
         return (ps_l == ((Tiles)o2).ps_l) && (ps_x == ((Tiles)o2).ps_x)&&(ps_y == ((Tiles)o2).ps_y);
         }
       
    
       public int getL()
       {
         return ps_l;
       }
       
       public int getX()
       {
         return ps_x;
       }
    
       public int getY()
       {
         return ps_y;
       }
      }
   
   
   
   
   /**
    * Converts a Mercator [minX, minY, maxX, maxY] extent to degrees by transforming its lower-left
    * and upper-right corners as points, and returns the same layout labelled SRID 4327. Two
    * corners are enough because Mercator x depends only on longitude and y only on latitude.
    */
   public double[] extentMaptile(double mercatorExtent[] )
   {
     double p_ll[] =new double[2];
    double p_ur[] =new double[2];
    double extent4327[]=new double[4];
    JGeometry ordinates[]=new JGeometry[2];

int k=0;
   // i takes the values 0 and then 2, picking the (x, y) pair of each corner.
   for (int i=0; i<=2;i=i+2)
   {
     JGeometry ordinate = null;
     ordinate = new JGeometry(mercatorExtent[i],mercatorExtent[i+1],54004);
     ordinate.tfm_PopularMercator_to_8307(true);
     ordinate.setSRID(4327);
    ordinates[k]= ordinate;
    k=k+1;
      
      
    }
   p_ll = ordinates[0].getPoint();
   p_ur = ordinates[1].getPoint();

   extent4327[0] = p_ll[0]; 
   extent4327[1] = p_ll[1]; 
   extent4327[2] = p_ur[0]; 
   extent4327[3] = p_ur[1]; 
    
    return extent4327;
   }
   
   
  /**
   * Inverse of extentMaptile: it moves the two degree corners to Mercator and returns them as
   * [minX, minY, maxX, maxY].
   */
  public double[] extentinTilestoMercator(double extent4327[] )
   {
     
      JGeometry ordinates[]=new JGeometry[2];

      int k=0;
     for (int i =0 ; i<= 2;i=i+2)
     {
        JGeometry ordinate = null;
       // The point is created with SRID 4327 but relabelled 8307 before the transform, which is
       // the 8307-to-Mercator call.
       ordinate = new JGeometry(extent4327[i],extent4327[i+1],4327);
       ordinate.setSRID(8307);
       ordinate.tfm_8307_to_PopularMercator(true);
       ordinates[k]= ordinate;
       k=k+1;

    }
  double p_ll[]=new double[2];
  double p_ur[]=new double[2]; 
  double mercator[]=new double[4];
 
     p_ll=ordinates[0].getPoint();
     p_ur=ordinates[1].getPoint();

     mercator[0] = p_ll[0]; 
     mercator[1] = p_ll[1]; 
     mercator[2] = p_ur[0]; 
     mercator[3] = p_ur[1]; 

    

    return mercator;
   }
}
