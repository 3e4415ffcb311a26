/*
 * Walks the map tiles of one zoom level row by row and yields, for each tile, either a TIN clipped
 * to that tile or a flat textured grid. hasNext moves to the next tile and fills the shared fields
 * (geometry, TIN block, texture id and texture coordinates), and next wraps whatever those fields
 * hold into an Sdo3dTuple. For a tile that intersects the TIN extent, hasNext runs a database clip
 * query, builds TINBlock objects from the returned BLOBs and attaches a texture fetched from the
 * tile URL. Each tuple carries a generator for a finer-detail iterator over the same tile, until
 * level 18. Callers must call hasNext and get true before each next.
 */
package oracle.spatial.sdovis3d;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.LinkedHashMap;

import javax.media.j3d.Texture2D;

import oracle.jdbc.OracleBlob;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleStatement;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.db.DbThemeOfTINMapTiles;
import oracle.spatial.sdovis3d.db.SharedDbTextures;
import oracle.spatial.sdovis3d.db.Vis3DSchema;
import oracle.spatial.util.JDBCUtil;
import oracle.spatial.util.Util;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XSLException;

/**
 * Keeps running Mercator-style tile bounds (m_Xmintile and the rest) in step with the tile indices
 * inherited from the superclass, so both must advance together in hasNext.
 */
public class SdoIteratorFromTINMapTileServer extends SdoIteratorFromMVMapTileServer
{
     /**
      * Scrollable result set of the latest clip query; hasNext reads it twice, once to count rows
      * and once after beforeFirst to fetch the BLOBs.
      */
     private OracleResultSet m_ors;
    
    /**
     * Both counts come from the theme; the texture id count is 0 when the theme has no texture id
     * columns.
     */
    private int m_numIdColumns;
    private int m_numTextureIdColumns;

    private int m_posOfIdStart;
    /**
     * 1-based JDBC column positions: ids start at column 1 and the geometry follows them, so two
     * id columns put the geometry at column 3.
     */
    private int m_posOfGeometry;
    
    /**
     * Chooses the hasNext branch: above m_maxPyramidLevel gives a flat grid, 1 to
     * m_maxPyramidLevel gives the TIN path, below 1 gives no geometry.
     */
    private int m_pyramidLevel;


    private TINBlock m_setOfClippedTinBlocks; //one tinblock per set of exterior edges.
    private TINBlock m_tinBlock; //one tinblock per set of exterior edges (contains mercator and lat/lon coordinates)
    
    /**
     * Bounds of the current tile in the same units as the domain constants; set once from the tile
     * indices on the first hasNext call, then shifted by one tile width or height per step.
     */
    private double m_Xmintile;
    private double m_Ymintile;
    
    private double m_tileWidth;
    private double m_tileHeight;
    
    private double m_Xmaxtile;
    private double m_Ymaxtile;
    
    /**
     * X bounds restored when a row ends and the column index wraps back to m_minTileX.
     */
    private double m_Xfirstmaxtile;
    private double m_Xfirstmintile;
    

    /**
     * Square domain from -2.0037508E07 to 2.0037508E07 on both axes; tile width and height are
     * this span divided by the tile counts.
     */
    private double m_domainMinX;
    private double m_domainMaxX;
    private double m_domainMinY;
    private double m_domainMaxY;

    /**
     * 1 until the first hasNext call has moved the tile bounds to the starting tile; then 0.
     */
    private int m_init;
    
    private XMLDocument m_definition;

    private DbThemeOfTINMapTiles m_theme;
    
    /**
     * Texture of the current tile, taken from m_textureMap or loaded from the tile URL.
     */
    private Texture2D m_tileTexture;
    
    /**
     * Single-element array built per TIN tile and handed to m_tinBlock through setMapTile.
     */
    protected TileMapBoundsinBlocks[] m_mapTile;
    
    /**
     * TIN extent read from the theme as minX, minY, maxX, maxY; compared with each tile extent in
     * isTintileIntersected.
     */
    protected double[] m_tinextent;
    
    private int m_maxPyramidLevel;
    
    protected static final String COLUMN_NAME_PCBLK_MIN_RES = "PCBLK_MIN_RES";
    
    /**
     * Per-instance cache from Tiles keys to Texture2D, so a tile already seen by this iterator
     * reuses its texture instead of converting the URL image again.
     */
    protected Hashtable m_textureMap = new Hashtable();
    
    protected Texture2D m_textureTile = null;
    
    protected boolean m_cont;
    
    /**
     * Static, so one map is shared by every iterator instance; hasNext adds the horizon coordinate
     * of each TIN tile it clips, keyed by level and tile indices, and passes the whole map to each
     * new TIN block.
     */
    protected static LinkedHashMap m_loclowTile = new LinkedHashMap();
    
    protected long m_currentInitialTileY;
    
    /**
     * Holds the last SQL text built by getTinExtent.
     */
    protected String m_query;

    private static final int MIN_LEVEL_OF_DETAIL = 0;
    /**
     * next stops creating detail generators at this level, so iteration never goes finer than
     * level 18.
     */
    private static final int MAX_LEVEL_OF_DETAIL = 18;

    
    /**
     * Sets only the theme, the definition, the maximum pyramid level and the pyramid level derived
     * from it; the tile-bound fields keep their Java defaults, because only the other constructor
     * initializes them.
     */
    public SdoIteratorFromTINMapTileServer(XMLDocument definition, DbThemeOfTINMapTiles theme)
    {
         super(theme);
         this.m_theme = theme;
         this.m_definition = definition;
         m_maxPyramidLevel = m_theme.getMaxPyramidLevel();
         m_pyramidLevel = getlevel(m_maxPyramidLevel);
    }
    
