/*
 * Assigns map-tile textures to a DEM or TIN block given as a flat triangle array. The constructor
 * reads the tile servlet URL, data source and tile layer name from the theme's XML definition, and
 * TextureGeom must run before the getters because it fills every result field. TextureGeom
 * projects the triangles to popular mercator and takes their bounding box. It either finds one
 * tile that strictly contains the box, giving per-vertex texture coordinates and a single texture,
 * or builds a TileMapBoundsinBlocks for each tile in the covered index range. Tile textures
 * fetched in the multi-tile case go into the caller's Hashtable, keyed by Tiles, so later blocks
 * sharing that table reuse them.
 */
package oracle.spatial.sdovis3d;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import javax.media.j3d.Texture2D;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.db.DbTheme;
import oracle.spatial.sdovis3d.db.SharedDbTextures;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Node;

/** This class loads the textures for DEM and TIN blocks from map tiles
*/
public class TextureLoaderForDEMsAndTINs 
{
    /**
     * Triangle vertices in SRID 8307, nine values per triangle as three x, y, z triples; the
     * length is read in steps of nine, so a trailing partial triangle is ignored.
     */
    private final double[] m_coords;
    /**
     * True when TextureGeom found one tile holding the whole block; getTexture2D and
     * getTextureCoords then hold the result, otherwise getTileMapBounds and getNumberOfTiles do.
     */
    private boolean m_isinOneTile;
    protected float[] m_texOrds1;
    protected final DbTheme m_theme;
    protected Texture2D m_texture2D;
    protected int m_lod;
    protected int m_numberOfTilesPerBlock;    
        
    protected float[] m_textureCoords;
    protected JGeometry m_geom     = null;
    protected URL m_mvMapTileServletUrl = null;
    protected String m_dataSource = null;
    protected String m_tileLayerName = null;
    protected TileMapBoundsinBlocks[] m_mapTile = null;
    /**
     * Tile texture cache keyed by Tiles; the constructor replaces this default with the caller's
     * table, so entries persist across loaders that share it.
     */
    protected Hashtable m_textureMap = new Hashtable();
    protected Texture2D m_textureTile = null;
    /**
     * Tiles per axis at m_lod, set by TextureGeom.
     */
    private long m_numTilesX;
    private long m_numTilesY;
    
    /**
     * Element holding the map tile server settings; the three attribute paths below append to it.
     */
    private static final String XPATH_THEME_MAP_TILE_SERVER   = 
      "/vis3d:theme3d/vis3d:defaultStyle/vis3d:texture/vis3d:textureMapTiles/vis3d:MAPVIEWER_MAP_TILES";  
    private static final String XPATH_THEME_MAP_TILE_SERVER_URL   = 
      XPATH_THEME_MAP_TILE_SERVER + "/@tileServletUrl";     
    private static final String XPATH_THEME_MAP_TILE_SERVER_DATA_SOURCE   = 
      XPATH_THEME_MAP_TILE_SERVER + "/@dataSource";    
    private static final String XPATH_THEME_MAP_TILE_SERVER_LAYER_NAME   = 
      XPATH_THEME_MAP_TILE_SERVER + "/@tileLayerName"; 

    
    /**
     * Reads the map tile server settings from the theme definition
     */
    public TextureLoaderForDEMsAndTINs(double[] pcoord, DbTheme ptheme, int plod,
                                       Hashtable ptextureMap)
    {
        m_coords = pcoord;
        m_lod = plod;
        m_theme = ptheme;
        m_textureMap = ptextureMap;
        try
        {            
          Node tileURL = null;            
          Node dataSource = null;
          Node tileLayerName = null;  
          
          // Each lookup passes the Vis3d resolver so the vis3d: prefixes in the paths resolve
          // against the theme document.
          tileURL = ((XMLElement)m_theme.m_definition.getDocumentElement()).
            selectSingleNode(XPATH_THEME_MAP_TILE_SERVER_URL, 
              Vis3dXPaths.Vis3dResolver.RESOLVER);  
          dataSource = ((XMLElement)m_theme.m_definition.getDocumentElement()).
            selectSingleNode(XPATH_THEME_MAP_TILE_SERVER_DATA_SOURCE, 
              Vis3dXPaths.Vis3dResolver.RESOLVER); 
          tileLayerName = ((XMLElement)m_theme.m_definition.getDocumentElement()).
            selectSingleNode(XPATH_THEME_MAP_TILE_SERVER_LAYER_NAME, 
              Vis3dXPaths.Vis3dResolver.RESOLVER); 
            // The servlet URL is parsed here, so a malformed value fails construction rather than
            // a later tile request.
            m_mvMapTileServletUrl = new URL(tileURL.getNodeValue());
            m_dataSource = dataSource.getNodeValue(); 
            m_tileLayerName = tileLayerName.getNodeValue();               
           
        }
        catch (XSLException ex)
        {
            System.out.println("There was an error 1: "+ex);
            // Both failure kinds are rethrown unchecked, so construction aborts instead of leaving
            // a loader without tile server settings.
            throw new RuntimeException(ex);
        }
        catch (MalformedURLException exec)
        {  
            System.out.println("There was an error 2: "+exec);
            exec.printStackTrace();
             throw new RuntimeException( exec );
            
        }
    }
    
