/*
 * Checks how TIN blocks are cut to map tiles at level 9 of detail, in three tests. The first takes
 * the tile holding the TIN's centre and checks that the clipped points lie inside the tile's
 * Mercator square, that their texture coordinates match their place across it, and that the pieces
 * cover as much of the tile as the TIN does. The second builds blocks from hand-written BLOBs
 * whose points carry a fourth ordinate. The third loads shapes for every tile reached from the
 * TIN's extent. Tile columns and rows come from MapTileTestSupport.tileAt and tileBounds, and are
 * matched against entries 1 and 2 of a tuple's id.
 */
package oracle.spatial.sdovis3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Shape3D;
import javax.sql.rowset.serial.SerialBlob;

import oracle.jdbc.OracleBlob;
import oracle.spatial.sdovis3d.db.DbThemeOfTINMapTiles;
import oracle.spatial.sdovis3d.db.Vis3DSchema;
import oracle.sql.BLOB;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A TIN textured with map tiles, cut to a map tile that lies across it: the TIN iterator clips the
 * TIN's blocks to the tile and TileMapBoundsinBlocks keeps the part inside the tile, in the
 * theme's longitude and latitude, with texture coordinates relative to the tile.
 */
public class TileMapBoundsinBlocksTest {
  /**
   * Level 9 gives tiles 2 * 20037508 / 2^10, about 39136 Mercator units wide; the first test
   * asserts that this is narrower than the TIN.
   */
  private static final int LOD = 9;

  @BeforeClass
  public static void openDemo() throws Exception {
    // Runs once for the class, so all three tests share one schema, one tile server and the same
    // theme objects.
    MapTileTestSupport.openDemo("TILES_TIN", "Haleakala textured");
  }

