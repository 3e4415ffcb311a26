package oracle.spatial.sdovis3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import oracle.spatial.sdovis3d.db.DbThemeOfTINMapTiles;
import oracle.spatial.sdovis3d.db.Vis3DSchema;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A TIN textured with map tiles, cut to a map tile that lies across it: the TIN iterator clips the
 * TIN's blocks to the tile and TileMapBoundsinBlocks keeps the part inside the tile, in the
 * theme's longitude and latitude, with texture coordinates relative to the tile.
 */
public class TileMapBoundsinBlocksTest {
  private static final int LOD = 9;

  @BeforeClass
  public static void openDemo() throws Exception {
    MapTileTestSupport.openDemo("TILES_TIN", "Haleakala textured");
  }

  @Test
  public void tinBlockCutToTile() throws Exception {
    DbThemeOfTINMapTiles theme
      = (DbThemeOfTINMapTiles) Vis3DSchema.getSchema().getSceneManager().lookupTheme("Haleakala TIN textured");
    double[] tin = theme.gettinextentArray();
    double[] tinLonLatMin = MapTileTestSupport.lonLat(tin[0], tin[1]);
    double[] tinLonLatMax = MapTileTestSupport.lonLat(tin[2], tin[3]);
    long[] tile = MapTileTestSupport.tileAt(LOD, (tinLonLatMin[0] + tinLonLatMax[0]) / 2, (tinLonLatMin[1] + tinLonLatMax[1]) / 2);
    double[] bounds = MapTileTestSupport.tileBounds(LOD, tile[0], tile[1]);
    // the tile is narrower than the TIN, so the TIN's blocks reach out of it
    assertTrue(bounds[0] > tin[0] && bounds[2] < tin[2]);

    SdoIterator it = new SdoIteratorFromTINMapTileServer(theme, LOD - 1, tile[0] / 2, tile[1] / 2);
    TINBlock block = null;
    while (it.hasNext()) {
      SdoIterator.Sdo3dTuple t = (SdoIterator.Sdo3dTuple) it.next();
      if (Long.parseLong(t.getId().m_id[1]) == tile[0] && Long.parseLong(t.getId().m_id[2]) == tile[1])
        block = t.getTINBlock();
    }
    assertNotNull(block);
    TileMapBoundsinBlocks inTile = block.getTileMapBounds(0);
    assertSame(block.getTexture(), inTile.getTextureinTile());
    assertNotNull(inTile.getTextureinTile());

    double[] blockMercator = block.getmcoordsMercator();
    boolean blockReachesOut = false;
    for (int i = 0; i < blockMercator.length; i += 3)
      blockReachesOut |= blockMercator[i] < bounds[0] || blockMercator[i] > bounds[2];
    assertTrue(blockReachesOut);

    double[] coords = inTile.getCoordinatesIntersectioninTileforTINs();
    float[] tex = inTile.getTextureCoordinates();
    assertTrue(coords.length > 0);
    assertEquals(0, coords.length % 9);
    assertEquals(coords.length, tex.length);

    double width = bounds[2] - bounds[0], height = bounds[3] - bounds[1];
    double area = 0;
    for (int i = 0; i < coords.length; i += 3) {
      // longitude and latitude inside the tile, the texture coordinates of the same place
      double[] m = MapTileTestSupport.mercator(coords[i], coords[i + 1]);
      assertTrue(m[0] >= bounds[0] - 1e-3 && m[0] <= bounds[2] + 1e-3);
      assertTrue(m[1] >= bounds[1] - 1e-3 && m[1] <= bounds[3] + 1e-3);
      assertEquals((m[0] - bounds[0]) / width, tex[i], 1e-5);
      assertEquals((m[1] - bounds[1]) / height, tex[i + 1], 1e-5);
      assertEquals(0f, tex[i + 2], 0f);
      assertTrue(coords[i + 2] > 0);
      if (i % 9 == 0) {
        // area of the triangle in texture space: the pieces of the cut triangles cover it wholly
        area += Math.abs((tex[i + 3] - tex[i]) * (tex[i + 7] - tex[i + 1])
                         - (tex[i + 6] - tex[i]) * (tex[i + 4] - tex[i + 1])) / 2;
      }
    }
    // the part of the tile the TIN covers
    double covered = (Math.min(bounds[2], tin[2]) - Math.max(bounds[0], tin[0])) / width
      * (Math.min(bounds[3], tin[3]) - Math.max(bounds[1], tin[1])) / height;
    assertEquals(covered, area, 1e-3);
  }
}