    /**
     * Builds the detail iterator used by MVDetailIteratorGenerator for one generalized tile; the
     * superclass receives the generalized tile and supplies the tile index range, m_lod and the
     * tile counts used below.
     */
    protected SdoIteratorFromTINMapTileServer( DbThemeOfTINMapTiles theme,
                                               int generalizedTileZoomLevel,
                                               long generalizedTileX,
                                               long generalizedTileY)
    {
        // Must run first, because m_numTilesX, m_numTilesY and m_lod used in the next lines come
        // from the superclass.
        super(theme, generalizedTileZoomLevel, generalizedTileX, generalizedTileY);

        m_theme = theme;
        
        m_domainMinX = -2.0037508E07;   
        m_domainMaxX = 2.0037508E07;
        m_domainMinY = -2.0037508E07;
        m_domainMaxY = 2.0037508E07;
        
        // With 4 tiles per axis, for example, each tile is 4.0075016E07 / 4 = 1.0018754E07 units
        // wide.
        m_tileWidth = (m_domainMaxX - m_domainMinX) / m_numTilesX;
        m_tileHeight = (m_domainMaxY  - m_domainMinY) / m_numTilesY;
        
        // Defers moving the bounds to the starting tile until the first hasNext call, which adds
        // m_currentTileX and m_currentTileY tile sizes to these origin values.
        m_init = 1;
        
        m_Xmintile = -2.0037508E07;
        m_Ymintile = -2.0037508E07;
        
        m_Xmaxtile = m_Xmintile + m_tileWidth;
        m_Ymaxtile = m_Ymintile + m_tileHeight;
        
        m_maxPyramidLevel = m_theme.getMaxPyramidLevel();
        
        m_numIdColumns = theme.getIdColumns().length;
        // Guarded because the theme may return null for texture id columns.
        m_numTextureIdColumns = (theme.getTextureIdColumns() == null) ? 0 : theme.getTextureIdColumns().length;

        m_posOfIdStart = 1;
        m_posOfGeometry = m_posOfIdStart + m_numIdColumns;

        // Needs m_maxPyramidLevel to be set first; getlevel also reads m_lod, so the superclass
        // constructor must already have set it.
        m_pyramidLevel = getlevel(m_maxPyramidLevel);
        
        // Read once here, so all tiles of this iterator are tested against the same TIN extent.
        m_tinextent = m_theme.gettinextentArray();
        
    }

    /**
     * Captures a theme and one tile (zoom level and indices) so that a finer iterator over that
     * tile can be created later, when the viewer asks for more detail.
     */
    public static class MVDetailIteratorGenerator implements SdoIteratorGenerator
    {
        private final DbThemeOfTINMapTiles m_mvTheme;
        private final int m_generalizedTileZoomLevel;
        private final long m_generalizedTileX;
        private final long m_generalizedTileY;


        protected MVDetailIteratorGenerator( DbThemeOfTINMapTiles theme,
                                             int generalizedTileZoomLevel,
                                             long generalizedTileX,
                                             long generalizedTileY)
        {
            m_mvTheme = theme;
            m_generalizedTileZoomLevel = generalizedTileZoomLevel;
            m_generalizedTileX = generalizedTileX;
            m_generalizedTileY = generalizedTileY;
        }

        /**
         * Builds a fresh iterator on each call, so callers get independent tile positions and
         * fields, apart from the static m_loclowTile map.
         */
        public SdoIterator getIterator()
        {
            return new SdoIteratorFromTINMapTileServer(m_mvTheme, m_generalizedTileZoomLevel, m_generalizedTileX, m_generalizedTileY);
        }
    }


