/*
 * Builds a triangulated terrain surface for one block of an elevation raster whose heights are
 * read from a database BLOB as big-endian floats. The first constructor works from a GeoRaster
 * table named in the theme's XML definition. It queries the raster's spatial extent and dimension
 * sizes, places each height on a regular x/y grid and splits every grid cell into two triangles.
 * It then drops triangles whose heights all truncate to zero and, when the style defines no
 * texture URL, fills per-vertex texture coordinates. The second constructor triangulates a map
 * tile from given bounds, then collects the mesh's boundary edges, clips them to the tile
 * rectangle and records a horizon y value. Both constructors leave x, y, z triples in m_coords and
 * a six-value box in m_mbr for the getters; the setters mostly store tile, texture and level
 * state.
 */
package oracle.spatial.sdovis3d;

import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;

import javax.media.j3d.Texture2D;
import javax.media.j3d.TextureUnitState;

import oracle.jdbc.LargeObjectAccessMode;
import oracle.jdbc.OracleBlob;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.db.DbTheme;
import oracle.spatial.sdovis3d.db.DbThemeOfDEMMapTiles;
import oracle.spatial.sdovis3d.db.Vis3DSchema;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XSLException;

public class DEMBlock  {
	
    /**
     * Table and GeoRaster column names; the first constructor splices them into its SQL text, and
     * the second takes them from the theme's getters.
     */
    protected final String m_baseTableName;
    protected final String m_baseTableDEMColumnName;

    /**
     * Triangle vertices as consecutive x, y, z triples, nine values per triangle; getNumPoints
     * divides the length by m_dims.
     */
    protected final double[] m_coords;

    protected boolean m_flagfirstblock = false;
    /**
     * Texture coordinates, three floats (s, t, 0) per vertex and eighteen per grid cell; only the
     * first constructor sets them, and only when the style defines no texture URL, so otherwise
     * this stays null.
     */
    protected float[] m_textureCoords ;
    
    private int m_objId;
    private int m_blkId;
    private int m_dims;
    private int m_inclevel;
    private int m_maxpyramidLevel;
    protected TextureLoaderForDEMsAndTINs m_textureLoader;
    protected TileMapBoundsinBlocks[] m_mapTile = null;
    protected float[] m_texOrds1;
    protected float[] m_texOrds2;
    protected float[] m_texOrds3;
    protected float[] m_texOrds4;
    private boolean m_isinTile;
    protected Texture2D m_texture2D;
    protected Texture2D[] m_textureinTile;
    protected TextureUnitState[] m_textureUnitState;
    protected boolean m_showTexturesURL;
    protected boolean m_showTextureshardcoded;
    protected double m_dimx;
    protected double m_dimy;
    protected int m_templevel;
    protected final DbTheme m_demTheme;
    protected int m_level;
    protected int m_rowblocknumber ;
    protected int m_columnblocknumber;
    /**
     * Bounding box laid out as {xmin, ymin, zmin, xmax, ymax, zmax}.
     */
    private final double[] m_mbr;
    /**
     * Block extent in raster cell indexes; the loops read it as {first row, first column, last
     * row, last column}, all inclusive.
     */
    protected int[] m_blockmbrordinates;
    /**
     * Raster spatial extent ordinates, used as {xmin, ymin, xmax, ymax}.
     */
    protected double[] m_spatialordinates;
    /**
     * One height per grid point, in the order the floats are read from the BLOB.
     */
    protected double[] m_heights;
    protected int m_width;
    protected int m_height;
    protected java.sql.Array m_spatialextent;
    /**
     * Spatial dimension sizes; after copying into m_celldims, index 1 scales x and index 0 scales
     * y.
     */
    protected java.sql.Array m_dimsizes;
    protected double[] m_celldims;
    protected int m_numberOfTilesPerBlock;
    protected Hashtable m_textureMap;
    protected double[] m_coordsMercator;
    protected double m_tileWidth;
    protected double m_tileHeight;
    protected double[] m_coordsinTileMercator;
    protected double[] m_coordsinTile4327; 
    
    /**
     * Boundary edges of the second constructor's mesh; each Edges object is stored as both its own
     * key and value.
     */
    protected Hashtable m_exteriorEdges = new Hashtable();
    protected LinkedHashMap m_lowTileCalled= new LinkedHashMap();
    /**
     * y of the first "horizon" edge found among the exterior edges, or 1 when there is none.
     */
    protected double m_coordshorizon;
    protected long m_currentTileX;
    protected long m_currentTileY;
    protected int m_lod;