  @Test
  public void tinBlockCutToTile() throws Exception {
    DbThemeOfTINMapTiles theme
      = (DbThemeOfTINMapTiles) Vis3DSchema.getSchema().getSceneManager().lookupTheme("Haleakala TIN textured");
    // Treated as Mercator minX, minY, maxX, maxY: it is converted to longitude and latitude, and
    // also compared directly with tile bounds.
    double[] tin = theme.gettinextentArray();
    double[] tinLonLatMin = MapTileTestSupport.lonLat(tin[0], tin[1]);
    double[] tinLonLatMax = MapTileTestSupport.lonLat(tin[2], tin[3]);
    // The tile holding the centre of the TIN's longitude and latitude extent.
    long[] tile = MapTileTestSupport.tileAt(LOD, (tinLonLatMin[0] + tinLonLatMax[0]) / 2, (tinLonLatMin[1] + tinLonLatMax[1]) / 2);
    double[] bounds = MapTileTestSupport.tileBounds(LOD, tile[0], tile[1]);
    // the tile is narrower than the TIN, so the TIN's blocks reach out of it
    assertTrue(bounds[0] > tin[0] && bounds[2] < tin[2]);

    // The iterator works one level up, so column and row are halved with integer division (column
    // 101 gives parent 50); it yields that parent's child tiles, and the loop keeps the one whose
    // id matches.
    SdoIterator it = new SdoIteratorFromTINMapTileServer(theme, LOD - 1, tile[0] / 2, tile[1] / 2);
    TINBlock block = null;
    while (it.hasNext()) {
      SdoIterator.Sdo3dTuple t = (SdoIterator.Sdo3dTuple) it.next();
      // Entries 1 and 2 of the id hold column and row; block stays null if no tuple matches.
      if (Long.parseLong(t.getId().m_id[1]) == tile[0] && Long.parseLong(t.getId().m_id[2]) == tile[1])
        block = t.getTINBlock();
    }
    assertNotNull(block);
    TileMapBoundsinBlocks inTile = block.getTileMapBounds(0);
    assertSame(block.getTexture(), inTile.getTextureinTile());
    assertNotNull(inTile.getTextureinTile());

    // Mercator x of every block point, stride 3; at least one must fall outside the tile so that
    // the clipping has real work to do.
    double[] blockMercator = block.getmcoordsMercator();
    boolean blockReachesOut = false;
    for (int i = 0; i < blockMercator.length; i += 3)
      blockReachesOut |= blockMercator[i] < bounds[0] || blockMercator[i] > bounds[2];
    assertTrue(blockReachesOut);

    // Stored as longitude, latitude, elevation triples; a length that is a multiple of 9 means
    // whole triangles, and the texture array holds three values per vertex.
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
      // Texture u is the point's fraction across the tile: a vertex a quarter of the way from minX
      // gives 0.25.
      assertEquals((m[0] - bounds[0]) / width, tex[i], 1e-5);
      assertEquals((m[1] - bounds[1]) / height, tex[i + 1], 1e-5);
      assertEquals(0f, tex[i + 2], 0f);
      assertTrue(coords[i + 2] > 0);
      // At the first vertex of each triangle, add its area from the shoelace formula on (u, v);
      // for example (0,0), (1,0), (1,1) gives 0.5.
      if (i % 9 == 0) {
        // area of the triangle in texture space: the pieces of the cut triangles cover it wholly
        area += Math.abs((tex[i + 3] - tex[i]) * (tex[i + 7] - tex[i + 1])
                         - (tex[i + 6] - tex[i]) * (tex[i + 4] - tex[i + 1])) / 2;
      }
    }
    // the part of the tile the TIN covers
    double covered = (Math.min(bounds[2], tin[2]) - Math.max(bounds[0], tin[0])) / width
      * (Math.min(bounds[3], tin[3]) - Math.max(bounds[1], tin[1])) / height;
    // The covered fraction is the product of the x and y overlap fractions; since the tile lies
    // within the TIN horizontally, the x factor is 1.
    assertEquals(covered, area, 1e-3);
  }

  /** One triangle, its points with a fourth ordinate: the point BLOB, then the id BLOB. */
  private static OracleBlob[] triangleWithMeasures(double[] xyz) throws Exception {
    // Each point gets three ordinates, a fourth double of 42 and two ints (1, i), 40 bytes in all;
    // the id BLOB repeats only the two ints.
    ByteArrayOutputStream points = new ByteArrayOutputStream(), ids = new ByteArrayOutputStream();
    DataOutputStream p = new DataOutputStream(points), t = new DataOutputStream(ids);
    for (int i = 0; i < 3; i++) {
      for (int k = 0; k < 3; k++)
        p.writeDouble(xyz[3 * i + k]);
      p.writeDouble(42);
      p.writeInt(1);
      p.writeInt(i);
      t.writeInt(1);
      t.writeInt(i);
    }
    return new OracleBlob[] { new BLOB(new SerialBlob(points.toByteArray())), new BLOB(new SerialBlob(ids.toByteArray())) };
  }

  @Test
  public void pointsWithMoreThanThreeOrdinates() throws Exception {
    // At this level a tile spans about 0.35 degrees of longitude, against the triangle's 0.1, and
    // the assertions expect no point to be cut off.
    double[] xyz = { -156.4, 20.6, 100, -156.3, 20.6, 200, -156.3, 20.7, 300 };
    long[] tile = MapTileTestSupport.tileAt(LOD, -156.35, 20.65);
    double[] bounds = MapTileTestSupport.tileBounds(LOD, tile[0], tile[1]);
    OracleBlob[] blobs = triangleWithMeasures(xyz);
    // The id BLOB is passed before the point BLOB; getmcoords must return only x, y and z,
    // dropping the fourth ordinate.
    TINBlock clipped = new TINBlock(new OracleBlob[] { blobs[1] }, new OracleBlob[] { blobs[0] }, 4, LOD, tile[0], tile[1],
                                    bounds[0], bounds[1], bounds[2], bounds[3]);
    assertArrayEquals(xyz, clipped.getmcoords(), 0);
    assertEquals(3, clipped.getNumPoints());
    // Re-cutting the block to the same bounds with its own exterior edges must still keep three
    // points.
    assertEquals(3, new TINBlock(clipped, bounds, clipped.getExteriorEdges()).getNumPoints());

    blobs = triangleWithMeasures(xyz);
    TINBlock block = new TINBlock(1, 1, blobs[1], blobs[0], 4, Vis3DSchema.getSchema().getSceneManager().lookupTheme("Haleakala TIN"),
                                  "1", 3, 3, "TIN_BLOCKS_HAWAII_4326");
    assertArrayEquals(xyz, block.getmcoords(), 0);
    assertEquals(3, block.getNumPoints());
    // The three vertices map to texture corners (0,0), (1,0) and (1,1), matching their west/east
    // and south/north order.
    assertArrayEquals(new float[] { 0, 0, 0, 1, 0, 0, 1, 1, 0 }, block.getTextureCoordinates(), 1e-6f);
  }

  /** The TIN's blocks cut to each map tile of the level of detail that meets the TIN. */
  private static List<TINBlock> blocksCutToTiles(DbThemeOfTINMapTiles theme, int lod) {
    double[] tin = theme.gettinextentArray();
    double[] min = MapTileTestSupport.lonLat(tin[0], tin[1]), max = MapTileTestSupport.lonLat(tin[2], tin[3]);
    // The corners of the TIN's extent give the first and last tile; halving them gives the parent
    // range, so columns 100 to 103 become parents 50 to 51.
    long[] first = MapTileTestSupport.tileAt(lod, min[0], min[1]), last = MapTileTestSupport.tileAt(lod, max[0], max[1]);
    List<TINBlock> blocks = new ArrayList<TINBlock>();
    for (long x = first[0] / 2; x <= last[0] / 2; x++) {
      for (long y = first[1] / 2; y <= last[1] / 2; y++) {
        SdoIterator it = new SdoIteratorFromTINMapTileServer(theme, lod - 1, x, y);
        while (it.hasNext()) {
          TINBlock block = ((SdoIterator.Sdo3dTuple) it.next()).getTINBlock();
          // Tuples without a TIN block are skipped.
          if (block != null)
            blocks.add(block);
        }
      }
    }
    return blocks;
  }

  /** The tile's shape, with normals: a texture coordinate within the tile for every vertex. */
  private static void assertTileShape(DbThemeOfTINMapTiles theme, TINBlock block) {
    Shape3D[] shape = GeometryLoader_TINBlock.LOADER.loadNodeBG(theme, block, new Vis3dNavigation.Point3dJ3dLocal(), new double[1],
                                                                theme.getTargetSRID(), new Appearance(), null, false, true);
    GeometryArray g = (GeometryArray) shape[0].getGeometry();
    // At least one vertex for each clipped coordinate triple.
    assertTrue(g.getVertexCount() >= block.getTileMapBounds(0).getCoordinatesIntersectioninTileforTINs().length / 3);
    assertTrue((g.getVertexFormat() & GeometryArray.NORMALS) != 0);
    // Three texture values per vertex; each must lie in [0, 1] with 1e-3 tolerance.
    float[] tex = new float[3 * g.getVertexCount()];
    g.getTextureCoordinates(0, 0, tex);
    for (float t : tex)
      assertTrue(t >= -1e-3f && t <= 1 + 1e-3f);
  }

  @Test
  public void tileShapesAlongTheEdgesOfTheTin() throws Exception {
    DbThemeOfTINMapTiles theme
      = (DbThemeOfTINMapTiles) Vis3DSchema.getSchema().getSceneManager().lookupTheme("Haleakala TIN textured");
    int withEdges = 0;
    for (TINBlock block : blocksCutToTiles(theme, LOD)) {
      withEdges += block.getExteriorEdges().isEmpty() ? 0 : 1;
      assertTileShape(theme, block);
    }
    // At level 9, eight of the cut blocks touch the TIN's exterior edges.
    assertEquals(8, withEdges);

    // detail from zoom 6 on: one tile holds the whole TIN, its left, right and horizon edges
    org.w3c.dom.Element generalization
      = (org.w3c.dom.Element) theme.m_definition.getElementsByTagNameNS("*", "generalization").item(0);
    String activationDistance = generalization.getAttribute("activationDistance");
    // The theme's definition is changed in place and restored in finally, so the test's other
    // tiles and later tests see the original value.
    generalization.setAttribute("activationDistance", "29297");
    try {
      List<TINBlock> blocks = blocksCutToTiles(theme, 6);
      assertEquals(1, blocks.size());
      // A single tile holding the whole TIN must carry both left and right edges.
      assertTrue(blocks.get(0).getleftedgescount() > 0 && blocks.get(0).getrightedgescount() > 0);
      assertTileShape(theme, blocks.get(0));
    } finally {
      generalization.setAttribute("activationDistance", activationDistance);
    }
  }
}