    /**
     * Each call advances one tile along X, wrapping to the next row after m_maxTileX, and fills
     * m_geom, m_tinBlock, m_textureId, m_id and m_textureCoords for that tile; returns false once
     * the row index passes m_maxTileY.
     */
    public synchronized boolean hasNext()
    {
            
        // One-time move of the bounds from the domain origin to the starting tile, e.g. starting
        // at column 3 with width w gives Xmin = -2.0037508E07 + 3w.
        if(m_init ==1)
        {
            m_Xmintile+=m_currentTileX*m_tileWidth;
            m_Ymintile+=m_currentTileY*m_tileHeight;
                    
            m_Xmaxtile+=m_currentTileX*m_tileWidth;
            m_Ymaxtile+=m_currentTileY*m_tileHeight;
                
            // The saved row-start bounds are one tile to the right of the starting column, so
            // after a wrap they match m_minTileX only when the starting column is m_minTileX - 1.
            m_Xfirstmintile = m_Xmintile + m_tileWidth;
            m_Xfirstmaxtile = m_Xmaxtile + m_tileWidth;
            
            m_init = 0;

            double[] extenttile = new double[4];
            
            
            extenttile[0] = m_Xmintile;
            extenttile[1] = m_Ymintile;
            extenttile[2] = m_Xmaxtile;
            extenttile[3] = m_Ymaxtile;
        }
        // Clears the previous tile's result, so a branch that sets neither field yields a tuple
        // with null geometry and a null TIN block.
        m_geom = null;
        m_tinBlock=null;
        // Index and X bounds move together by exactly one tile; any change to one must be mirrored
        // in the other.
        m_currentTileX++;
        m_Xmaxtile=m_Xmaxtile+m_tileWidth;
        m_Xmintile=m_Xmintile+m_tileWidth;
        
        // End of row: resets the column and its bounds, then moves the Y index and Y bounds up by
        // one tile height.
        if(m_currentTileX>m_maxTileX)
        {
            m_currentTileX=m_minTileX;
            m_Xmaxtile=m_Xfirstmaxtile;
            m_Xmintile=m_Xfirstmintile;
            
            double[] extenttile = new double[4];
            
            extenttile[0] = m_Xmintile;
            extenttile[1] = m_Ymintile;
            extenttile[2] = m_Xmaxtile;
            extenttile[3] = m_Ymaxtile;

            m_currentTileY++; 
            m_Ymaxtile=m_Ymaxtile+m_tileHeight;
            m_Ymintile=m_Ymintile+m_tileHeight;  
        }
            
         // After a wrap the column is back at m_minTileX, so this effectively ends the iteration
         // when the row index passes m_maxTileY.
         if(m_currentTileX>m_maxTileX||m_currentTileY>m_maxTileY)
        {
            return false;
        }
        
        URL tilefileurl = null;
        
        try
        {
            // The theme builds the tile image URL from level and indices; a malformed URL is
            // rethrown unchecked, so hasNext fails rather than skipping the tile.
            tilefileurl = new URL(m_theme.getMapTileURL(m_lod, m_currentTileX, m_currentTileY));
        } 
        
        catch (MalformedURLException e)
            {
            e.printStackTrace();
                throw new RuntimeException(e);
            }
        
        // The texture id is the triple (level, x, y) as strings, e.g. level 5, tile (4, 35) gives
        // {"5", "4", "35"}; it also becomes the tuple id in all branches.
        m_textureId = new SdoId(new String[]{Long.toString(m_lod), Long.toString(m_currentTileX), Long.toString(m_currentTileY)});
        
        if(m_pyramidLevel>m_maxPyramidLevel)//this if statement assigns multiple texture coords to one tile when you can no longer 
        {                                  //subtile the level according to average tin triangle size
                                          
            double m_minmercatorX = -2.0037508E07;   
            double m_maxmercatorX = 2.0037508E07;
            double m_minmercatorY = -2.0037508E07;
            double m_maxmercatorY = 2.0037508E07;
           
            // Tile size is recomputed from the domain here, and the ordinates below are derived
            // from the tile indices rather than the running m_Xmintile/m_Ymintile bounds.
            double mercatortileWidth = (m_maxmercatorX - m_minmercatorX) / m_numTilesX;
            double mercatortileHeight = (m_maxmercatorY  - m_minmercatorY) / m_numTilesY;
             
            int numofelems = -1;
            int unitsplit = 1;
            // Cells per tile edge: 128 divided by the tile count, truncated, at least 1; 16 tiles
            // per axis gives 8, and more than 128 tiles gives 1.
            int divisionFactorX = Math.max(1, (int)(128/m_numTilesX));
            int divisionFactorY = Math.max(1, (int)(128/m_numTilesY));
            // Per cell there are 3 elem_info entries, 5 vertices of 3 ordinates (15 values) and 5
            // texture pairs (10 values); 8 x 8 cells need 192, 960 and 640 entries.
            int[] elem_info = new int[(divisionFactorX * divisionFactorY *3)];
            double[] ordinates = new double[(divisionFactorX * divisionFactorY) * 5 *3];
            
            // Size of one cell in X and Y; every cell of a tile has the same size.
            double divisionX = mercatortileWidth /divisionFactorX;
            double divisionY = mercatortileHeight/divisionFactorY;
            
            
            float[] texcoordtile = new float[(divisionFactorX * divisionFactorY) * 5 * 2];
            
            // one rectangle per grid cell of the tile
            for(int k = 0;k<divisionFactorX;k++)
            {
                for(int j = 0;j<divisionFactorY;j++)
                {
                    // Runs from 0, so cell (k, j) gets index k * divisionFactorY + j and its
                    // values start at index * 15 in ordinates and index * 10 in texcoordtile.
                    numofelems++;
                    
                    // SDO_ELEM_INFO triple per cell: 1-based start offset into the ordinates, 1003
                    // for an exterior polygon ring, 1 for straight edges; cell 2 starts at offset
                    // 31.
                    elem_info[numofelems*3 + 0] = numofelems*5 *3 + 1;
                    elem_info[numofelems*3 + 1] = 1003;
                    elem_info[numofelems*3 + 2] = 1;
                    
                    // Corners in order (x0,y0), (x0,y1), (x1,y1), (x1,y0), then (x0,y0) again to
                    // close the ring, all at z = 0.
                    ordinates[numofelems*5 *3 + 0] = m_minmercatorX + m_currentTileX*mercatortileWidth + (double)(0+ k*unitsplit)*divisionX;
                    ordinates[numofelems*5 *3 + 1] = m_minmercatorY + m_currentTileY*mercatortileHeight + (double)(0 + j*unitsplit)*divisionY;
                    ordinates[numofelems*5 *3 + 2] = 0.0;

                    ordinates[numofelems*5 *3 + 3] = m_minmercatorX + m_currentTileX*mercatortileWidth + (double)(0  + k*unitsplit)*divisionX;
                    ordinates[numofelems*5 *3 + 4] = m_minmercatorY + m_currentTileY*mercatortileHeight + (double)(1 + j*unitsplit)*divisionY;
                    ordinates[numofelems*5 *3 + 5] = 0.0;

                    ordinates[numofelems*5 *3 + 6] = m_minmercatorX + m_currentTileX*mercatortileWidth + (double)(1 + k*unitsplit)*divisionX;
                    ordinates[numofelems*5 *3 + 7] = m_minmercatorY + m_currentTileY*mercatortileHeight + (double)(1 + j*unitsplit)*divisionY;
                    ordinates[numofelems*5 *3 + 8] = 0.0;
                    
                    ordinates[numofelems*5 *3 + 9] = m_minmercatorX + m_currentTileX*mercatortileWidth + (double)(1 + k*unitsplit)*divisionX;
                    ordinates[numofelems*5 *3 + 10] = m_minmercatorY + m_currentTileY*mercatortileHeight + (double)(0 + j*unitsplit)*divisionY;
                    ordinates[numofelems*5 *3 + 11] = 0.0;

                    ordinates[numofelems*5 *3 + 12] = m_minmercatorX + m_currentTileX*mercatortileWidth + (double)(0 + k*unitsplit)*divisionX;
                    ordinates[numofelems*5 *3 + 13] = m_minmercatorY + m_currentTileY*mercatortileHeight + (double)(0 + j*unitsplit)*divisionY;
                    ordinates[numofelems*5 *3 + 14] = 0.0;

                    // s and t texture coordinates of the five ring vertices
                    texcoordtile[numofelems*5 *2 + 0] = (float)(0+k*unitsplit)/(float)(divisionFactorX);
                    texcoordtile[numofelems*5 *2 + 1] = (float)(0+j*unitsplit)/(float)(divisionFactorY);

                    // s and t run from 0 to 1 across the whole tile, so a single tile image covers
                    // all cells; with 8 cells, column k = 2 spans s = 0.25 to 0.375.
                    texcoordtile[numofelems*5 *2 + 2] = (float)(0+k*unitsplit)/(float)(divisionFactorX);
                    texcoordtile[numofelems*5 *2 + 3] = (float)(1+j*unitsplit)/(float)(divisionFactorY);

                    texcoordtile[numofelems*5 *2 + 4] = (float)(1+k*unitsplit)/(float)(divisionFactorX);
                    texcoordtile[numofelems*5 *2 + 5] = (float)(1+j*unitsplit)/(float)(divisionFactorY);

                    texcoordtile[numofelems*5 *2 + 6] = (float)(1+k*unitsplit)/(float)(divisionFactorX);
                    texcoordtile[numofelems*5 *2 + 7] = (float)(0+j*unitsplit)/(float)(divisionFactorY);

                    texcoordtile[numofelems*5 *2 + 8] = (float)(0+k*unitsplit)/(float)(divisionFactorX);
                    texcoordtile[numofelems*5 *2 + 9] = (float)(0+j*unitsplit)/(float)(divisionFactorY);

                }
            }
            
            // Registers the tile image under m_textureId; this branch does not fill m_textureMap.
            SharedDbTextures.loadTextureAsync(m_theme, m_textureId, tilefileurl);//loaded into texture2d
     
            m_id=m_textureId;
            
            // A 3007 geometry holding one ring per cell, built in SRID 54004 so the transform on
            // the next line can convert it.
            m_geom = new JGeometry(3007, 54004, elem_info, ordinates);
            // After the transform the SRID is set to 4327, the value findTinExtentInTiles uses for
            // such coordinates.
            m_geom.tfm_PopularMercator_to_8307(true);
            m_geom.setSRID(4327);
            m_textureCoords = texcoordtile;
            
        if(m_lod==5 && m_currentTileX == 4 && m_currentTileY==35)
        {
            System.out.println("lod,x,y: AGAIN!!!" + m_lod + " ,"+ m_currentTileX + " ,"+ m_currentTileY);
        }
 
            // m_tinBlock stays null here, so the tuple carries only this grid geometry and its
            // texture coordinates.
            return true;
        }
       
        else if(m_pyramidLevel<=m_maxPyramidLevel&&m_pyramidLevel>=1) //geometry must be loaded: if the tin intersects the tile,
        {                   //the geometry is created by clipping the tin to the tile box, otherwise
                            //the tile gets a textured flat grid.
            
            double[] extenttile = null;
            
            // Uses the running tile bounds, so it is correct only while those bounds stay in step
            // with the tile indices.
            extenttile = new double[4];
            extenttile[0] = m_Xmintile;
            extenttile[1] = m_Ymintile;
            extenttile[2] = m_Xmaxtile;
            extenttile[3] = m_Ymaxtile;
            
            // Key for m_textureMap; the indices are cast to int.
            SdoIteratorFromTINMapTileServer.Tiles key = new SdoIteratorFromTINMapTileServer.Tiles(m_lod, (int)m_currentTileX, (int)m_currentTileY);
                        
           if(isTintileIntersected(m_tinextent,extenttile))//determine if tin file intersects the given bb
           {
            System.out.println("lod,x,y:" + m_lod + " ,"+ m_currentTileX + " ,"+ m_currentTileY);
            double[] extentmaptile = new double[4];
            // The clip query receives the tile corners transformed from SRID 54004 to the
            // geographic form, not the tile bounds themselves.
            extentmaptile = extentMaptile(extenttile);

                OracleStatement oStmt = null;
                
                try {
                    // Scroll-insensitive so the clip result can be rewound after counting;
                    // queryClipTin uses this statement only for its connection.
                    oStmt = (OracleStatement) Vis3DSchema.getSchema().getConnection().createStatement
                        (OracleResultSet.TYPE_SCROLL_INSENSITIVE , OracleResultSet.CONCUR_READ_ONLY);
                } catch (SQLException e) {}
                
                // queryClipTin prepares and runs its own statement; the statement created above is
                // closed after the rows are read.
                m_ors = queryClipTin(oStmt,extentmaptile);
                int i = 0;
                int numRows = 0;
                
                try {
                // First pass only counts rows, to size the BLOB arrays.
                while (m_ors.next())
                {
                   numRows++;
                }
                } 
                catch(SQLException e)
                {
                    
                }
                // One triangle BLOB and one point BLOB per clipped row, kept in the same index so
                // pairs line up.
                OracleBlob triangleBlobs[] = new OracleBlob[numRows];
                OracleBlob pointBlobs[] = new OracleBlob[numRows];
                
                
                try {
                // Rewinds the result set for the second pass; this needs the scrollable type
                // requested in queryClipTin.
                m_ors.beforeFirst();
                while (m_ors.next())
                {
                   // Column 1 holds triangles and column 2 holds points, matching the select list
                   // in queryClipTin.
                   pointBlobs[i] = JDBCUtil.safeCastBLOB(m_ors, 2);
                   triangleBlobs[i] = JDBCUtil.safeCastBLOB(m_ors, 1);
                   
                   i++;
                   
                }
                } 
                catch(Exception e)
                {
                    throw new RuntimeException(e);
                }
                
                try {
                    // Closing the result set also closes the prepared statement, since
                    // queryClipTin called closeOnCompletion on it.
                    m_ors.close();
                    oStmt.close();
               } 
               catch (SQLException e) { }
                
               int dimensionality = 3;
               // Built from all clipped rows of this tile, dimensionality 3, together with the
               // tile level, indices and bounds.
               m_setOfClippedTinBlocks = new TINBlock(triangleBlobs, pointBlobs, dimensionality, m_lod, m_currentTileX, m_currentTileY, m_Xmintile, m_Ymintile, m_Xmaxtile, m_Ymaxtile);
            
                Hashtable exteriorEdges;
                double XminTile4326, YminTile4326, XmaxTile4326, YmaxTile4326;
                int horizonedgescount, leftedgescount, rightedgescount;

                            extenttile = new double[4];
                            extenttile[0] = m_Xmintile;
                            extenttile[1] = m_Ymintile;
                            extenttile[2] = m_Xmaxtile;
                            extenttile[3] = m_Ymaxtile;

                        // Tile position and level must be set before the 4326 bounds, edge counts
                        // and horizon values are read below.
                        m_setOfClippedTinBlocks.setTileX(m_currentTileX);
                        m_setOfClippedTinBlocks.setTileY(m_currentTileY);
                        m_setOfClippedTinBlocks.setlevel(m_lod);

                        XminTile4326 = m_setOfClippedTinBlocks.getXminTile4326();
                        YminTile4326 = m_setOfClippedTinBlocks.getYminTile4326();
                        XmaxTile4326 = m_setOfClippedTinBlocks.getXmaxTile4326();
                        YmaxTile4326 = m_setOfClippedTinBlocks.getYmaxTile4326();

                        horizonedgescount = m_setOfClippedTinBlocks.gethorizonedgescount();
                        leftedgescount = m_setOfClippedTinBlocks.getleftedgescount();
                        rightedgescount = m_setOfClippedTinBlocks.getrightedgescount();
                         
                        // A second key equal to key; hashCode and equals compare only level and
                        // indices.
                        Tiles tilescalled = new Tiles(m_lod,(int)m_currentTileX,(int)m_currentTileY);
                        double horizoncoords = m_setOfClippedTinBlocks.gethorizoncoords();
                        // Adds to the map shared by all instances; a tile seen again replaces its
                        // earlier value.
                        m_loclowTile.put(tilescalled,horizoncoords);
                        
                        exteriorEdges = m_setOfClippedTinBlocks.getExteriorEdges();//set of unique exterior edges.

                        // Second block made from the clipped set, the tile extent and the exterior
                        // edges; the values read above are copied onto it because the tuple
                        // carries this block.
                        m_tinBlock = new TINBlock(m_setOfClippedTinBlocks, extenttile, exteriorEdges);

                        m_tinBlock.setTileX(m_currentTileX);
                        m_tinBlock.setTileY(m_currentTileY);
                        m_tinBlock.setlevel(m_lod);

                        m_tinBlock.sethorizoncoords(horizoncoords);
                        m_tinBlock.sethorizonedgescount(horizonedgescount);
                        m_tinBlock.setleftedgescount(leftedgescount);
                        m_tinBlock.setrightedgescount(rightedgescount);
                        
                        m_tinBlock.setXminTile4326(XminTile4326);
                        m_tinBlock.setYminTile4326(YminTile4326);
                        m_tinBlock.setXmaxTile4326(XmaxTile4326);
                        m_tinBlock.setYmaxTile4326(YmaxTile4326);
                        
                        // Hands over the whole shared map, not a copy, so later tiles show up in
                        // it too.
                        m_tinBlock.setTilesCalled(m_loclowTile);
                                
                        // The TIN block carries the shape for this tile, so no JGeometry is
                        // produced.
                        m_geom = null;
                        // On a cache miss the image is converted right away for the map tile and
                        // also registered for asynchronous loading under m_textureId.
                        m_tileTexture = (Texture2D)m_textureMap.get(key);
                        if(m_tileTexture == null)
                        {
                            m_tileTexture = SharedDbTextures.urlTextureToTexture2D(tilefileurl);
                            
                            SharedDbTextures.loadTextureAsync(m_theme, m_textureId, tilefileurl);//loaded into texture2d

                            m_textureMap.put(key, m_tileTexture);
                        }
                        m_id=m_textureId;
                        // No texture coordinates are sent in this branch.
                        m_textureCoords = null;

                        m_mapTile = new TileMapBoundsinBlocks[1];
                        
                        // Built from the block's Mercator coordinates, the tile extent and size,
                        // and the tile texture.
                        m_mapTile[0] = new TileMapBoundsinBlocks(m_tinBlock.getmcoordsMercator(), extenttile, m_tileWidth, m_tileHeight,m_tileTexture, m_theme);

                        m_tinBlock.setTexture(m_tileTexture);
                        
                        m_tinBlock.setMapTile(m_mapTile);
                        
                        // The tuple for this tile carries m_tinBlock, whose map tile and texture
                        // were set just above.
                        return true;
            }
           
            else//there is no tin to intersect with the requested tile
            {
     
            //reuse the texture already loaded for this tile, if any
            
                if(m_lod==5 && m_currentTileX == 4 && m_currentTileY==35)
                {
                    System.out.println("lod,x,y AGAIN!!:" + m_lod + " ,"+ m_currentTileX + " ,"+ m_currentTileY);
                }

            // Same caching as the TIN branch: convert and register only on the first visit of this
            // key by this instance.
            m_tileTexture = (Texture2D)m_textureMap.get(key);
                if(m_tileTexture == null)
                {
                    m_tileTexture = SharedDbTextures.urlTextureToTexture2D(tilefileurl);
                            
                    SharedDbTextures.loadTextureAsync(m_theme, m_textureId, tilefileurl);//loaded into texture2d

                    m_textureMap.put(key, m_tileTexture);
                }
                            
                m_id=m_textureId;
                
                // Keeps the tuple from carrying a TIN block for a tile the TIN does not touch.
                m_tinBlock = null;


                double m_minmercatorX = -2.0037508E07;   
                double m_maxmercatorX = 2.0037508E07;
                double m_minmercatorY = -2.0037508E07;
                double m_maxmercatorY = 2.0037508E07;
                
                
                // Same flat grid as the branch for levels above the maximum: a cell count per edge
                // of 128 over the tile count, five-vertex rings and texture coordinates running 0
                // to 1.
                double mercatortileWidth = (m_maxmercatorX - m_minmercatorX) / m_numTilesX;
                double mercatortileHeight = (m_maxmercatorY  - m_minmercatorY) / m_numTilesY;
                
                int numofelems = -1;
                int unitsplit = 1;
                int divisionFactorX = Math.max(1, (int)(128/m_numTilesX));
                int divisionFactorY = Math.max(1, (int)(128/m_numTilesY));
                int[] elem_info = new int[(divisionFactorX * divisionFactorY *3)];
                double[] ordinates = new double[(divisionFactorX * divisionFactorY) * 5 *3];

                double divisionX = mercatortileWidth /divisionFactorX;
                double divisionY = mercatortileHeight/divisionFactorY;
             
                
                float[] texcoordtile = new float[(divisionFactorX * divisionFactorY) * 5 * 2];
                
                // one rectangle per grid cell of the tile
                for(int k = 0;k<divisionFactorX;k++)
                {
                for(int b = 0;b<divisionFactorY;b++)
                  { 
                    numofelems++;

                    elem_info[numofelems*3 + 0] = numofelems*5 *3 + 1;
                    elem_info[numofelems*3 + 1] = 1003;
                    elem_info[numofelems*3 + 2] = 1;
                    
                    ordinates[numofelems*5 *3 + 0] = m_minmercatorX + m_currentTileX*mercatortileWidth + (double)(0+ k*unitsplit)*divisionX;
                    ordinates[numofelems*5 *3 + 1] = m_minmercatorY + m_currentTileY*mercatortileHeight + (double)(0 + b*unitsplit)*divisionY;
                    ordinates[numofelems*5 *3 + 2] = 0.0;

                    ordinates[numofelems*5 *3 + 3] = m_minmercatorX + m_currentTileX*mercatortileWidth + (double)(0  + k*unitsplit)*divisionX;
                    ordinates[numofelems*5 *3 + 4] = m_minmercatorY + m_currentTileY*mercatortileHeight + (double)(1 + b*unitsplit)*divisionY;
                    ordinates[numofelems*5 *3 + 5] = 0.0;

                    ordinates[numofelems*5 *3 + 6] = m_minmercatorX + m_currentTileX*mercatortileWidth + (double)(1 + k*unitsplit)*divisionX;
                    ordinates[numofelems*5 *3 + 7] = m_minmercatorY + m_currentTileY*mercatortileHeight + (double)(1 + b*unitsplit)*divisionY;
                    ordinates[numofelems*5 *3 + 8] = 0.0;
                    
                    ordinates[numofelems*5 *3 + 9] = m_minmercatorX + m_currentTileX*mercatortileWidth + (double)(1 + k*unitsplit)*divisionX;
                    ordinates[numofelems*5 *3 + 10] = m_minmercatorY + m_currentTileY*mercatortileHeight + (double)(0 + b*unitsplit)*divisionY;
                    ordinates[numofelems*5 *3 + 11] = 0.0;

                    ordinates[numofelems*5 *3 + 12] = m_minmercatorX + m_currentTileX*mercatortileWidth + (double)(0 + k*unitsplit)*divisionX;
                    ordinates[numofelems*5 *3 + 13] = m_minmercatorY + m_currentTileY*mercatortileHeight + (double)(0 + b*unitsplit)*divisionY;
                    ordinates[numofelems*5 *3 + 14] = 0.0;

                    // s and t texture coordinates of the five ring vertices
                    texcoordtile[numofelems*5 *2 + 0] = (float)(0+k*unitsplit)/(float)(divisionFactorX);
                    texcoordtile[numofelems*5 *2 + 1] = (float)(0+b*unitsplit)/(float)(divisionFactorY);

                    texcoordtile[numofelems*5 *2 + 2] = (float)(0+k*unitsplit)/(float)(divisionFactorX);
                    texcoordtile[numofelems*5 *2 + 3] = (float)(1+b*unitsplit)/(float)(divisionFactorY);

                    texcoordtile[numofelems*5 *2 + 4] = (float)(1+k*unitsplit)/(float)(divisionFactorX);
                    texcoordtile[numofelems*5 *2 + 5] = (float)(1+b*unitsplit)/(float)(divisionFactorY);

                    texcoordtile[numofelems*5 *2 + 6] = (float)(1+k*unitsplit)/(float)(divisionFactorX);
                    texcoordtile[numofelems*5 *2 + 7] = (float)(0+b*unitsplit)/(float)(divisionFactorY);

                    texcoordtile[numofelems*5 *2 + 8] = (float)(0+k*unitsplit)/(float)(divisionFactorX);
                    texcoordtile[numofelems*5 *2 + 9] = (float)(0+b*unitsplit)/(float)(divisionFactorY);

                  }
                }
                
                // Built in SRID 54004, transformed, then set to SRID 4327, as in the other grid
                // branch.
                m_geom = new JGeometry(3007, 54004, elem_info, ordinates);

                m_geom.tfm_PopularMercator_to_8307(true);
                m_geom.setSRID(4327);
                m_textureCoords = texcoordtile;
                
                return true;
            }
    }
       
    // Reached only when m_pyramidLevel is below 1; getlevel returns 0 only when reading the
    // activation distance throws XSLException, so the tuple then has null geometry and a null TIN
    // block.
    return true;

  }
    /**
     * Assumes a preceding hasNext returned true; it only packages the fields that hasNext filled
     * for the current tile.
     */
    public Object next()
    {

            // Below level 18 each tuple gets a generator for the finer iterator of the same tile
            // at the same level and indices; at level 18 the generator is null.
            return new Sdo3dTuple(m_theme, m_id, m_data, m_geom, null, m_tinBlock, null, null, m_textureId, m_textureCoords,  m_lod==MAX_LEVEL_OF_DETAIL ? null :new MVDetailIteratorGenerator(m_theme,m_lod,m_currentTileX,m_currentTileY), m_lod);
        
    }
        