    /**
     * construction of Map Tile URL
     */   
    public String getMapTileURL(long pLOD, long px, long py)
    {

      // Example: lod 3, x 5, y 2 gives the servlet URL followed by
      // ?request=gettile&format=PNG&zoomlevel=3&mapcache=dataSource.tileLayerName&mx=5&my=2.
      return m_mvMapTileServletUrl.toString() + "?request=gettile&format=PNG&zoomlevel=" + 
                                                pLOD +
                                                "&mapcache=" + 
                                                m_dataSource + "." + m_tileLayerName +  
                                                "&mx=" + px + 
                                                "&my=" + py; 

    }
    
    /**
     * get texture coords for DEM / TIN block
     * get bounds for map tile server block
     * load the map tile textures
     * get number of map tile server textures
     */
    public void TextureGeom ()
    {
      int[] elem_info = new int[3];
      double [] ords = new double[8];
      float[] textureCoords ;
      int textureCoordIndex = 0;
      int coordIndex = 0;
      double[] mercatorCoords ;
      double[] triangleMercatorOrds ;
      
      double startX = 0.0;
      double startY =  0.0;
      double endX = 0.0;
      double endY = 0.0;
      int mercatorIndex = 0;
      
      //number of tiles at a particular level of detail
      m_numTilesX = Math.round (Math.pow (2, (m_lod + 1) ));
      m_numTilesY = m_numTilesX;
      
      //elem_info contents are constant for SDO_GEOMETRY data type
      elem_info[0]=1;
      elem_info[1]=1003;
      elem_info[2]=1;
      
      // Both outputs mirror the layout of m_coords, nine entries per triangle.
      textureCoords  = new float[m_coords.length];
      mercatorCoords = new double[m_coords.length];
     // Code for converting coordinates from 8307 to 3785
      
      for(int qq=0; qq < (m_coords.length/9);qq++)
      {  
        // The x, y of the three vertices plus the first vertex again form a closed four-point
        // ring; z values are left out because the geometry is two-dimensional.
        ords[0]=m_coords[coordIndex+0];
        ords[1]=m_coords[coordIndex+1];
        ords[2]=m_coords[coordIndex+3];
        ords[3]=m_coords[coordIndex+4];
        ords[4]=m_coords[coordIndex+6];
        ords[5]=m_coords[coordIndex+7];
        ords[6]=m_coords[coordIndex+0];
        ords[7]=m_coords[coordIndex+1];
        // create a closed polygon from the triangle ordinates
        m_geom = new JGeometry(2003, 4327, elem_info, ords);
        
        // set SRID to 8307 and transform to popular mercator
        m_geom.setSRID(8307);
        m_geom.tfm_8307_to_PopularMercator(true);

        // The transformed ordinates keep the vertex order, so indexes 0 to 5 are the three
        // projected vertices.
        triangleMercatorOrds = m_geom.getOrdinatesArray();
        mercatorCoords[mercatorIndex+0] = triangleMercatorOrds[0];
        mercatorCoords[mercatorIndex+1] = triangleMercatorOrds[1];
        // Heights are copied unchanged from the source triangle.
        mercatorCoords[mercatorIndex+2] = m_coords[coordIndex + 2];
        mercatorCoords[mercatorIndex+3] = triangleMercatorOrds[2];
        mercatorCoords[mercatorIndex+4] = triangleMercatorOrds[3];
        mercatorCoords[mercatorIndex+5] = m_coords[coordIndex + 5];
        mercatorCoords[mercatorIndex+6] = triangleMercatorOrds[4];
        mercatorCoords[mercatorIndex+7] = triangleMercatorOrds[5];
        mercatorCoords[mercatorIndex+8] = m_coords[coordIndex + 8];
        
        mercatorIndex += 9;
        // The first triangle seeds the bounding box; every ring point, including the repeated
        // closing one, then widens it, so startX/startY end as the minimum and endX/endY as the
        // maximum over all triangles.
        if (qq == 0)
        {
          startX = triangleMercatorOrds[0]; 
          startY = triangleMercatorOrds[1];
          endX   = triangleMercatorOrds[0];
          endY   = triangleMercatorOrds[1];
        }
        {
           for (int i = 0; i< triangleMercatorOrds.length; i=i+2)
           {
             if (triangleMercatorOrds[i+0] > endX) 
             {
               endX = triangleMercatorOrds[i+0]; 
             }
             if (triangleMercatorOrds[i+1] > endY) 
             {
               endY = triangleMercatorOrds[i+1]; 
             }
             if (triangleMercatorOrds[i+0] < startX) 
             {
               startX = triangleMercatorOrds[i + 0]; 
             }
             if (triangleMercatorOrds[i+1] < startY) 
             {
                startY = triangleMercatorOrds[i + 1]; 
             }
           }
        }
        coordIndex +=9;
      }
      
      //assuming the world extent to be a constant. 
      //Would be a case of query otherwise. 
      double worldMinX =  -20037508;
      double worldMaxX =  20037508;
      double worldMinY =  -20037508;
      double worldMaxY =  20037508;
      // The world side is 40075016; at 8 tiles per axis each tile is 5009377 wide and high.
      double tileWidth = (worldMaxX - worldMinX)/m_numTilesX;
      double tileHeight = (worldMaxY - worldMinY)/(m_numTilesY);
      
      double internalMinX = -20037508;    
      double internalMinY = -20037508; 
      double internalMaxX = internalMinX + tileWidth;
      double internalMaxY = internalMinY + tileHeight;
      double internalMaxYConstant = internalMaxY ;
      double internalMinYConstant = internalMinY ;
      int numberofValidTiles = 0; //counts the tiles examined
      boolean foundSingleTile = false;
      int k =0;
      //outer loop
      try 
      {
        int l = 0;
        int m = 0;
        // Columns advance in x and rows in y from the world's lower-left corner, with row bounds
        // reset after each column; the containment test is strict, so a box touching a tile edge
        // does not count as inside that tile.
        for (l = 0; l < m_numTilesX; l++) 
        {
          for (m = 0; m < m_numTilesY; m++) 
          {
            numberofValidTiles++;
            if (startX > internalMinX && endX  < internalMaxX)
            {  
              if ( startY > internalMinY && endY  < internalMaxY) 
              { foundSingleTile = true;
                // Breaking before the loop increments leaves l and m as the containing tile's
                // column and row.
                break;
              }
             
            }
            internalMaxY += tileHeight;
            internalMinY += tileHeight;
          }
          if (foundSingleTile) { break; }
          internalMaxX += tileWidth;
          internalMinX += tileWidth;
          internalMaxY = internalMaxYConstant;
          internalMinY = internalMinYConstant;
        }
        
        if (foundSingleTile) 
        {
          //then this needs to be mapped to only one tile
          m_isinOneTile = true;
               
          double A,C,D,M,X,E,F,I;
          A = (startX - internalMinX)/tileWidth;
          C = (endX - internalMinX)/tileWidth;
          D = (startY - internalMinY)/tileHeight;
          M = (endY - internalMinY)/tileHeight;                
          X = (A - C)/(startX - endX);
          E = A - (X * startX);
          I = (D - M)/(startY - endY);
          F = D - (I * startY);
          // The single tile is fetched directly and is not stored in m_textureMap.
          m_texture2D = SharedDbTextures.urlTextureToTexture2D
                                             (
                                               new URL(getMapTileURL (m_lod,l,m))
                                              
                                             );    
          for (int q= 0; q<m_coords.length/9;q++)
          {  
            // Each vertex gets u, v and a zero third component, at the same index as its mercator
            // x, y, z.
            textureCoords [textureCoordIndex]   = (float)(E+(X*mercatorCoords [textureCoordIndex]));
            textureCoords [textureCoordIndex+1] = (float)(F+(I*mercatorCoords [textureCoordIndex+1]));
            textureCoords [textureCoordIndex+2] = 0;
            textureCoords [textureCoordIndex+3] = (float)(E+(X*mercatorCoords [textureCoordIndex+3]));
            textureCoords [textureCoordIndex+4] = (float)(F+(I*mercatorCoords [textureCoordIndex+4]));
            textureCoords [textureCoordIndex+5] = 0;
            textureCoords [textureCoordIndex+6] = (float)((E+(X*mercatorCoords [textureCoordIndex+6])));
            textureCoords [textureCoordIndex+7] = (float)((F+(I*mercatorCoords [textureCoordIndex+7])));
            textureCoords [textureCoordIndex+8] = 0;    
            textureCoordIndex += 9;
            
          }       
       }
         //OTHERWISE THE TEXTURE IS TO BE TAKEN from more than one tile.
      if (foundSingleTile == false)
      { 
        m_isinOneTile = false;
        // Bounds restart at the lower-left tile for the second scan.
        internalMinX = -20037508;    
        internalMinY = -20037508; 
        internalMaxX = internalMinX + tileWidth;
        internalMaxY = internalMinY + tileHeight;
        double internalMaxYConstant1 = internalMaxY ;
        double internalMinYConstant1 = internalMinY ;
        double xMin,xMax,yMin,yMax;
        int count = 0;
        
        long startLoadTime = System.currentTimeMillis();
        float sec1=0;
        int mapTileX1 = -1;
        int mapTileY1 = -1;
        int mapTileY2 = -1;
        int mapTileX2 = -1;
        
        for (int pq = 0; pq < m_numTilesX; pq++) 
        {
          for (int mq = 0; mq < m_numTilesY; mq++) 
          {
            // Bounds here are inclusive, so a corner on a shared tile edge matches more than one
            // tile; a later match overwrites an earlier one until both corners are set and the
            // scan stops.
            if (startX >= internalMinX && 
                startX <= internalMaxX && 
                startY >= internalMinY && 
                startY <= internalMaxY)
            {
              mapTileX1 = pq;
              mapTileY1 = mq;
            }
            
            if (endX >= internalMinX  && 
                endX <= internalMaxX && 
                endY >= internalMinY && 
                endY <= internalMaxY) 
             { 
              mapTileX2 = pq;
              mapTileY2 = mq;
             }
            if (mapTileY1 != -1 && mapTileX1 != -1 && mapTileX2 != -1 && 
            mapTileY2 != -1) { break; }          
            internalMaxY += tileHeight;
            internalMinY += tileHeight;
          }
          if (mapTileY1 != -1 && mapTileX1 != -1 && mapTileX2 != -1 && 
          mapTileY2 != -1) { break; }
          internalMaxX += tileWidth;
          internalMinX += tileWidth;
          internalMaxY = internalMaxYConstant1;
          internalMinY = internalMinYConstant1;
        }
        sec1 = (System.currentTimeMillis() - startLoadTime) / 1000f; 
         // bounds of the first tile of the block
         xMax = -20037508 + tileWidth + (mapTileX1 * tileWidth);
         xMin = -20037508 + (mapTileX1 * tileWidth);
         yMax = -20037508 + tileHeight + (mapTileY1 * tileHeight);
         yMin = -20037508 + (mapTileY1 * tileHeight);
         // start values of y restored for each column
         double yMax1 = yMax;
         double yMin1 = yMin;
         // One entry per tile in the inclusive index rectangle; columns 3 to 4 and row 5 alone
         // give 2 x 1 = 2 entries.
         m_mapTile = new TileMapBoundsinBlocks[(mapTileX2-mapTileX1+1)*(mapTileY2-mapTileY1+1)];
         m_textureTile = new Texture2D();
         String mapTileURL = m_mvMapTileServletUrl.toString() + "?request=gettile&format=PNG&zoomlevel=" + m_lod
                             + "&mapcache=" + m_dataSource + "." + m_tileLayerName;
          // Sized for the whole rectangle, though only uncached tiles are queued.
          TextureLoaderConnections mapConnect = new TextureLoaderConnections((mapTileX2-mapTileX1+1)*(mapTileY2-mapTileY1+1));
          int numTilesToLoad = 0;
          URL tileUrl = null;
          for (int a = mapTileX1; a <= mapTileX2; a++ ) 
          {
            for (int b = mapTileY1; b <= mapTileY2; b++ ) {
               tileUrl  =  new URL(mapTileURL +
                        "&mx=" +  a + 
                        "&my=" +  b ); 
              //Test of existence of Tile   
              Tiles requiredTexture = new Tiles(a,b);
              // Only tiles absent from the cache are queued, in column-then-row order; the second
              // pass walks the same order, so loadedTextureIndex lines up with the queued slots.
              Texture2D cachedTexture = (Texture2D)m_textureMap.get(requiredTexture);
              if (cachedTexture == null)
              { 
                mapConnect.setURL(numTilesToLoad,tileUrl);
                numTilesToLoad++;
              }
            }
          }
          // Queued tiles are loaded in one call before the second pass reads them back by slot.
          mapConnect.loadAll();
          int loadedTextureIndex = 0;
         for(int x= mapTileX1;x<=mapTileX2; x++)
         {
           for (int y = mapTileY1; y<= mapTileY2; y++)
           {
             double[] mapTileBounds = new double[4];
             mapTileBounds[0] = xMin;
             mapTileBounds[1] = yMin;
             mapTileBounds[2] = xMax;
             mapTileBounds[3] = yMax;
                               
             Tiles requiredTexture = new Tiles(x,y);
             Texture2D cachedTexture = (Texture2D)m_textureMap.get(requiredTexture);            
             if (cachedTexture == null)
             { 
               m_textureTile =  mapConnect.getTextures(loadedTextureIndex);
               // Newly loaded textures are cached so later blocks sharing this table skip the
               // download.
               m_textureMap.put(requiredTexture, m_textureTile);
               loadedTextureIndex++;
             }
             else { m_textureTile = cachedTexture; }
             
             // Each tile entry receives the whole block's mercator triangles along with that
             // tile's bounds, size, texture and theme.
             m_mapTile[count] = new TileMapBoundsinBlocks(mercatorCoords,            
                                                          mapTileBounds,
                                                          tileWidth,
                                                          tileHeight,
                                                          m_textureTile,
                                                          m_theme); 
              count++;
             // Row bounds step from y to y + 1, the same as adding tileHeight to the current
             // values.
             yMax = worldMinY + tileHeight + ((y + 1) * tileHeight);
             yMin = worldMinY + ((y + 1) * tileHeight);
             
           }
           
           // After a column, x steps to the next column and y returns to the first row.
           xMax = worldMinX + tileWidth + ((x + 1) * tileWidth);
           xMin = worldMinX + ((x + 1) * tileWidth);
           yMax = yMax1;
           yMin = yMin1;
         } 
         // The count equals the length of m_mapTile once every tile in the rectangle is filled.
         setNumberOfTiles(count); 
        
         float sec = (System.currentTimeMillis() - startLoadTime) / 1000f;
          
       }
       // Texture coordinates are published only in the single-tile case; in the multi-tile case
       // m_textureCoords keeps its prior value.
       if (foundSingleTile){ m_textureCoords = textureCoords ; }
      }
     catch (MalformedURLException exception) { exception.printStackTrace();
                           throw new RuntimeException( exception ); }
    }
    
