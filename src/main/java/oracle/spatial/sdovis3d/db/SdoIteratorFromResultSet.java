/*
 * Walks an Oracle JDBC result set row by row and turns each row into the current feature state of
 * an SdoIterator: id values, data strings, a geometry or a point cloud, TIN or DEM block, a color,
 * and a texture id and coordinates. The constructor works out once where each group of columns
 * sits, from the theme's id and texture id counts and its concrete type. For pyramid-level TIN and
 * DEM themes it also runs a separate max query. hasNext both advances the cursor and loads the
 * row, so callers read the fields only after it returns true; when rows run out it clears the
 * block fields and closes the result set.
 */
package oracle.spatial.sdovis3d.db;

import java.sql.Array;
import java.sql.SQLException;
import java.util.Hashtable;

import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleStatement;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.DEMBlock;
import oracle.spatial.sdovis3d.PcBlock;
import oracle.spatial.sdovis3d.SdoId;
import oracle.spatial.sdovis3d.SdoIterator;
import oracle.spatial.sdovis3d.TINBlock;
import oracle.spatial.sdovis3d.TextureLoaderForDEMsAndTINs;
import oracle.spatial.util.JDBCUtil;
import oracle.spatial.util.Util;

public class SdoIteratorFromResultSet extends SdoIterator {
	private final OracleResultSet m_ors;
	protected String m_trlvl;
	protected Array m_ordinates;
	protected int m_level; 
	protected int m_templevel;  
	protected int m_maxpyramidLevel;
	/**
	 * Starts at 1 and drops to 0 after the first block row is read; for DEM rows that first row
	 * also fixes m_templevel.
	 */
	protected int m_firstquery=1;
	protected int m_rowblocknumber;
	protected int m_columnblocknumber;
	protected final int m_numIdColumns;
	protected final int m_numTextureIdColumns;
	protected final int m_posOfIdStart;
	protected final int m_posOfGeometry;
	protected final int m_posOfColor;
	protected final int m_posOfTextureId;
	protected final int m_posOfTextureCoords;
	protected final int m_posOfFirstDataColumn;
	protected final long m_t1;
	protected final String m_tag;
	protected  int m_inclevel;
	protected String m_DEMBlockTable;
	protected String m_TINBlockTable;
	protected TextureLoaderForDEMsAndTINs m_textureLoader;
	/**
	 * Shared by every DEMBlock this iterator builds, so one map lives for the whole pass over the
	 * result set.
	 */
	protected Hashtable m_textureMap =new Hashtable();

	protected SdoIteratorFromResultSet(DbTheme theShowTheme, OracleResultSet theOracleResultSet, String tag) {
		super(theShowTheme);
		m_t1 = System.currentTimeMillis();
		m_ors = theOracleResultSet;
		m_numIdColumns = theShowTheme.getIdColumns().length;
        m_numTextureIdColumns = (theShowTheme.getTextureIdColumns() == null) ? 0 : theShowTheme.getTextureIdColumns().length;
		// Column layout, 1-based: id columns first, then geometry, then the offset's
		// geometry-related columns, color, texture id columns, one texture coordinate column, then
		// the theme's data columns. Example with 2 id columns, 1 texture id column and a DEM
		// theme: geometry 3, color 6, texture id 7, coords 8, data from 9.
		m_posOfIdStart = 1;
		m_posOfGeometry = m_posOfIdStart + m_numIdColumns;
		// number of geometry-related columns preceding the color column
		int offset=1;
		// The type checks run in order, so a later match overrides an earlier offset.
		if ( theShowTheme instanceof DbThemeOfPCs )
			offset=2;
		if ( theShowTheme instanceof DbThemeOfPCsByPyramidLevel )
			offset=2;
		if ( theShowTheme instanceof DbThemeOfTINsByPyramidLevel ){
			offset=4;
			// The block table must be set before getMaxPyramidLevel, which builds its query from it.
			m_TINBlockTable = theShowTheme.m_qualifiedBaseTable[1];
			try {
				m_maxpyramidLevel = getMaxPyramidLevel(theShowTheme);
			} catch (SQLException e) {
				throw new RuntimeException("Error on retrieving max pyramid level", e);
			}
		}			

		if ( theShowTheme instanceof DbThemeOfDEMsByPyramidLevel ){
			offset=3;
			m_DEMBlockTable = theShowTheme.m_qualifiedBaseTable[1];
			try {
				m_maxpyramidLevel = getMaxPyramidLevel(theShowTheme);
			} catch (SQLException e) {
				throw new RuntimeException("Error on retrieving max pyramid level", e);
			}
		}			

		m_posOfColor = m_posOfGeometry + offset;
 
		m_posOfTextureId = m_posOfColor + 1;
		// without texture id columns the query still selects NULL "TEXTURE"
		m_posOfTextureCoords = m_posOfTextureId + Math.max(1, m_numTextureIdColumns);
		m_posOfFirstDataColumn = m_posOfTextureCoords + 1;
		m_tag = tag;
	}