    /**
     * Maps the current level to a pyramid level of the TIN: round(log2(generalization distance /
     * activation distance)) - m_lod - 4 + pyramidmaxlevel, with 1 as the lowest result.
     */
    public int getlevel(int pyramidmaxlevel)
    {
        try{
                             
            // Example: activation distance 30000 gives 30000000 / 30000 = 1000, log2 about 9.97,
            // rounded 10; with m_lod 8 and max level 6 the result is 10 - 8 - 4 + 6 = 4. A
            // non-integer attribute throws NumberFormatException, which is not caught here.
            int level = (int)(Math.round(Math.log(determineThemeGeneralizationDistance()/Integer.parseInt(((XMLNode)m_theme.m_definition.getDocumentElement()).selectSingleNode("/vis3d:theme3d/vis3d:lod/vis3d:generalization/@activationDistance", Vis3dXPaths.Vis3dResolver.RESOLVER).getNodeValue()))/Math.log(2))-m_lod-4+pyramidmaxlevel);
            // Clamp, so a coarse tile never asks for pyramid level 0 or below.
            if(level<1)
                level = 1;    
            return level;
        }           
         catch(XSLException e){}
        return 0;
    }

    /**
     * Fixed at 30000000.0 here; subclasses may override it to change every level computed by
     * getlevel.
     */
    protected double determineThemeGeneralizationDistance()
                throws XSLException
            {
                return 30000000.0;
            }

        
    
