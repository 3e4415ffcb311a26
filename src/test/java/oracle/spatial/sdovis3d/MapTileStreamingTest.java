package oracle.spatial.sdovis3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.media.j3d.Appearance;
import javax.media.j3d.Texture;

import oracle.spatial.sdovis3d.db.DbTheme;
import oracle.spatial.sdovis3d.db.SharedDbTextures;
import oracle.spatial.sdovis3d.db.Vis3DSchema;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The external map-tile theme streams its tiles (SdoIteratorFromMVMapTileServer): one feature
 * per tile, keyed and textured by (level, column, row), covering its share of the world, and
 * refined into the four tiles beneath it.
 */
public class MapTileStreamingTest {

  @BeforeClass
  public static void openDemo() throws Exception {
    MapTileTestSupport.openDemo("TILES_MV", "Oahu");
  }

  private static List<SdoIterator.Sdo3dTuple> tiles(SdoIterator it) {
    List<SdoIterator.Sdo3dTuple> tiles = new ArrayList<SdoIterator.Sdo3dTuple>();
    while (it.hasNext())
      tiles.add((SdoIterator.Sdo3dTuple) it.next());
    return tiles;
  }

  private static void assertTile(SdoIterator.Sdo3dTuple tile, int lod, long x, long y) {
    String[] id = new String[] { Integer.toString(lod), Long.toString(x), Long.toString(y) };
    assertArrayEquals(id, tile.getId().m_id);
    assertEquals(tile.getId(), tile.getTextureId());
    assertEquals(lod, tile.getLodOnMapTileScale());
    // the tile's square, back in longitude and latitude
    double[] bounds = MapTileTestSupport.tileBounds(lod, x, y);
    double[] min = MapTileTestSupport.lonLat(bounds[0], bounds[1]);
    double[] max = MapTileTestSupport.lonLat(bounds[2], bounds[3]);
    double[] mbr = tile.getGeom().getMBR();
    assertEquals(min[0], mbr[0], 1e-6);
    assertEquals(min[1], mbr[1], 1e-6);
    assertEquals(max[0], mbr[3], 1e-6);
    assertEquals(max[1], mbr[4], 1e-6);
    // two texture coordinates per ring vertex, spanning the tile from 0 to 1
    float[] tex = tile.getTextureCoords();
    assertEquals(tile.getGeom().getOrdinatesArray().length / 3 * 2, tex.length);
    float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
    for (float t : tex) {
      lo = Math.min(lo, t);
      hi = Math.max(hi, t);
    }
    assertEquals(0f, lo, 0f);
    assertEquals(1f, hi, 1e-6f);
  }

  @Test
  public void tilesWithTheirTextureIds() throws Exception {
    DbTheme theme = Vis3DSchema.getSchema().getSceneManager().lookupTheme("Map tiles");
    List<SdoIterator.Sdo3dTuple> level0 = tiles(theme.getVis3dDataFromDb());
    assertEquals(4, level0.size());
    for (int i = 0; i < 4; i++)
      assertTile(level0.get(i), 0, i % 2, i / 2);

    // the tile east of Greenwich and north of the equator is refined into the four beneath it
    SdoIterator.Sdo3dTuple northEast = level0.get(3);
    List<SdoIterator.Sdo3dTuple> level1 = tiles(northEast.getDetail());
    assertEquals(4, level1.size());
    for (int i = 0; i < 4; i++)
      assertTile(level1.get(i), 1, 2 + i % 2, 2 + i / 2);

    // the texture of a tile, loaded from the tile server by its id
    Appearance appearance = new Appearance();
    appearance.setCapability(Appearance.ALLOW_TEXTURE_READ);
    appearance.setCapability(Appearance.ALLOW_TEXTURE_WRITE);
    SharedDbTextures.requestLoadingOfSharedTexture(theme, northEast.getTextureId(), appearance);
    for (int wait = 0; wait < 100 && SharedDbTextures.m_cacheTextureRequests.isEmpty(); wait++)
      Thread.sleep(100);
    assertTrue(SharedDbTextures.m_cacheTextureRequests.size() > 0);
    while (SharedDbTextures.m_cacheTextureRequests.size() > 0)
      SharedDbTextures.m_cacheTextureRequests.remove(0).execute();
    Texture texture = appearance.getTexture();
    assertNotNull(texture);
    assertEquals(256, texture.getWidth());
  }
}