    /**
     * Reads the raster's extent and dimension sizes with two queries keyed on objId, then turns
     * the block's heights into triangles. Every SQL or I/O failure, and any problem reading the
     * theme XML, is rethrown as a RuntimeException, so a half-built block is never returned.
     */
    public DEMBlock(int objId, int blkId, OracleBlob blob, int dims, 
    		        DbTheme demTheme, Array blockMbrArray, int level, int rowblocknumber, int columnblocknumber,
    		        int inclevel,int templevel, int maxpyramidLevel,Hashtable textureMap) {
                    	  
        m_objId = objId;
        m_blkId = blkId;
        m_dims = dims;        
        m_demTheme = demTheme;
        m_level = level;
        m_rowblocknumber = rowblocknumber;
        m_columnblocknumber = columnblocknumber;
        m_inclevel = inclevel;
        m_templevel = templevel;
        m_maxpyramidLevel = maxpyramidLevel;
        m_textureMap = textureMap;
        try {
            // Both XPath lookups read attributes of the theme definition; a missing node gives a
            // null node, whose getNodeValue call lands in the catch below and becomes a
            // RuntimeException.
            m_baseTableName = 
                ((XMLNode) m_demTheme.m_definition.getDocumentElement())
                 .selectSingleNode(
                   "/vis3d:theme3d/vis3d:typeSpecificMD/vis3d:SDO/@themeTable",
                 Vis3dXPaths.Vis3dResolver.RESOLVER).getNodeValue();
            
            m_baseTableDEMColumnName = 
                ((XMLNode) m_demTheme.m_definition.getDocumentElement())
                 .selectSingleNode(
                   "/vis3d:theme3d/vis3d:typeSpecificMD/vis3d:SDO/@geometryColumn",
                 Vis3dXPaths.Vis3dResolver.RESOLVER).getNodeValue();
            
        } catch (Exception ex) {
           throw new RuntimeException(ex);                        
        }
        
        java.sql.Statement st = null;
        java.sql.ResultSet rs;
        // The table and column names go into the SQL text, and only the raster id is bound; a
        // query that returns no row aborts construction.
        String query = "select D."+m_baseTableDEMColumnName+".spatialextent.sdo_ordinates from "+m_baseTableName+" D where D."+m_baseTableDEMColumnName+".rasterid = ?";
        try{
     	    st = Vis3DSchema.getSchema().getConnection().prepareStatement(query);
     	    ((java.sql.PreparedStatement)st).setInt(1, m_objId);
            rs = (OracleResultSet)((java.sql.PreparedStatement)st).executeQuery();
            if (!rs.next()){
               throw new RuntimeException("No result for "+query);
            }
            m_spatialextent = ((OracleResultSet)rs).getArray(1);
            rs.close(); 
            st.close(); 
         } catch (java.sql.SQLException e){         	
        	 throw new RuntimeException(e);
         } finally {
        	 // Closing a JDBC statement that is already closed has no effect, so the repeat close
        	 // after the success path does no harm; errors from it are swallowed.
        	 try { if (st != null) st.close(); } catch (java.sql.SQLException e) { }
         }
        
         try{                  
   		   // The copy writes into a four-slot array, so the extent is expected to hold at most
   		   // four ordinates.
   		   BigDecimal[] extentValues = (BigDecimal[])m_spatialextent.getArray();
   		   m_spatialordinates = new double[4];
   		   for (int j=0;j<extentValues.length;j++){
   		    	m_spatialordinates[j]=extentValues[j].doubleValue();       		    	 
   		    }
   		   String query2="select sdo_geor.getSpatialDimSizes(D."+m_baseTableDEMColumnName+") from "+m_baseTableName+" D where D."+m_baseTableDEMColumnName+".rasterid = ?";
   		   try{
     	    st = Vis3DSchema.getSchema().getConnection().prepareStatement(query2);
     	    ((java.sql.PreparedStatement)st).setInt(1, m_objId);
     	    rs = (OracleResultSet)((java.sql.PreparedStatement)st).executeQuery();
            if (!rs.next()){
                 throw new RuntimeException("No result for "+query2);
            }
            m_dimsizes = ((OracleResultSet)rs).getArray(1);
            rs.close(); 
            st.close(); 
           } catch (java.sql.SQLException e){         	
        	 throw new RuntimeException(e);
           } finally {
        	 // Unlike the first query, an SQLException from this close is not swallowed and
        	 // reaches the outer SQLException handler.
        	 st.close();
           }
  
           System.out.println("Q1: "+query2);
           System.out.println("Q2: "+query);
         
      	   BigDecimal[] dimSizeValues = (BigDecimal[])m_dimsizes.getArray();
      	   m_celldims = new double[2];
      	   for (int j=0;j<dimSizeValues.length;j++){
      		    m_celldims[j]=dimSizeValues[j].doubleValue();       		    	 
      	   }
           BigDecimal[] blockMbrValues = (BigDecimal[])blockMbrArray.getArray();
		   m_blockmbrordinates = new int[4];
		   for (int j=0;j<blockMbrValues.length;j++){
			   m_blockmbrordinates[j]=blockMbrValues[j].intValue();       		    	 
		   }
            		 
           // Dividing the extent width by res gives the x step between grid points: with xmin 0,
           // xmax 100, celldims[1] 1000 and inclevel 1, res is 1000 and each point lies 0.1
           // further along x.
           double res=m_celldims[1]/m_inclevel;
           double res1=m_celldims[0]/m_inclevel;
           // After this test m_templevel always equals m_level.
           if (m_templevel!=m_level)
             m_templevel=m_level;
        	         	
           int numpoints=
        	 (m_blockmbrordinates[2]-m_blockmbrordinates[0]+1)
        	 *
        	 (m_blockmbrordinates[3]-m_blockmbrordinates[1]+1);        	
         
           // col is the number of columns in the block; it also serves as the per-block point
           // stride when the block numbers offset the grid.
           int col=(m_blockmbrordinates[3]-m_blockmbrordinates[1]+1);
         
           m_heights=new double[numpoints];
         
           // Sized from col alone, two triangles of nine values per cell, so the block is expected
           // to have as many rows as columns; a 3×3 block gives 3*6*4 = 72 values for eight
           // triangles.
           double[] fcoords=new double[3*(6*(col-1)*(col-1))];          
        	// The BLOB is closed first if open, so the read-only open and the stream below start
        	// on a freshly opened LOB.
        	if (blob.isOpen())
     			blob.close();
    		blob.open(LargeObjectAccessMode.MODE_READONLY);
			InputStream in = blob.getBinaryStream();
			DataInputStream inputFloat = new DataInputStream(in);
			// Extremes are seeded so that the first height replaces both.
			double minz = Double.MAX_VALUE;
			double maxz = -Double.MAX_VALUE;
			int count=0;
			double xx=0;
			double yy=0;
			double[] pointsX=new double[(m_blockmbrordinates[2]-m_blockmbrordinates[0]+1)*(m_blockmbrordinates[3]-m_blockmbrordinates[1]+1)];
			double[] pointsY=new double[(m_blockmbrordinates[2]-m_blockmbrordinates[0]+1)*(m_blockmbrordinates[3]-m_blockmbrordinates[1]+1)];
			// Heights are read row by row: xx counts columns and yy rows, x grows from xmin, y
			// falls from ymax, and each block number shifts the grid by col points. For column
			// block 2 with col 3 and step 0.1, the first x is 0 + (6+0)*0.1 = 0.6.
			for (int i=m_blockmbrordinates[0];i<=m_blockmbrordinates[2];i++){
			    for (int j=m_blockmbrordinates[1];j<=m_blockmbrordinates[3];j++){
			     m_heights[count] = inputFloat.readFloat();
			     pointsX[count]=m_spatialordinates[0]+(m_columnblocknumber*col+xx)*((m_spatialordinates[2]-m_spatialordinates[0])/res);
			     pointsY[count]=m_spatialordinates[3]-(m_rowblocknumber*col+yy)*((m_spatialordinates[3]-m_spatialordinates[1])/res1);
			     if(minz>m_heights[count])
			    	 minz=m_heights[count];
			     if(maxz<m_heights[count])
			    	 maxz=m_heights[count];
			     count++;
			     xx++;
			    } 
			    xx=0;
			    yy++;
			}
      			     
		    // two triangles per grid cell, built from the current and the following row of points
		    int counterPrecedent = (m_blockmbrordinates[3]-m_blockmbrordinates[1]+1);
		    int counterAdjacent = 1;
		    int noconsiderpoint=0;
		    int pointcounter=0;
		   
		    // For a 3×3 block (numpoints 9), counterPrecedent starts at 3 and the loop runs four
		    // times, emitting triangles (0,3,4),(0,4,1), (1,4,5),(1,5,2), then after the row skip
		    // (3,6,7),(3,7,4), (4,7,8),(4,8,5); it stops once counterPrecedent reaches 8.
		    while(counterPrecedent<numpoints-1){	 
		     int nextAdjacent=counterAdjacent;
		     int counterTriangle=counterAdjacent-1;
		     int previousPrecedent=counterPrecedent;
		     counterPrecedent++;
		     // When nextAdjacent is a multiple of col, counterTriangle sits on the last point of
		     // its row, so every index moves up one to avoid a triangle that wraps from one row's
		     // end to the next row's start; the skip is not taken when counterPrecedent is already
		     // the final point.
		     if ((nextAdjacent%col)==0 && counterPrecedent!=numpoints-1){
		     	nextAdjacent++;
		     	counterTriangle++;
		     	previousPrecedent++;
		     	counterPrecedent++;
		     	counterAdjacent+=2;
		     }
		     else
		     	counterAdjacent++;
		    
		     // First triangle: current upper point, the lower point below it, and the next lower
		     // point.
		     fcoords[pointcounter]=pointsX[counterTriangle];
		     fcoords[pointcounter+1]=pointsY[counterTriangle];
		     fcoords[pointcounter+2]=m_heights[counterTriangle];
		     
		     fcoords[pointcounter+3]=pointsX[previousPrecedent];
		     fcoords[pointcounter+4]=pointsY[previousPrecedent];
		     fcoords[pointcounter+5]=m_heights[previousPrecedent];
		     
		     fcoords[pointcounter+6]=pointsX[counterPrecedent];
		     fcoords[pointcounter+7]=pointsY[counterPrecedent];
		     fcoords[pointcounter+8]=m_heights[counterPrecedent];
		  
		     // The int cast makes any height strictly between -1 and 1 count as zero; each such
		     // triangle adds three points, so the compacted array below is nine values shorter per
		     // dropped triangle.
		     if (((int)fcoords[pointcounter+8])==0 && ((int)fcoords[pointcounter+5]==0) && (((int)fcoords[pointcounter+2]==0))){
		     	 noconsiderpoint=noconsiderpoint+3;
		     }
		     // Second triangle: current upper point, next lower point, and the next upper point.
		     fcoords[pointcounter+9]=pointsX[counterTriangle];
		     fcoords[pointcounter+10]=pointsY[counterTriangle];
		     fcoords[pointcounter+11]=m_heights[counterTriangle];
		     
		     fcoords[pointcounter+12]=pointsX[counterPrecedent];
		     fcoords[pointcounter+13]=pointsY[counterPrecedent];
		     fcoords[pointcounter+14]=m_heights[counterPrecedent];
		     
		     fcoords[pointcounter+15]=pointsX[nextAdjacent];
		     fcoords[pointcounter+16]=pointsY[nextAdjacent];
		     fcoords[pointcounter+17]=m_heights[nextAdjacent];
		     
		     if (((int)fcoords[pointcounter+17]==0) && ((int)fcoords[pointcounter+14]==0) && (((int)fcoords[pointcounter+11]==0))){
		     	noconsiderpoint=noconsiderpoint+3;
		     }		    		    
		      pointcounter=pointcounter+18;
		    }		
         
            // triangles whose three heights are all zero are left out
            double[] coords=new double[fcoords.length-3*noconsiderpoint];
            int m=0;
            // k starts at 8, the z of the third vertex; k-3 and k-6 are the z of the second and
            // first vertices, and the same int test as above keeps the copy in step with the
            // computed length.
            int k=8;            
            while (k<fcoords.length){
            	if (((int)fcoords[k]==0) && ((int)fcoords[k-3]==0) && ((int)fcoords[k-6]==0)){
            		k=k+9;
            	}
            	else{
            		coords[m]=fcoords[k-8];
            		coords[m+1]=fcoords[k-7];	    		
            		coords[m+2]=fcoords[k-6];
            		coords[m+3]=fcoords[k-5];	    		
            		coords[m+4]=fcoords[k-4];
            		coords[m+5]=fcoords[k-3];	    		
            		coords[m+6]=fcoords[k-2];
            		coords[m+7]=fcoords[k-1];	    		
            		coords[m+8]=fcoords[k];
            		m=m+9;
            		k=k+9;
            	}
            }
			m_coords = coords;
            
		    // Sized to the unfiltered triangle array, one float per coordinate slot.
		    float[] textureCoords = new float[fcoords.length];
		    int textureindex=1;
		    int j2=1;
		    int textureCoordIndex=0;
		    if (getshowTexturesURL()==false){
	        	 // Loops over cells, one fewer than points in each direction; textureindex counts
	        	 // rows and j2 columns, both starting at 1. Each cell's corners are (row+first
	        	 // row)/res and (column+first column)/res1, written as two triangles of three
	        	 // vertices, eighteen floats. With first row 0 and res 1000, the first cell spans
	        	 // s from 0 to 0.001.
	        	 for (int i=m_blockmbrordinates[0];i<m_blockmbrordinates[2];i++){
	 			    for (int j=m_blockmbrordinates[1];j<m_blockmbrordinates[3];j++){
		            		textureCoords[textureCoordIndex]=(float)(((textureindex-1+m_blockmbrordinates[0])*(1.0/res)));
		            		textureCoords[textureCoordIndex+1]=(float)(((j2-1+m_blockmbrordinates[1])*(1.0/res1)));
		            		textureCoords[textureCoordIndex+2]=0;
		            		textureCoords[textureCoordIndex+15]=(float)(((textureindex-1+m_blockmbrordinates[0])*(1.0/res)));
		            		textureCoords[textureCoordIndex+16]=(float)(((j2+m_blockmbrordinates[1])*(1.0/res1)));
		            		textureCoords[textureCoordIndex+17]=0;
		            		textureCoords[textureCoordIndex+3]=(float)(((textureindex+m_blockmbrordinates[0])*(1.0/res)));
		            		textureCoords[textureCoordIndex+4]=(float)(((j2-1+m_blockmbrordinates[1])*(1.0/res1)));
		            		textureCoords[textureCoordIndex+5]=0;
		            		textureCoords[textureCoordIndex+6]=(float)(((textureindex+m_blockmbrordinates[0])*(1.0/res)));
		            		textureCoords[textureCoordIndex+7]=(float)(((j2+m_blockmbrordinates[1])*(1.0/res1)));
		            		textureCoords[textureCoordIndex+8]=0;
		            		textureCoords[textureCoordIndex+9]=(float)(((textureindex-1+m_blockmbrordinates[0])*(1.0/res)));
		            		textureCoords[textureCoordIndex+10]=(float)(((j2-1+m_blockmbrordinates[1])*(1.0/res1)));
		            		textureCoords[textureCoordIndex+11]=0;
		            		textureCoords[textureCoordIndex+12]=(float)(((textureindex+m_blockmbrordinates[0])*(1.0/res)));
		            		textureCoords[textureCoordIndex+13]=(float)(((j2+m_blockmbrordinates[1])*(1.0/res1)));
		            		textureCoords[textureCoordIndex+14]=0;            		 
		            		textureCoordIndex=textureCoordIndex+18;	            		 
		            		j2=j2+1;
	 			    }		
	 			    j2=1;
	 			    textureindex=textureindex+1;
	 		     }
	        	 m_textureCoords = textureCoords;
		    }
  		    // Uses the same spacing as pointsY and pointsX: yMax is the y of the block's first row
  		    // and yMin lies col-1 steps lower; xMin and xMax are found the same way along x.
  		    double yMax=m_spatialordinates[3]-((m_rowblocknumber)*col)*((m_spatialordinates[3]-m_spatialordinates[1])/res1);
            double yMin=m_spatialordinates[3]-((m_rowblocknumber)*col+(col-1))*((m_spatialordinates[3]-m_spatialordinates[1])/res1);
    	    double xMin=m_spatialordinates[0]+((m_columnblocknumber)*col)*((m_spatialordinates[2]-m_spatialordinates[0])/res);
    	    double xMax=m_spatialordinates[0]+((m_columnblocknumber)*col+(col-1))*((m_spatialordinates[2]-m_spatialordinates[0])/res);
    	    m_mbr = new double[6];
    		m_mbr[0]=xMin;
    		m_mbr[3]=xMax;
    		m_mbr[1]=yMin;
    		m_mbr[4]=yMax;
    	    m_mbr[2]=minz;
    	    m_mbr[5]=maxz;
    		
	        in.close();
            blob.close();											            	    
		}catch (SQLException ex) {
			    ex.printStackTrace();
			    throw new RuntimeException(ex);
			} 
			catch (IOException ex) {
			    ex.printStackTrace();
			    throw new RuntimeException(ex);
		}
}        