    /**
     * Returns the union bounding box of all TIN blocks at pyramid level m_pyramidLevel, converted
     * by findTinExtentInTiles into Mercator-style coordinates.
     */
    public double[] getTinExtent()
    {    
        
        String query = null;
        try
        {
            // Selects each block's extent ordinates where PCBLK_MIN_RES equals the pyramid level;
            // table and column names are quoted through the connection.
            query = "select T.blk_extent.sdo_ordinates from " + 
                                                                    Util.enquoteTableName(Vis3DSchema.getSchema().getConnection(), m_theme.getTINBlockTable()) + 
                                                                    " T where T." + Util.enquoteNameSQLName( Vis3DSchema.getSchema().getConnection(), COLUMN_NAME_PCBLK_MIN_RES) + "=" + m_pyramidLevel;
                                                                    
        }
        catch(SQLException e){}
        
        m_query = query;
        
        // Stays all zeros when no rows match, and zeros are then converted as a point pair.
        double[] tinextent = new double[4];
        
        BigDecimal[] blockExtent;
        
        int i = 0;
                
        OracleStatement ostmt = null;
        
        OracleResultSet ors;
        
        try{
            ostmt = (OracleStatement) (Vis3DSchema.getSchema().getConnection()).createStatement();

            ors = (OracleResultSet)ostmt.executeQuery(query);
            
            while(ors.next())
            {
                // Each extent is read as minX, minY, maxX, maxY at indexes 0 to 3.
                blockExtent = (BigDecimal[])(ors.getArray(1).getArray());
                
                // The first row seeds the box; each later row only widens it, e.g. (10,20,11,21)
                // then (9,20.5,10.5,22) gives (9,20,11,22).
                if(i==0)
                {
                  tinextent[2] = blockExtent[2].doubleValue();
                  tinextent[3] = blockExtent[3].doubleValue();
        
                  tinextent[0] = blockExtent[0].doubleValue();
                  tinextent[1] = blockExtent[1].doubleValue(); 
                }
                
                if(blockExtent[2].doubleValue()>tinextent[2]){
                     tinextent[2] = blockExtent[2].doubleValue();
                  
                    }
                if(blockExtent[3].doubleValue()>tinextent[3]){
                  tinextent[3] = blockExtent[3].doubleValue();
                    }
                
                if(blockExtent[0].doubleValue()<tinextent[0]){
                  tinextent[0] = blockExtent[0].doubleValue();
                 
                    }
                if(blockExtent[1].doubleValue()<tinextent[1]){
                  tinextent[1] = blockExtent[1].doubleValue();
                
                    }
                
                i++;
                                
            }
            
            // Conversion happens only after all rows are read; if an SQLException is thrown
            // earlier, the unconverted box (or zeros) is returned.
            tinextent = findTinExtentInTiles(tinextent);
            
            ors.close();
            
            ostmt.close();
        }
        catch(SQLException e)
        {
            
            System.out.println("Connection issue " + e);
        } 
       
        return tinextent;
       
    }
    
          
    /**
     * Both arrays are minX, minY, maxX, maxY; the result is true when any corner of one box lies
     * inside the other box, borders included.
     */
    public boolean isTintileIntersected(double[] arraytin, double[] arraytile)
    {
        boolean intersection = false;
        // First group tests the four corners of the TIN box against the tile, e.g. TIN (0,0,10,10)
        // and tile (5,5,15,15) match on corner (10,10).
        if(arraytin[0]>=arraytile[0] && arraytin[1]>=arraytile[1] && arraytin[0]<=arraytile[2] && arraytin[1]<=arraytile[3]){
  
            intersection = true;

        }
        else if(arraytin[0]>=arraytile[0] && arraytin[3]>=arraytile[1] && arraytin[0]<=arraytile[2] && arraytin[3]<=arraytile[3]){
  
        intersection = true;

        }
        else if(arraytin[2]>=arraytile[0] && arraytin[1]>=arraytile[1] && arraytin[2]<=arraytile[2] && arraytin[1]<=arraytile[3]){
  
        intersection = true;
           
        }
        else if(arraytin[2]>=arraytile[0] && arraytin[3]>=arraytile[1] && arraytin[2]<=arraytile[2] && arraytin[3]<=arraytile[3]){
      
        intersection = true;

        }
        // Second group tests the tile's corners against the TIN box, so a tile fully inside the
        // TIN still counts; a cross-shaped overlap where neither box holds a corner of the other
        // gives false.
        if(arraytile[0]>=arraytin[0] && arraytile[1]>=arraytin[1] && arraytile[0]<=arraytin[2] && arraytile[1]<=arraytin[3]){
  
        intersection = true;

        }
        else if(arraytile[0]>=arraytin[0] && arraytile[3]>=arraytin[1] && arraytile[0]<=arraytin[2] && arraytile[3]<=arraytin[3]){

        intersection = true;

        }
        else if(arraytile[2]>=arraytin[0] && arraytile[1]>=arraytin[1] && arraytile[2]<=arraytin[2] && arraytile[1]<=arraytin[3]){
  
        intersection = true;

        }
        else if(arraytile[2]>=arraytin[0] && arraytile[3]>=arraytin[1] && arraytile[2]<=arraytin[2] && arraytile[3]<=arraytin[3]){
      
        intersection = true;
    
        }
        
        return intersection;
       
    }
    