    /**
     * Five (s,t) pairs walking the corners of the unit square and back to the start; used when a
     * row has a texture id but no coordinates.
     */
    protected static final float[] DEFAULT_TEXTURE_COORDS = { 0f, 0f, 1f, 0f, 1f, 1f, 0f, 1f, 0f, 0f };

	public boolean hasNext() {
		
		try {
      
			// Each call moves the cursor one row, so calling hasNext twice without reading the
			// fields in between skips a row.
			if ( m_ors.next() ) {
				String[] someIdColumnValues = new String[m_numIdColumns];
				for ( int i = 0; i < m_numIdColumns; i++ ) {
					someIdColumnValues[i] = m_ors.getString(m_posOfIdStart + i);
				}
				m_id = new SdoId(someIdColumnValues);
        
				m_data = new String[m_theme.m_localDataColumns.length];
				for ( int i = 0; i < m_data.length; i++ ) {
					m_data[i] = m_ors.getString(m_posOfFirstDataColumn + i);
				}
				try {
					switch ( m_theme.getGeometryColumnType() ) {
					case 1:
						m_geom = JGeometry.load(JDBCUtil.getOracleSTRUCT(m_ors, m_posOfGeometry));
						m_pcBlock = null;
						break;
					case 2:
						m_geom = null;
						oracle.sql.BLOB pcblock_blob = JDBCUtil.safeCastBLOB(m_ors, m_posOfGeometry);
						int numDims = m_theme.getNumDims();
						int modelId=m_ors.getInt( m_posOfGeometry + 1 );
						// Point cloud rows need at least two id values, both parsed as ints; a
						// non-numeric id throws NumberFormatException, which the outer catch
						// wraps.
						m_pcBlock = new PcBlock(Integer.parseInt(m_id.m_id[0]), Integer.parseInt(m_id.m_id[1]),
																	 pcblock_blob, numDims, m_theme,
																	 modelId);
						break;
					case 3:  
						if (((m_theme.getStyle().getTextureStyle().isTextureURLDefined())== null))
						{
							m_geom=null;
							m_trlvl=m_ors.getString(m_posOfGeometry +2);
							m_level=m_ors.getInt(m_posOfGeometry +3);
							oracle.sql.BLOB tinblock_blob = JDBCUtil.safeCastBLOB(m_ors, m_posOfGeometry);
							oracle.sql.BLOB textureblob=JDBCUtil.safeCastBLOB(m_ors, m_posOfGeometry +1);
							if (m_firstquery ==1)
							{
								m_firstquery=0;
							}
							
							numDims = 3;  //tin block
							m_TINBlock = new TINBlock(Integer.parseInt(m_id.m_id[0]), Integer.parseInt(m_id.m_id[1]), textureblob,
										tinblock_blob, numDims,
										m_theme,
										m_trlvl, m_level, m_maxpyramidLevel, m_TINBlockTable);
						
						
						}
						break;
					case 4:	
						m_geom=null;
						m_ordinates=m_ors.getArray(m_posOfGeometry +1);  //demblock
	                     
						m_level=m_ors.getInt(m_posOfGeometry +2);
						if (m_firstquery ==1)
						{
							m_firstquery=0;
							// Only the first DEM row's level is kept and passed as m_templevel to
							// every later DEMBlock.
							m_templevel=m_level;
							
						}
						m_rowblocknumber = m_ors.getInt(3);
						m_columnblocknumber = m_ors.getInt(4);
						
						oracle.sql.BLOB demblock_blob = JDBCUtil.safeCastBLOB(m_ors, m_posOfGeometry);
						
						numDims = 3;   //dem block
						// 2 to the power of the pyramid level
                        m_inclevel=1;
						// Example: level 3 gives 1*2*2*2 = 8; level 0 leaves 1.
						for (int i=1; i<=m_level;i++)
			        	{
							m_inclevel=m_inclevel*2;
						}
						
						
				
						m_DEMBlock = new DEMBlock(Integer.parseInt(m_id.m_id[0]), Integer.parseInt(m_id.m_id[1]), 
									demblock_blob,
										numDims,
										m_theme, m_ordinates,
										m_level, m_rowblocknumber,m_columnblocknumber,m_inclevel,m_templevel,  m_maxpyramidLevel,m_textureMap);
						break;
					default:
						throw new RuntimeException();
					}      
         
				} catch ( NullPointerException e ) {
					// null geometry
					m_geom = null;
					m_pcBlock = null;
				}
				m_color = m_ors.getString(m_posOfColor);
				boolean iTextureIdNotNull;
				if ( m_numTextureIdColumns > 0 ) {
					String[] someTextureIdColumnValues = new String[m_numTextureIdColumns];
					for ( int i = 0; i < m_numTextureIdColumns; i++ ) {
						someTextureIdColumnValues[i] = m_ors.getString(m_posOfTextureId + i);
					}
					// Only the first texture id column decides whether the row has a texture at
					// all.
					if ( someTextureIdColumnValues[0] == null ) {
						// no texture id
						iTextureIdNotNull = false;
						m_textureId = null;
					} else {
						iTextureIdNotNull = true;
						m_textureId = new SdoId(someTextureIdColumnValues);
					}
				} else {
					// no texture ids
					m_textureId = null;
					iTextureIdNotNull = false;
				}
				try {
					// getARRAY returns null for a SQL NULL, so the NullPointerException below
					// marks a row without coordinates.
					m_textureCoords = m_ors.getARRAY(m_posOfTextureCoords).getFloatArray();
				} catch ( NullPointerException e ) {
					// no texture coords, use default coords if we have a texture
					if ( iTextureIdNotNull ) {
						m_textureCoords = DEFAULT_TEXTURE_COORDS;
					} else {
						m_textureCoords = null;
					}
				} catch ( SQLException e ) {
					// Prints every column name so the computed position can be checked against the
					// actual query, then fails the iteration.
					for ( int i = 1; i <= m_ors.getMetaData().getColumnCount(); i++ ) {
						System.out.println("Result set column " + i + ": " + m_ors.getMetaData().getColumnName(i));
					}
					System.out.println("Trying to access texture coords at pos " + m_posOfTextureCoords);
					throw new RuntimeException(e);
				}
				return true;
			} else {
				// rs finished
				m_geom = null;
				m_pcBlock = null;
				m_TINBlock = null;
				m_DEMBlock =  null;
				m_textureCoords = null;
				// The iterator owns the result set and closes it once rows run out.
				m_ors.close();
			}
			return false;
		} catch ( Exception e ) {
			throw new RuntimeException(e);
		}
	}

