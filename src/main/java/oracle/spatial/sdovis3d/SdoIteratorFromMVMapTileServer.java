/*
 * Walks a square block of map tiles at one level of detail. For each tile it builds the tile URL,
 * starts an asynchronous texture load keyed by (lod, x, y), and builds a grid of textured squares
 * over the tile in spherical Mercator coordinates before transforming it. The public constructor
 * covers the whole 2×2 grid of level 0. The generator attached to each emitted tuple creates a
 * child iterator over the 2×2 block of tiles beneath it at the next level, down to level 18.
 * hasNext does the advancing and building and next only wraps the current fields, so the two must
 * alternate.
 */
package oracle.spatial.sdovis3d;

import java.net.MalformedURLException;
import java.net.URL;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.db.DbTheme;
import oracle.spatial.sdovis3d.db.DbThemeOfMapTiles;
import oracle.spatial.sdovis3d.db.SharedDbTextures;

/** Iterates over the map tiles of a map tile theme, producing a textured,
  tessellated square for each tile. Each tile can be refined into its four
  child tiles on the next level of detail. */
public class SdoIteratorFromMVMapTileServer
extends SdoIterator
{

  /**
   * Tiles per axis at this level are 2^(lod+1): 2 at level 0 and 4 at level 1.
   */
  protected final long m_numTilesX;
  protected final long m_numTilesY;
  
  /**
   * The cursor starts one column left of the block, so the first hasNext lands on (minX, minY).
   */
  protected long m_currentTileX;
  protected long m_currentTileY;
  
  protected final long m_minTileX;
  protected final long m_maxTileX;
  
  protected final long m_minTileY;
  protected final long m_maxTileY;
  
  private static final int MIN_LEVEL_OF_DETAIL = 0;
  private static final int MAX_LEVEL_OF_DETAIL = 18;
  
  public
  SdoIteratorFromMVMapTileServer (DbTheme MapViewAccessTheme)
  {
    super(MapViewAccessTheme);
    
    m_lod = 0;
    m_numTilesX = Math.round(Math.pow(2, m_lod+1));
    m_numTilesY = m_numTilesX;
    
    m_minTileX = 0;
    m_maxTileX = m_numTilesX-1;
    
    m_minTileY = 0;
    m_maxTileY = m_numTilesY-1;
    
    m_currentTileX = (m_minTileX-1);
    m_currentTileY = m_minTileY;
  }
  
  protected
  SdoIteratorFromMVMapTileServer (DbThemeOfMapTiles MapViewAccessTheme,
    int parentLod,
    long parentTileX,
    long parentTileY)
  {
    
    super(MapViewAccessTheme);
    
    m_lod = parentLod + 1;
    
    if (m_lod > MAX_LEVEL_OF_DETAIL)
      throw new RuntimeException("Level of detail "+m_lod+" outside valid range [" + MIN_LEVEL_OF_DETAIL + ", " + MAX_LEVEL_OF_DETAIL + "] for "+SdoIteratorFromMVMapTileServer.class);
  
    m_numTilesX = Math.round(Math.pow(2, m_lod+1));
    m_numTilesY = m_numTilesX;
    
    // Example: parent tile (1, 0) at level 0 gives level-1 tiles x 2..3 and y 0..1 of a 4×4 grid.
    m_minTileX = 2*parentTileX;
    m_maxTileX = m_minTileX + 1;
    
    m_minTileY = 2*parentTileY;
    m_maxTileY = m_minTileY + 1;
    
    m_currentTileX = (m_minTileX-1);
    m_currentTileY = m_minTileY;
    
  }
  
  @Override
  public boolean
  hasNext ()
  {
    
    // Tiles are visited in row-major order with X fastest. After the last tile, Y stays past its
    // maximum, so further calls keep returning false.
    if (++m_currentTileX > m_maxTileX)
    {
      m_currentTileX = m_minTileX;
      m_currentTileY++;
    }
    
    if
    (
      m_currentTileX > m_maxTileX
      ||
      m_currentTileY > m_maxTileY
    )
      return false;
          
    URL mapTileUrl;
    try
    {
      mapTileUrl
        = new URL(((DbThemeOfMapTiles)m_theme).getMapTileURL(m_lod, m_currentTileX, m_currentTileY));
    }
    catch (MalformedURLException e)
    {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
    
    // The same (lod, x, y) id keys the texture load and also becomes the feature id.
    m_textureId = new SdoId(new String[] {
      Long.toString(m_lod),
      Long.toString(m_currentTileX),
      Long.toString(m_currentTileY)
    });
    
    SharedDbTextures.loadTextureAsync(m_theme, m_textureId, mapTileUrl);

    m_id = m_textureId;

    // Extent of the spherical Mercator projection
    double minX = -20037508;
    double maxX = 20037508;
    double minY = -20037508;
    double maxY = 20037508;
    
    // At level 0, for example, each tile spans 40075016 / 2 = 20037508 units.
    double stepX = (maxX-minX)/m_numTilesX;
    double stepY = (maxY-minY)/m_numTilesY;
    
    int cellIndex = -1;

    int numSubsteps = 128;
    
    // Each tile is split so the whole level has about 128 cells per axis: level 0 gives 64×64
    // cells per tile, and from level 6 (128 tiles) on, a tile is a single cell.
    int numXSubsteps = Math.max(1, (int)(numSubsteps/m_numTilesX));
    int numYSubsteps = Math.max(1, (int)(numSubsteps/m_numTilesY));

    int[] elemInfo = new int[numXSubsteps * numYSubsteps * 3];

    double[] ordinates = new double[numXSubsteps * numYSubsteps * 5 * 3];
    double cellWidth = stepX / numXSubsteps;
    double cellHeight = stepY / numYSubsteps;
    float[] texcoords = new float[numXSubsteps * numYSubsteps * 5 * 2];

    for (int iu = 0; iu < numXSubsteps; ++iu) {
        for (int iv = 0; iv < numYSubsteps; ++iv) {
            cellIndex++;

            // Each element-info triple holds the 1-based start offset of the cell's ring in the
            // ordinates (each cell uses 5 vertices × 3 = 15 ordinates), 1003 for an exterior
            // polygon ring, and 1 for straight-line edges.
            elemInfo[cellIndex * 3 + 0] = (cellIndex * 5 * 3) + 1;
            elemInfo[cellIndex * 3 + 1] = 1003;
            elemInfo[cellIndex * 3 + 2] = 1;

            // Vertices run (u0,v0), (u0,v1), (u1,v1), (u1,v0) and back to (u0,v0) to close the
            // ring; Z is always 0.
            ordinates[cellIndex * 5 * 3 + 0] = minX + ((double)m_currentTileX)*stepX + (iu + 0) * cellWidth;
            ordinates[cellIndex * 5 * 3 + 1] = minY + ((double)m_currentTileY)*stepY + (iv + 0) * cellHeight;
            ordinates[cellIndex * 5 * 3 + 2] = 0;

            ordinates[cellIndex * 5 * 3 + 3] = minX + ((double)m_currentTileX)*stepX + (iu + 0) * cellWidth;
            ordinates[cellIndex * 5 * 3 + 4] = minY + ((double)m_currentTileY)*stepY + (iv + 1) * cellHeight;
            ordinates[cellIndex * 5 * 3 + 5] = 0;

            ordinates[cellIndex * 5 * 3 + 6] = minX + ((double)m_currentTileX)*stepX + (iu + 1) * cellWidth;
            ordinates[cellIndex * 5 * 3 + 7] = minY + ((double)m_currentTileY)*stepY + (iv + 1) * cellHeight;
            ordinates[cellIndex * 5 * 3 + 8] = 0;

            ordinates[cellIndex * 5 * 3 + 9] = minX + ((double)m_currentTileX)*stepX + (iu + 1) * cellWidth;
            ordinates[cellIndex * 5 * 3 + 10] = minY + ((double)m_currentTileY)*stepY + (iv + 0) * cellHeight;
            ordinates[cellIndex * 5 * 3 + 11] = 0;

            ordinates[cellIndex * 5 * 3 + 12] = minX + ((double)m_currentTileX)*stepX + (iu + 0) * cellWidth;
            ordinates[cellIndex * 5 * 3 + 13] = minY + ((double)m_currentTileY)*stepY + (iv + 0) * cellHeight;
            ordinates[cellIndex * 5 * 3 + 14] = 0;

            // Texture coordinates give each vertex's position as a fraction of the tile from 0 to
            // 1, two per vertex in the same order as the ordinates.
            texcoords[cellIndex * 5 * 2 + 0] = (iu + 0) / (float)numXSubsteps;
            texcoords[cellIndex * 5 * 2 + 1] = (iv + 0) / (float)numYSubsteps;

            texcoords[cellIndex * 5 * 2 + 2] = (iu + 0) / (float)numXSubsteps;
            texcoords[cellIndex * 5 * 2 + 3] = (iv + 1) / (float)numYSubsteps;

            texcoords[cellIndex * 5 * 2 + 4] = (iu + 1) / (float)numXSubsteps;
            texcoords[cellIndex * 5 * 2 + 5] = (iv + 1) / (float)numYSubsteps;

            texcoords[cellIndex * 5 * 2 + 6] = (iu + 1) / (float)numXSubsteps;
            texcoords[cellIndex * 5 * 2 + 7] = (iv + 0) / (float)numYSubsteps;

            texcoords[cellIndex * 5 * 2 + 8] = (iu + 0) / (float)numXSubsteps;
            texcoords[cellIndex * 5 * 2 + 9] = (iv + 0) / (float)numYSubsteps;
        }
    }

    // 3007 is the gtype of a three-dimensional multipolygon; the ordinates are then transformed by
    // tfm_PopularMercator_to_8307 and the SRID is set to 4327.
    m_geom = new JGeometry(3007, 54004, elemInfo, ordinates);
    m_geom.tfm_PopularMercator_to_8307(true);
    m_geom.setSRID(4327);

    m_textureCoords = texcoords;
    
    return true;
    
  }
  
  @Override
  public Object
  next ()
  {
    // At MAX_LEVEL_OF_DETAIL no detail generator is attached, so level-18 tiles cannot be refined
    // and the child constructor's range check is never reached.
    return new Sdo3dTuple(m_theme, m_id, m_data, m_geom, null, null, null, null, m_textureId,
        m_textureCoords, m_lod==MAX_LEVEL_OF_DETAIL ? null : new MVDetailIteratorGenerator((DbThemeOfMapTiles)
          m_theme, m_lod, m_currentTileX, m_currentTileY), m_lod);
  }
      
  /**
   * Holds only the parent tile's level and position; each getIterator call builds a new iterator
   * over the four tiles beneath it.
   */
  public static class
  MVDetailIteratorGenerator
  implements SdoIteratorGenerator
  {

    private final DbThemeOfMapTiles m_mvTheme;
    private final int m_generalizedTileZoomLevel;
    private final long m_generalizedTileX;
    private final long m_generalizedTileY;

    protected
    MVDetailIteratorGenerator (DbThemeOfMapTiles mvTheme, int generalizedTileZoomLevel,
        long generalizedTileX, long generalizedTileY)
    {
      m_mvTheme = mvTheme;
      m_generalizedTileZoomLevel = generalizedTileZoomLevel;
      m_generalizedTileX = generalizedTileX;
      m_generalizedTileY = generalizedTileY;
    }

    public SdoIterator
    getIterator ()
    {
      return new SdoIteratorFromMVMapTileServer(m_mvTheme, m_generalizedTileZoomLevel, m_generalizedTileX, m_generalizedTileY);
    }

  } 
  
}
