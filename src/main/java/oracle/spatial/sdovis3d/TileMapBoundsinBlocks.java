/*
 * One map tile's share of a TIN block. The block's triangles come in Popular Mercator x,y with the
 * original z, 9 doubles per triangle. Triangles lying wholly in the tile are kept as they are, the
 * others are cut to the tile's rectangle (z interpolated along the cut edges) and the cut pieces
 * are fanned back into triangles. The kept vertices are converted back from Mercator into the
 * theme's coordinates (4327), and each gets texture coordinates relative to the tile.
 */
package oracle.spatial.sdovis3d;

import javax.media.j3d.Texture2D;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.db.DbTheme;

/** The triangles of a TIN block that lie in one map tile, with the tile's
  texture and the texture coordinates of each vertex within the tile. */
public class TileMapBoundsinBlocks
{

  /**
   * x,y,z of each vertex of the triangles in the tile, 3 vertices per triangle, in 4327.
   */
  protected final double[] m_coords;

  /**
   * s,t,r of each vertex, s and t running from 0 to 1 across the tile, r always 0.
   */
  protected final float[] m_textureCoords;

  protected final Texture2D m_textureinTile;

  /**
   * @param blockCoords the block's triangles in Mercator x,y and z, 9 doubles per triangle
   * @param tileBounds the tile in Mercator: minX, minY, maxX, maxY
   * @param tileWidth the tile's width in Mercator units
   * @param tileHeight the tile's height in Mercator units
   * @param tileTexture the tile's image
   * @param theme the TIN theme the block belongs to
   */
  public
  TileMapBoundsinBlocks (double[] blockCoords, double[] tileBounds,
    double tileWidth, double tileHeight, Texture2D tileTexture, DbTheme theme)
  {
    m_textureinTile = tileTexture;

    // A triangle cut by the four sides of a rectangle has at most 7 corners, so at most 5
    // triangles of 9 doubles each.
    double[] mercator = new double[(blockCoords.length/9) * 5 * 9];
    int numOrds = 0;

    double[] polygon = new double[8*3];
    double[] clipped = new double[8*3];

    for (int i = 0; i + 8 < blockCoords.length; i += 9)
    {
      if (isTriangleInTile(blockCoords, i, tileBounds))
      {
        System.arraycopy(blockCoords, i, mercator, numOrds, 9);
        numOrds += 9;
        continue;
      }

      System.arraycopy(blockCoords, i, polygon, 0, 9);
      int numCorners = 3;

      // Sutherland-Hodgman: cut the polygon by each side of the tile in turn, keeping the part on
      // the tile's side (x >= minX, y >= minY, x <= maxX, y <= maxY).
      for (int side = 0; side < 4 && numCorners > 0; side++)
      {
        int axis = side % 2;
        double limit = tileBounds[side];
        double sign = side < 2 ? 1 : -1;
        int numClipped = 0;

        for (int c = 0; c < numCorners; c++)
        {
          int p = c*3;
          int q = ((c+1) % numCorners)*3;
          double dp = sign*(polygon[p+axis] - limit);
          double dq = sign*(polygon[q+axis] - limit);

          if (dp >= 0)
          {
            System.arraycopy(polygon, p, clipped, numClipped*3, 3);
            numClipped++;
          }
          if ((dp >= 0) != (dq >= 0))
          {
            double f = dp/(dp - dq);
            for (int k = 0; k < 3; k++)
              clipped[numClipped*3 + k] = polygon[p+k] + f*(polygon[q+k] - polygon[p+k]);
            clipped[numClipped*3 + axis] = limit;
            numClipped++;
          }
        }

        double[] swap = polygon;
        polygon = clipped;
        clipped = swap;
        numCorners = numClipped;
      }

      // The cut piece is convex: fan it into triangles from its first corner.
      for (int c = 1; c + 1 < numCorners; c++)
      {
        System.arraycopy(polygon, 0, mercator, numOrds, 3);
        System.arraycopy(polygon, c*3, mercator, numOrds + 3, 6);
        numOrds += 9;
      }
    }

    int numVertices = numOrds/3;

    m_textureCoords = new float[numVertices*3];
    double[] xy = new double[numVertices*2];
    for (int v = 0; v < numVertices; v++)
    {
      m_textureCoords[v*3 + 0] = (float)((mercator[v*3 + 0] - tileBounds[0])/tileWidth);
      m_textureCoords[v*3 + 1] = (float)((mercator[v*3 + 1] - tileBounds[1])/tileHeight);
      m_textureCoords[v*3 + 2] = 0;

      xy[v*2 + 0] = mercator[v*3 + 0];
      xy[v*2 + 1] = mercator[v*3 + 1];
    }

    // All vertices go back from Mercator into 4327 as one multipoint; z stays as it is.
    m_coords = new double[numVertices*3];
    if (numVertices > 0)
    {
      JGeometry geom = new JGeometry(2005, 54004, new int[] {1, 1, numVertices}, xy);
      geom.tfm_PopularMercator_to_8307(true);
      geom.setSRID(4327);
      double[] lonLat = geom.getOrdinatesArray();

      for (int v = 0; v < numVertices; v++)
      {
        m_coords[v*3 + 0] = lonLat[v*2 + 0];
        m_coords[v*3 + 1] = lonLat[v*2 + 1];
        m_coords[v*3 + 2] = mercator[v*3 + 2];
      }
    }
  }

  /**
   * True if all three corners of the triangle starting at i lie in the tile, borders included.
   */
  private static boolean
  isTriangleInTile (double[] coords, int i, double[] tileBounds)
  {
    for (int c = i; c < i + 9; c += 3)
    {
      if (coords[c] < tileBounds[0] || coords[c] > tileBounds[2]
        || coords[c+1] < tileBounds[1] || coords[c+1] > tileBounds[3])
        return false;
    }
    return true;
  }

  /**
   * @return x,y,z of the vertices of the triangles in the tile, in the theme's coordinates
   */
  public double[]
  getCoordinatesIntersectioninTileforTINs ()
  {
    return m_coords;
  }

  /**
   * @return s,t,r of each vertex relative to the tile
   */
  public float[]
  getTextureCoordinates ()
  {
    return m_textureCoords;
  }

  public Texture2D
  getTextureinTile ()
  {
    return m_textureinTile;
  }

}