	private int getMaxPyramidLevel(DbTheme theShowTheme) throws SQLException  {

		String query = null;
		if (theShowTheme instanceof DbThemeOfDEMsByPyramidLevel) {
			query = "select max(" + Util.enquoteNameSQLName(Vis3DSchema.getSchema().getConnection(), "PYRAMIDLEVEL") +") from " + Util.enquoteTableName(Vis3DSchema.getSchema().getConnection(), m_DEMBlockTable);		
		}

		if (theShowTheme instanceof DbThemeOfTINsByPyramidLevel) {
			query = "select max(" + Util.enquoteNameSQLName(Vis3DSchema.getSchema().getConnection(),"PCBLK_MIN_RES") +") from " + Util.enquoteTableName(Vis3DSchema.getSchema().getConnection(), m_TINBlockTable);		
		}
 		OracleStatement statement = (OracleStatement) Vis3DSchema.getSchema().getConnection().createStatement();
		try {
			OracleResultSet rs = (OracleResultSet) statement.executeQuery(query);
			if (rs.next()) {
				// A max over an empty table yields one NULL row, which getInt reads as 0.
				int result = rs.getInt(1);
				rs.close();
				return result;
			}
			else
				throw new RuntimeException("No result for " + query);
		} finally {
			statement.close();
		}

	}

}