    /**
     * Clips the theme's TIN to a rectangle in the given geographic extent at level m_pyramidLevel
     * and returns rows of (triangles, points) BLOBs; oStmt must be non-null because its connection
     * is used for quoting names.
     */
    public OracleResultSet queryClipTin(OracleStatement oStmt, double[] extenttile)
    {
        String themeTable;
        String tinColumn;
        try
        {
            // The table and the TIN column come from the theme definition; any lookup failure is
            // rethrown unchecked.
            themeTable = ((XMLNode)m_theme.m_definition.getDocumentElement()).selectSingleNode("/vis3d:theme3d/vis3d:typeSpecificMD/vis3d:SDO/@themeTable", Vis3dXPaths.Vis3dResolver.RESOLVER).getNodeValue();
            tinColumn = ((XMLNode)m_theme.m_definition.getDocumentElement()).selectSingleNode("/vis3d:theme3d/vis3d:typeSpecificMD/vis3d:SDO/@geometryColumn", Vis3dXPaths.Vis3dResolver.RESOLVER).getNodeValue();   
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
        

        String query;
        try
        {
            // The TIN is picked by a scalar subquery, which must return one row; the clip window
            // is an optimized rectangle (elem info 1, 1003, 3) given by its lower-left and
            // upper-right corners in parameters 1 to 4.
            query = "select f.triangles, f.points from table(sdo_tin_pkg.clip_tin((select a." + Util.enquoteNameSQLName(oStmt.getConnection(),  tinColumn) + " from " + Util.enquoteTableName(oStmt.getConnection(),  themeTable) + " a), mdsys.sdo_geometry(2003, 4326, null, mdsys.sdo_elem_info_array(1, 1003, 3), mdsys.sdo_ordinate_array(?, ?, ?, ?)), ?, ?)) f";
        }
        catch(SQLException e)
        {
            throw new RuntimeException(e);
        }
        
        OraclePreparedStatement ops;
        OracleResultSet ors = null;
        
        System.out.println("********************************************************************************");
        System.out.println("Query: " + query);
        System.out.println("********************************************************************************");
        try{
            

            // Scroll-insensitive so that hasNext can count the rows and then call beforeFirst.
            ops = (OraclePreparedStatement)(Vis3DSchema.getSchema().getConnection()).prepareStatement(query, OracleResultSet.TYPE_SCROLL_INSENSITIVE, OracleResultSet.CONCUR_READ_ONLY);
            
            ops.setDouble(1, extenttile[0]);
            ops.setDouble(2, extenttile[1]);
            ops.setDouble(3, extenttile[2]);
            ops.setDouble(4, extenttile[3]);
            // Parameters 5 and 6 both receive the pyramid level, bound as doubles.
            ops.setDouble(5, m_pyramidLevel);
            ops.setDouble(6, m_pyramidLevel);
            
            ors  = (OracleResultSet)ops.executeQuery();
            
            // The prepared statement closes itself when its result set is closed, so callers only
            // need to close the result set.
            ops.closeOnCompletion();
            
            }
                catch(SQLException e)
            {
                
                System.out.println("Connection issue " + e);
            }
        
        // Returns null if preparing or running the query throws SQLException.
        return ors;
    
    }
    
    
    /**
     * Converts an extent of minX, minY, maxX, maxY from SRID 54004 to geographic coordinates by
     * transforming its two corners as points.
     */
    public double[] extentMaptile(double[] tileExtent)
    {
      JGeometry mypoint[] = new JGeometry[2];
      double[] lowerCorner = new double[2];
      double[] upperCorner = new double[2];
      double[] extenttileGCS = new double[4];

      int j = 0;
      
      // i takes 0 and 2 and j takes 0 and 1, so point 0 is (minX, minY) and point 1 is (maxX,
      // maxY).
      for (int i=0; i<=2; i+=2, j++)
      {
       mypoint[j] = new JGeometry(                    
                         tileExtent[i], tileExtent[i+1], 54004);
       mypoint[j].tfm_PopularMercator_to_8307(true);
       mypoint[j].setSRID(4327);
      }                                                 

       /* Now find the data from these. */
      lowerCorner = mypoint[0].getPoint();
      upperCorner = mypoint[1].getPoint();
      extenttileGCS[0] = lowerCorner[0];
      extenttileGCS[1] = lowerCorner[1]; 
      extenttileGCS[2] = upperCorner[0]; 
      extenttileGCS[3] = upperCorner[1]; 
      
      return extenttileGCS;
    }
    /**
     * Converts a geographic extent to Mercator-style coordinates, the reverse of extentMaptile,
     * one corner at a time.
     */
    public double[] findTinExtentInTiles(double[] tinExtent)
    {
      JGeometry mypoint[] = new JGeometry[2];
      double[] lowerCorner = new double[2];
      double[] upperCorner = new double[2];
      double[] extenttile = new double[4];
      int j = 0;

      /* Create point geometries for the two corners and
         transform them to mercator. */
      for (int i=0; i<=2; i+=2, j++)
      {
       mypoint[j] = new JGeometry(
                         tinExtent[i], tinExtent[i+1],                     
                       4327);
       // The SRID is switched from 4327 to 8307 before the transform, which converts from 8307.
       mypoint[j].setSRID(8307);
       mypoint[j].tfm_8307_to_PopularMercator(true);      

      }

      /* Now find the data from these. */
      lowerCorner = mypoint[0].getPoint();
      upperCorner= mypoint[1].getPoint();
      extenttile[0] = lowerCorner[0];
      extenttile[1] = lowerCorner[1];
      extenttile[2] = upperCorner[0];
      extenttile[3] = upperCorner[1];

      return extenttile;
    }

 
 /**
  * Inner class used as a hash key for textures and horizon values; identity is only the level and
  * the two tile indices, not the enclosing iterator.
  */
 public class Tiles {
          int ps_l;                                   //stores the pyramid level
          int ps_x;                                   //the x location of the tile
          int ps_y;                                   //the y location of the tile
          
          /**
           * The caller casts long tile indices to int before building a key.
           */
          Tiles(int   l, int   x, int   y) //Constructor
          {
            this.ps_l = l;
            this.ps_x = x;
            this.ps_y = y;
          }
          /**
           * Hashes the decimal digits run together, so (1, 12, 3) and (11, 2, 3) both hash "1123";
           * equals still tells them apart, so maps stay correct.
           */
          public int hashCode()
          {
            return (""+ps_l+ps_x+ps_y).hashCode();
          }

          /**
           * Any Tiles instance with equal level, x and y is equal, no matter which iterator
           * created it.
           */
          public boolean equals(Object o)
          {
            if(o == null || !(o instanceof Tiles))
              return false;
            return ps_l == ((Tiles)o).ps_l && ps_x == ((Tiles)o).ps_x && ps_y == ((Tiles)o).ps_y;
          }

          public int getL()    { return ps_l; }
          public int getX()    { return ps_x; }
          public int getY()    { return ps_y; }
         
          
        }

}