    /**
    * Inner class for Map Tiles
    * overriding hashcode and equals method
    */  
    public class Tiles  
    {
      /**
       * Column and row indices of a map tile at the loader's level of detail.
       */
      int ps_x;
      int ps_y;
      
      Tiles (int x, int y)
      {
        ps_x = x;
        ps_y = y; 
      }
      public int hashCode() 
      {
          // Hashes the decimal digits of x followed by y, so (1,23) and (12,3) share a hash;
          // equals still tells them apart by comparing both indices.
          return ("" + ps_x + ps_y).hashCode();
      }
      public boolean equals(Object obj) {
          // Equality checks only the indices, not which loader created the key, so keys match
          // across loaders that share one cache.
          if (obj == null || !(obj instanceof Tiles)) 
          { 
            return false; }
        return ( ps_x == ((Tiles)obj).ps_x && ps_y == ((Tiles)obj).ps_y );
      }      
    }
    
   /**getters
    */
    public float[] getTextureCoords()
    {
        // Null until TextureGeom takes the single-tile path.
        return m_textureCoords;
    }
    
    public Texture2D getTexture2D()
    {
        // Null until TextureGeom takes the single-tile path.
        return m_texture2D;
    }
    
    public boolean isinOneTile()
    {
      return m_isinOneTile;
    }
    
    public void setNumberOfTiles (int n)
    {
      // Set by TextureGeom to the number of entries in m_mapTile.
      m_numberOfTilesPerBlock = n;
      return ;
    }
  
    public int getNumberOfTiles ()
    {
      return m_numberOfTilesPerBlock;
    }
    
    public TileMapBoundsinBlocks getTileMapBounds(int a)
    {
       // Valid for a from 0 to getNumberOfTiles() - 1 after a multi-tile TextureGeom; m_mapTile is
       // null before any multi-tile run.
       return m_mapTile[a];
    }
   
}