    /**
     * Triangulates a tile's heights over caller-supplied geographic bounds and then derives the
     * tile's exterior edges and horizon. A failed BLOB open or float read is printed or ignored
     * rather than thrown, so missing heights remain zero.
     */
    public DEMBlock(OracleBlob blob, 
    		        DbThemeOfDEMMapTiles demTheme, int level, int lod, long currentTileX, long currentTileY,
    		        double[] preMercatorTileBounds4326, double[] blockBounds, 
    		        double[] coordsinTile4327, double[] coordsinTileMercator) throws SQLException {
         m_demTheme = demTheme;
         m_dims = 3;
         m_level = level;
         m_lod = lod;
         m_currentTileX = currentTileX;
         m_currentTileY = currentTileY;
         m_coordsinTileMercator = coordsinTileMercator;
         m_coordsinTile4327 = coordsinTile4327;
        
        m_baseTableName = demTheme.getBaseTable();
        m_baseTableDEMColumnName = demTheme.getDEMColumnName();

        // blockBounds is read as {minCol, minRow, maxCol, maxRow}, inclusive.
        double minRow = blockBounds[1];
        double minCol = blockBounds[0];
        double maxRow = blockBounds[3];
        double maxCol = blockBounds[2];
        m_heights = new double[(int)((maxCol - minCol+1) * (maxRow- minRow+1))];
        // An open failure is only printed, and reading is still attempted.
        try {
            if (blob.isOpen())
         		blob.close();
        	blob.open(LargeObjectAccessMode.MODE_READONLY);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
		InputStream in = blob.getBinaryStream();
		DataInputStream inputFloat = new DataInputStream(in);
		int count = 0;
		double[] pointsX = new double[(int)((maxCol - minCol+1) * (maxRow - minRow+1))];
		double[] pointsY = new double[(int)((maxCol - minCol+1) * (maxRow - minRow+1))];
		// Sized for two triangles of nine values per cell.
		m_coords = new double[(int)(3*(6*(maxCol - minCol)*(maxRow - minRow)))];
	    // Linear maps from grid index to coordinate: rows run from bounds[0] to bounds[2] in x,
	    // and columns run from bounds[3] at minCol down to bounds[1] at maxCol in y. With bounds
	    // {10,40,12,42} and indexes 0..4, rows give x 10, 10.5, … 12 and columns give y 42, 41.5,
	    // … 40.
	    double mbrxradianpercolumn = (preMercatorTileBounds4326[0]-preMercatorTileBounds4326[2])/(minRow - maxRow);
	    double mbrxradianXbase = preMercatorTileBounds4326[0]-mbrxradianpercolumn*minRow;
	    double mbryradianpercolumn = (preMercatorTileBounds4326[3]-preMercatorTileBounds4326[1])/(minCol-maxCol);
	    double mbryradianXbase = preMercatorTileBounds4326[1]-mbryradianpercolumn*maxCol;
		double minz = Double.MAX_VALUE;
		// Double.MIN_VALUE is the smallest positive double, but the count==0 branch resets both
		// extremes from the first height anyway.
		double maxz = Double.MIN_VALUE;
		// Heights are read column by column with rows inner, the reverse of the first
		// constructor's order; x comes from the row and y from the column.
		for (int col = (int)minCol; col<=(int)maxCol; col++){
			for (int row = (int)minRow; row<=(int)maxRow; row++){
				try {	     			
					// A failed read is ignored, leaving that height at 0.
					m_heights[count] = inputFloat.readFloat();
    			} catch (IOException ignore)  {
    			}
				if (count==0){
	    			minz = m_heights[count];
	    			maxz = m_heights[count];
				}
				pointsX[count] = mbrxradianXbase+mbrxradianpercolumn*row;
				pointsY[count] = mbryradianXbase+mbryradianpercolumn*col;
    			if (maxz<m_heights[count]){
    				maxz = m_heights[count];
    			}
    			if (minz>m_heights[count]){
    				minz = m_heights[count];
    			}
    			count++;
    		}
		}
		int pointcounter = 0;
        int counterPrecedent = (int)(maxRow-minRow+1);
		int counterAdjacent = 1;
		// col holds the number of rows per column, which is the stride this triangulation steps
		// by; the loop mirrors the first constructor's.
		int col = (int)(maxRow-minRow+1);
		double numpoints = (maxCol - minCol+1) * (maxRow - minRow+1);
		// Five values per point and fifteen per triangle, so the length is m_coords.length*5/3;
		// nine values become fifteen.
		double finalfrag[] = new double[m_coords.length+((m_coords.length/9)*6)];
		// two triangles per grid cell, built from the current and the following row of points
		while(counterPrecedent<numpoints-1){        		
			int p1 = counterAdjacent;
			int p2 = counterAdjacent-1;
			int p3 = counterPrecedent;
			counterPrecedent++;
			 // Same row-wrap skip as in the first constructor.
			 if ((p1%col)==0 && (counterPrecedent!=numpoints-1)){
				 p1++;
				 p2++;
				 p3++;
				 counterPrecedent++;
				 counterAdjacent+=2;
			 }
			 else counterAdjacent++;
			m_coords[pointcounter] = pointsX[p2];
			m_coords[pointcounter+1] = pointsY[p2];
			m_coords[pointcounter+2] = m_heights[p2];
			m_coords[pointcounter+3] = pointsX[p3];
			m_coords[pointcounter+4] = pointsY[p3];
			m_coords[pointcounter+5] = m_heights[p3];
			m_coords[pointcounter+6] = pointsX[counterPrecedent];
			m_coords[pointcounter+7] = pointsY[counterPrecedent];
			m_coords[pointcounter+8] = m_heights[counterPrecedent];

			m_coords[pointcounter+9] = pointsX[p2];
			m_coords[pointcounter+10] = pointsY[p2];
			m_coords[pointcounter+11] = m_heights[p2];
			m_coords[pointcounter+12] = pointsX[counterPrecedent];
			m_coords[pointcounter+13] = pointsY[counterPrecedent];
			m_coords[pointcounter+14] = m_heights[counterPrecedent];
			m_coords[pointcounter+15] = pointsX[p1];
			m_coords[pointcounter+16] = pointsY[p1];
			m_coords[pointcounter+17] = m_heights[p1];
			pointcounter+=18;
		}
		// five values per point: two leading slots left at zero, then x, y and z
		int fragindex = 0;
		for (int i=0; i<m_coords.length; i+=3){
			finalfrag[fragindex] = 0;
			finalfrag[fragindex+1] = 0;
			finalfrag[fragindex+2] = m_coords[i];
			finalfrag[fragindex+3] = m_coords[i+1];
			finalfrag[fragindex+4] = m_coords[i+2];
			fragindex += 5;
		}
	    // x and y bounds come from the tile's bounds rather than from the grid, and z comes from
	    // the heights just read.
	    m_mbr = new double[6];
	    m_mbr[0] = m_coordsinTile4327[0];
	    m_mbr[3] = m_coordsinTile4327[2];
	    m_mbr[1] = m_coordsinTile4327[1];
	    m_mbr[4] = m_coordsinTile4327[3];
	    m_mbr[2] = minz;
	    m_mbr[5] = maxz;
        // Close failures are ignored.
        try {
	        in.close();
            blob.close();						 
        } catch (IOException ignore) {
        }
        
        // Each triangle spans fifteen slots: p1 at i, p2 at i+5, p3 at i+10, each laid out as two
        // zero slots then x, y, z. Every Edges object receives both ends' zero slots and then x,
        // y, z of the start and end. Its side label is "left" when the end y is below the start y,
        // "right" when above, and "horizon" when equal.
        for(int i=0; i<finalfrag.length; i+=15){
        	Edges p1p2= null;
        	Edges p2p1= null;
        	Edges p2p3= null;
        	Edges p3p2= null;
        	Edges p3p1= null;
        	Edges p1p3= null;
        	if (finalfrag[i+8]<finalfrag[i+3]){
        		p1p2 = new Edges(finalfrag[i],finalfrag[i+1],finalfrag[i+5],finalfrag[i+6],finalfrag[i+2],finalfrag[i+3],finalfrag[i+4],finalfrag[i+7],finalfrag[i+8],finalfrag[i+9], "p1p2","left");
        	}
        	else if (finalfrag[i+8]>finalfrag[i+3]){
        		p1p2 = new Edges(finalfrag[i],finalfrag[i+1],finalfrag[i+5],finalfrag[i+6],finalfrag[i+2],finalfrag[i+3],finalfrag[i+4],finalfrag[i+7],finalfrag[i+8],finalfrag[i+9], "p1p2","right");
        	}
        	else if (finalfrag[i+8]==finalfrag[i+3]){
        		p1p2 = new Edges(finalfrag[i],finalfrag[i+1],finalfrag[i+5],finalfrag[i+6],finalfrag[i+2],finalfrag[i+3],finalfrag[i+4],finalfrag[i+7],finalfrag[i+8],finalfrag[i+9], "p1p2","horizon");
        	}
        	if (finalfrag[i+3]<finalfrag[i+8]){
        		p2p1 = new Edges(finalfrag[i+5],finalfrag[i+6],finalfrag[i],finalfrag[i+1],finalfrag[i+7],finalfrag[i+8],finalfrag[i+9],finalfrag[i+2],finalfrag[i+3],finalfrag[i+4], "p2p1","left"); 
        	}
        	else if (finalfrag[i+3]>finalfrag[i+8]){
        		p2p1 = new Edges(finalfrag[i+5],finalfrag[i+6],finalfrag[i],finalfrag[i+1],finalfrag[i+7],finalfrag[i+8],finalfrag[i+9],finalfrag[i+2],finalfrag[i+3],finalfrag[i+4], "p2p1","right"); 
        	}
        	else if (finalfrag[i+3]==finalfrag[i+8]){
        		p2p1 = new Edges(finalfrag[i+5],finalfrag[i+6],finalfrag[i],finalfrag[i+1],finalfrag[i+7],finalfrag[i+8],finalfrag[i+9],finalfrag[i+2],finalfrag[i+3],finalfrag[i+4], "p2p1","horizon"); 
        	}
        	if (finalfrag[i+13]<finalfrag[i+8]){
        		p2p3 = new Edges(finalfrag[i+5],finalfrag[i+6],finalfrag[i+10],finalfrag[i+11],finalfrag[i+7],finalfrag[i+8],finalfrag[i+9],finalfrag[i+12],finalfrag[i+13],finalfrag[i+14], "p2p3","left");
        	}
        	else if (finalfrag[i+13]>finalfrag[i+8]){
        		p2p3 = new Edges(finalfrag[i+5],finalfrag[i+6],finalfrag[i+10],finalfrag[i+11],finalfrag[i+7],finalfrag[i+8],finalfrag[i+9],finalfrag[i+12],finalfrag[i+13],finalfrag[i+14], "p2p3","right"); 
        	}
        	else if (finalfrag[i+13]==finalfrag[i+8]){
        		p2p3 = new Edges(finalfrag[i+5],finalfrag[i+6],finalfrag[i+10],finalfrag[i+11],finalfrag[i+7],finalfrag[i+8],finalfrag[i+9],finalfrag[i+12],finalfrag[i+13],finalfrag[i+14], "p2p3","horizon"); 
        	}
        	if (finalfrag[i+8]<finalfrag[i+13]){
        		p3p2 = new Edges(finalfrag[i+10],finalfrag[i+11],finalfrag[i+5],finalfrag[i+6],finalfrag[i+12],finalfrag[i+13],finalfrag[i+14],finalfrag[i+7],finalfrag[i+8],finalfrag[i+9], "p3p2","left"); 
        	}
        	else if (finalfrag[i+8]>finalfrag[i+13]){
        		p3p2 = new Edges(finalfrag[i+10],finalfrag[i+11],finalfrag[i+5],finalfrag[i+6],finalfrag[i+12],finalfrag[i+13],finalfrag[i+14],finalfrag[i+7],finalfrag[i+8],finalfrag[i+9], "p3p2","right");
        	}
        	else if (finalfrag[i+8]==finalfrag[i+13]){
        		p3p2 = new Edges(finalfrag[i+10],finalfrag[i+11],finalfrag[i+5],finalfrag[i+6],finalfrag[i+12],finalfrag[i+13],finalfrag[i+14],finalfrag[i+7],finalfrag[i+8],finalfrag[i+9], "p3p2","horizon");
        	}
        	if (finalfrag[i+3]<finalfrag[i+13]){
        		p3p1 = new Edges(finalfrag[i+10],finalfrag[i+11],finalfrag[i],finalfrag[i+1],finalfrag[i+12],finalfrag[i+13],finalfrag[i+14],finalfrag[i+2],finalfrag[i+3],finalfrag[i+4], "p3p1","left"); 
        	}
        	else if (finalfrag[i+3]>finalfrag[i+13]){
        		p3p1 = new Edges(finalfrag[i+10],finalfrag[i+11],finalfrag[i],finalfrag[i+1],finalfrag[i+12],finalfrag[i+13],finalfrag[i+14],finalfrag[i+2],finalfrag[i+3],finalfrag[i+4], "p3p1","right");
        	}
        	else if (finalfrag[i+3]==finalfrag[i+13]){
        		p3p1 = new Edges(finalfrag[i+10],finalfrag[i+11],finalfrag[i],finalfrag[i+1],finalfrag[i+12],finalfrag[i+13],finalfrag[i+14],finalfrag[i+2],finalfrag[i+3],finalfrag[i+4], "p3p1","horizon"); 
        	}
        	if (finalfrag[i+13]<finalfrag[i+3]){
        		p1p3 = new Edges(finalfrag[i],finalfrag[i+1],finalfrag[i+10],finalfrag[i+11],finalfrag[i+2],finalfrag[i+3],finalfrag[i+4],finalfrag[i+12],finalfrag[i+13],finalfrag[i+14], "p1p3","left");
        	}
        	else  if (finalfrag[i+13]>finalfrag[i+3]){
        		p1p3 = new Edges(finalfrag[i],finalfrag[i+1],finalfrag[i+10],finalfrag[i+11],finalfrag[i+2],finalfrag[i+3],finalfrag[i+4],finalfrag[i+12],finalfrag[i+13],finalfrag[i+14], "p1p3","right");
        	}
        	else if (finalfrag[i+13]==finalfrag[i+3]){
        		p1p3 = new Edges(finalfrag[i],finalfrag[i+1],finalfrag[i+10],finalfrag[i+11],finalfrag[i+2],finalfrag[i+3],finalfrag[i+4],finalfrag[i+12],finalfrag[i+13],finalfrag[i+14], "p1p3","horizon");
        	}
            // an edge shared by two triangles is interior and is dropped
            if ((Edges)m_exteriorEdges.get(p2p1) != null){
            	m_exteriorEdges.remove(p2p1);
            	m_exteriorEdges.remove(p1p2);
            }
            else m_exteriorEdges.put(p1p2, p1p2);
            if ((Edges)m_exteriorEdges.get(p3p2) != null){
            	m_exteriorEdges.remove(p3p2);
            	m_exteriorEdges.remove(p2p3);
            }
            else m_exteriorEdges.put(p2p3, p2p3);
            if ((Edges)m_exteriorEdges.get(p1p3) != null){
            	m_exteriorEdges.remove(p1p3);
            	m_exteriorEdges.remove(p3p1);
            }
            else m_exteriorEdges.put(p3p1, p3p1);
        }
        // Tile rectangle from m_coordsinTile4327, read as {xmin, ymin, xmax, ymax}.
        Rectangle2D.Double rectangle = 
        new Rectangle2D.Double(
        		m_coordsinTile4327[0],
        		m_coordsinTile4327[1],
        		m_coordsinTile4327[2]-m_coordsinTile4327[0], 
        		m_coordsinTile4327[3]-m_coordsinTile4327[1]);
        int recalculatetrials=0;
        // recalculatetrials counts every key visited and is never reset, so passes repeat until
        // the running count reaches the current table size. Hashtable's key Enumeration is not
        // fail-fast, so removing entries during the walk does not throw.
        while (recalculatetrials < m_exteriorEdges.size()){
	         Enumeration keys = m_exteriorEdges.keys();
	         while (keys.hasMoreElements()){
	        	 Edges key = (Edges)keys.nextElement();
	        	 Line2D.Double line = new Line2D.Double(key.getx1(),key.gety1(),key.getx2(),key.gety2());
	        	 // Edges that neither cross nor lie inside the tile rectangle are dropped.
	        	 if (!rectangle.intersectsLine(line))
	        		 m_exteriorEdges.remove(key);
	        	 // cosines between the edge and the directions spanned by the tile corners
	        	 int upperRight = (int)((((line.getX2()-line.getX1())*(m_coordsinTile4327[2]-m_coordsinTile4327[2]))+((line.getY2()-line.getY1()))*((m_coordsinTile4327[3]-m_coordsinTile4327[1])))/
					(Math.sqrt(Math.pow((line.getX2()-line.getX1()),2)+Math.pow((line.getY2()-line.getY1()),2))   *
					Math.sqrt(Math.pow((m_coordsinTile4327[2]-m_coordsinTile4327[2]),2)+Math.pow((m_coordsinTile4327[3]-m_coordsinTile4327[1]),2))));
	        	 int lowerRight = (int)((((line.getX2()-line.getX1())*(m_coordsinTile4327[0]-m_coordsinTile4327[0]))+((line.getY2()-line.getY1()))*((m_coordsinTile4327[3]-m_coordsinTile4327[1])))/
	        		(Math.sqrt(Math.pow((line.getX2()-line.getX1()),2)+Math.pow((line.getY2()-line.getY1()),2))   *
	        		Math.sqrt(Math.pow((m_coordsinTile4327[0]-m_coordsinTile4327[0]),2)+Math.pow((m_coordsinTile4327[3]-m_coordsinTile4327[1]),2))));
	        	 int lowerLeft = (int)((((line.getX2()-line.getX1())*(m_coordsinTile4327[2]-m_coordsinTile4327[0]))+((line.getY2()-line.getY1()))*((m_coordsinTile4327[3]-m_coordsinTile4327[3])))/
	        		(Math.sqrt(Math.pow((line.getX2()-line.getX1()),2)+Math.pow((line.getY2()-line.getY1()),2))   *
	        		Math.sqrt(Math.pow((m_coordsinTile4327[2]-m_coordsinTile4327[0]),2)+Math.pow((m_coordsinTile4327[3]-m_coordsinTile4327[3]),2))));
	        	 int upperLeft = (int)((((line.getX2()-line.getX1())*(m_coordsinTile4327[2]-m_coordsinTile4327[0]))+((line.getY2()-line.getY1()))*((m_coordsinTile4327[1]-m_coordsinTile4327[1])))/
	        	    (Math.sqrt(Math.pow((line.getX2()-line.getX1()),2)+Math.pow((line.getY2()-line.getY1()),2))   *
	        	    Math.sqrt(Math.pow((m_coordsinTile4327[2]-m_coordsinTile4327[0]),2)+Math.pow((m_coordsinTile4327[1]-m_coordsinTile4327[1]),2))));
	        	
	        	// A horizontal edge lying on the tile's lower or upper y, compared after rounding
	        	// to five decimals, is removed when its horizontal cosine is plus or minus one.
	        	if (line.getY1()==line.getY2()&&((getDecimal(5,line.getY1())==getDecimal(5,m_coordsinTile4327[1]))
	        			|| (getDecimal(5,line.getY1())==getDecimal(5,m_coordsinTile4327[3])))){
	        		if (upperLeft==1 || upperLeft==-1 || lowerLeft==1 || lowerLeft==-1){
	        			m_exteriorEdges.remove(key);
	        		}        		
	        	}
	        	// A vertical edge lying on the tile's left or right x, compared the same way, is
	        	// removed when its vertical cosine is plus or minus one.
	        	if (line.getX1()==line.getX2()&&((getDecimal(5,line.getX1())==getDecimal(5,m_coordsinTile4327[0]))
	        			|| (getDecimal(5,line.getX1())==getDecimal(5,m_coordsinTile4327[2])))){
	        		if (lowerRight==1 || lowerRight==-1 || upperRight==1 || upperRight==-1){
	        			 m_exteriorEdges.remove(key);
	        		}        		
	        	}
	        	recalculatetrials++;
	         }
        }
        // Takes y1 of the first "horizon" edge in the Hashtable's enumeration order, and keeps 1
        // when none exists.
        double horizon = 1;
        Enumeration keys = this.getExteriorEdges().keys();
        while (keys.hasMoreElements()){
       	 Edges key = (Edges)keys.nextElement();
       	 if (key.getEdgeType().equals("horizon")){
       		 horizon = key.gety1();
       		 break;
       	 }
        }
        sethorizoncoords(horizon);
    }
    /**
     * Rounds half up to the given number of decimals: getDecimal(5, 1.234567) scales to 123456.7,
     * rounds to 123457 and returns 1.23457.
     */
    public double getDecimal(int decimal, double number){
    	return ((Math.round((number)*Math.pow(10,decimal)))/Math.pow(10,decimal));
    }
    public void setTilesCalled(LinkedHashMap tiles){
    	this.m_lowTileCalled = tiles;
    }
    public void sethorizoncoords(double yhorizon){
    	this.m_coordshorizon = yhorizon;
    }
    public double gethorizoncoords(){
    	return this.m_coordshorizon;
    }
    public void setlevel(int lev){
    	this.m_lod = lev;
    }
    public void setTileX(long tileX){
    	this.m_currentTileX = tileX;
    }
    public void setTileY(long tileY){
    	this.m_currentTileY = tileY;
    }
    public long getTileX(){
    	return this.m_currentTileX;
    }
    public long getTileY(){
    	return this.m_currentTileY;
    }    
    public int getlevel(){
    	return this.m_lod;
    }
    public LinkedHashMap getTilesCalled(){
    	return this.m_lowTileCalled;
    }
    public Hashtable getExteriorEdges(){
    	return this.m_exteriorEdges;
    }
    public double[] getmcoordsMercator(){
    	return m_coordsMercator;
    }
    public void setmcoordsMercator(double[] daCoords){
    	m_coordsMercator = daCoords;
    }
    /**
     * The texture is enabled as soon as it is set; a null texture throws a NullPointerException.
     */
    public void setTexture(Texture2D texture) {
    	m_texture2D = texture;
    	m_texture2D.setEnable(true);
    }
    public Texture2D getTexture(){
    	return m_texture2D;
    }
    /**
     * Keeps only the first element, so the array must hold at least one entry.
     */
    public void setMapTile(TileMapBoundsinBlocks[] blocks ){    	
    	m_mapTile=new TileMapBoundsinBlocks[1];    
    	m_mapTile[0] = blocks[0];
    }

    public int getObjId() {
        return m_objId;
    }

    public int getBlkId() {
        return m_blkId;
    }
     
    /**
     * In the first constructor m_dims comes from the caller, while the second always sets it to 3.
     */
    public int getNumPoints() {
       return m_coords.length / m_dims;
    }

    public void settileWidth(double width){
    	m_tileWidth = width;
    }
    public void settileHeight(double height){
    	m_tileHeight = height;
    }
    
    public double gettileWidth(){
    	return m_tileWidth;
    }
    public double gettileHeight(){
    	return m_tileHeight;
    }
    
    public double[] getMBR(){
        return m_mbr;
    }
    
	public int[] get_ordinates() {
		return this.m_blockmbrordinates;
	}
	
	public double[] get_heights() {
		return this.m_heights;
	}
    
    public int[] getBlockMBROrdinates (){
    	return m_blockmbrordinates;
    }
    
    /**
     * Null when the theme defines a texture URL or when the second constructor built the block.
     */
    public float[] getTextureCoordinates(){
        return m_textureCoords;
    }
    public void setTexturesURL(boolean showTextures){
    	m_showTexturesURL=showTextures;
    }    
    public void setTextureshardcoded(boolean showTextures){
    	m_showTextureshardcoded=showTextures;
    }    
    public double[] getcoordsinTileMercator(){
    	return m_coordsinTileMercator;
    }
    public double[] getcoordsinTile4327(){
    	return this.m_coordsinTile4327;
    }
    /**
     * True whenever isTextureURLDefined returns any non-null value.
     */
    public boolean getshowTexturesURL(){
    	return this.m_demTheme.getStyle().getTextureStyle().isTextureURLDefined()== null ? false:true;    	
    }
    
    public double[] getRasterBlockCoords() {
        return m_coords;
    }
    /**
     * Computes round(log2(30000000 / activationDistance)) - 3 + m_maxpyramidLevel - m_level. With
     * an activationDistance of 3750000 the ratio is 8 and log2 gives 3, so a maximum pyramid level
     * of 5 at level 2 yields 3. An XPath failure returns 0, while a non-numeric attribute throws
     * NumberFormatException.
     */
    public int getlod(){
		try {
			return  (int)(Math.round(
					Math.log(determineThemeGeneralizationDistance()/Integer.parseInt(((XMLNode) m_demTheme.m_definition.getDocumentElement()).selectSingleNode(
	                        "/vis3d:theme3d/vis3d:lod/vis3d:generalization/@activationDistance",
	                         Vis3dXPaths.Vis3dResolver.RESOLVER).getNodeValue()))/Math.log(2))
					-3+m_maxpyramidLevel-m_level);
		} catch (XSLException e) {			
			return 0;
		}
    }

    public Texture2D getTexture2D() {
    	return m_texture2D;
    }
    
    public boolean isinOneTile() {
    	return m_isinTile;
    }

    public int getNumberOfTiles() {
    	return this.m_numberOfTilesPerBlock;
    }

	public TileMapBoundsinBlocks getTileMapBounds( int i) {
	  return m_mapTile[i];
	}
	 
	public Texture2D getTextureinTile( int i) {
	  return m_textureinTile[i];
	}
	 
	public boolean getflagordinates() {
	  return m_flagfirstblock;
	}
 
    /**
     * Fixed distance used by getlod; subclasses can override it.
     */
    protected double determineThemeGeneralizationDistance() throws XSLException{
    	return 30000000;
    }
    /**
     * Converts x, y of each x, y, z triple in old to popular Mercator with JGeometry's
     * tfm_8307_to_PopularMercator and copies z unchanged. The output has the same length as the
     * input, and any trailing values beyond whole triples stay 0.
     */
    public double[] coordsIntersected4327IntoMercator(double[] old) {    		
    	double[] point = new double[8];
    	JGeometry geometryMercator = null;
    	int SRID = 8307;

		double[] newArray = new double[old.length];
		double[] mercatorPoints = new double[2];
		int xIndex = 0;
		int i = 0;
	    int[] elemInfo = new int[3];
	    elemInfo [0] = 1;
	    elemInfo [1] = 1003;
	    elemInfo [2] = 1;
		for(int in = 0; in<old.length/3; in++){
			point[0] = old[xIndex];
			point[1] = old[xIndex+1];
			// The point geometry is given SRID 8307 before the transform, whatever the
			// constructor's SRID argument.
			geometryMercator = new   JGeometry(point[0],point[1],4327);
			geometryMercator.setSRID(SRID);
			geometryMercator.tfm_8307_to_PopularMercator(true);
			mercatorPoints = geometryMercator.getPoint();
			newArray[i]= mercatorPoints[0];
			newArray[i+1]= mercatorPoints[1];
			newArray[i+2]= old[xIndex+2];
			geometryMercator = null;
			xIndex = xIndex + 3;
			i+=3;
		}
        return newArray;
    }
    
	/**
	 * These four getters read the m_coordsinTile4327 bounds in the order {xmin, ymin, xmax, ymax}.
	 */
	public double getXminTile4326(){
		return m_coordsinTile4327[0];
	}
	public double getYminTile4326(){
		return m_coordsinTile4327[1];
	}
	public double getXmaxTile4326(){
		return m_coordsinTile4327[2];
	}
	public double getYmaxTile4326(){
		return m_coordsinTile4327[3];
	}
	
    /**
     * Directed mesh edge between two vertices, carrying both ends' x, y, z, an edge name such as
     * "p1p2" and a side label; equality ignores direction, but the hash does not.
     */
    public class Edges {
    	double blk1;
    	double pt1;
    	double blk2;
    	double pt2;
    	double coord1;
    	double coord2;
    	double coordz1;
    	double coord3;
    	double coord4;
    	double coordz2;
    	String medge;
    	String mhandside;
    	double cxmin;
    	double cymin;
    	double cxmax;
    	double cymax;
        
    	Edges (double blk1,double pt1,double blk2, double pt2,double coord1,double coord2,
    			double coordz1,double coord3,double coord4,double coordz2,String edgetype,String handside){
     
    		this.blk1=blk1;
    		this.pt1=pt1;
    		this.blk2=blk2;
    		this.pt2=pt2;
    		this.coord1=coord1;
    		this.coord2=coord2;
    		this.coord3=coord3;
    		this.coord4=coord4;
    		this.coordz1=coordz1;
    		this.coordz2=coordz2;
    		this.medge=edgetype;
    		this.mhandside=handside;
    	}
        
    	double getx1(){
    		return coord1;
    	}
        
    	double gety1(){
    		return coord2;
    	}
        
    	double getx2(){
    		return coord3;
    	}
        
    	double gety2(){
    		return coord4;
    	}
    	double getz1(){
    		return coordz1;
    	}
        
    	double getz2(){
    		return coordz2;
    	}
        
    	/**
    	 * Returns the side label ("left", "right" or "horizon"), not the edge name held in medge.
    	 */
    	String getEdgeType(){
    		return this.mhandside;
    	}
    	/**
    	 * The hash is built from the start coordinates followed by the end coordinates, so an edge
    	 * and its reverse normally hash differently even though equals calls them equal. Hashtable
    	 * lookups therefore find only entries stored in the same direction.
    	 */
    	public int hashCode() {
            return ("" + coord1 + coord2 +coordz1
                    + coord3 + coord4 +coordz2).hashCode();
        }
    	/**
    	 * Two edges are equal when their x, y and z ends match exactly, either in the same order
    	 * or reversed.
    	 */
    	public boolean equals (Object otherEdge){
    		if (otherEdge == null || !(otherEdge instanceof Edges)){
    			return false;
    		}
    		else{
            return coord1 == ((Edges)otherEdge).coord1 && coord2 == ((Edges)otherEdge).coord2 && coord3 == ((Edges)otherEdge).coord3 && coord4 == ((Edges)otherEdge).coord4 && coordz1 == ((Edges)otherEdge).coordz1 && coordz2 == ((Edges)otherEdge).coordz2 ||
      		       coord1 == ((Edges)otherEdge).coord3 && coord4 == ((Edges)otherEdge).coord2 && coordz2 == ((Edges)otherEdge).coordz1 && 
      		       coord3 == ((Edges)otherEdge).coord1 && coord2 == ((Edges)otherEdge).coord4 && coordz1 == ((Edges)otherEdge).coordz2;
    		}
          }
    	/**
    	 * Comma-joined x1, y1, x2, y2, edge name and side label.
    	 */
    	public String getString(){
    		return ""+coord1+","+coord2+","+coord3+","+coord4+","+medge+","+mhandside;
    	}
 }

}
