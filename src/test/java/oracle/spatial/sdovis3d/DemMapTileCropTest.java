/*
 * Tests a DEM theme textured with map tiles, "Oahu DEM textured", through the iterator that serves
 * it tile by tile. MapTileTestSupport gives the tile column and row at a level for a point, a
 * tile's bounds in the same units as its mercator() conversion, and lonLat() back to degrees. Each
 * iteration asks for the parent tile at LOD - 1 and so gets its child tiles at LOD. Some tests
 * rename tables or columns, or shift DEM ids, and undo the change in a finally block so later
 * tests find the demo intact.
 */
package oracle.spatial.sdovis3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;

import oracle.spatial.sdovis3d.db.DbSceneManager;
import oracle.spatial.sdovis3d.db.DbThemeOfDEMMapTiles;
import oracle.spatial.sdovis3d.db.Vis3DSchema;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A DEM textured with map tiles, cropped to a map tile that lies across it
 * (SdoIteratorFromDEMMapTileServer.queryCropDem): the crop is the part of the DEM in the tile, and
 * the tile's DEM block holds its heights there.
 */
public class DemMapTileCropTest {
  /**
   * The iterators are asked for level LOD - 1 and yield their child tiles at this level.
   */
  private static final int LOD = 8;
  /** Ka'ala, the highest summit of the demo DEM, 1220 m over the sea floor. */
  private static final double SUMMIT_LON = -158.1456, SUMMIT_LAT = 21.5069;

  @BeforeClass
  public static void openDemo() throws Exception {
    // Opens the demo data set shared by all tests; each test looks its theme up again through the
    // schema.
    MapTileTestSupport.openDemo("TILES_DEM", "Oahu textured");
  }

  @Test
  public void demCroppedToTile() throws Exception {
    DbThemeOfDEMMapTiles theme
      = (DbThemeOfDEMMapTiles) Vis3DSchema.getSchema().getSceneManager().lookupTheme("Oahu DEM textured");
    // Entries 0 and 1 are the DEM's minimum longitude and latitude, 2 and 3 its maximum.
    double[] dem = theme.getdemextentArray();
    long[] tile = MapTileTestSupport.tileAt(LOD, SUMMIT_LON, SUMMIT_LAT);
    double[] bounds = MapTileTestSupport.tileBounds(LOD, tile[0], tile[1]);
    // Tile bounds are minimum x, minimum y, maximum x, maximum y; each corner is converted back to
    // longitude and latitude.
    double[] min = MapTileTestSupport.lonLat(bounds[0], bounds[1]);
    double[] max = MapTileTestSupport.lonLat(bounds[2], bounds[3]);
    // the tile lies across the DEM's eastern and northern edges
    assertTrue(min[0] > dem[0] && max[0] > dem[2] && min[1] > dem[1] && max[1] > dem[3]);

    // Halving column and row gives the parent tile: a child at column 250, row 113 has parent 125,
    // 56, whose children are columns 250 and 251, rows 112 and 113.
    SdoIteratorFromDEMMapTileServer it = new SdoIteratorFromDEMMapTileServer(theme, LOD - 1, tile[0] / 2, tile[1] / 2);
    DEMBlock block = null;
    double[] crop = null;
    while (it.hasNext()) {
      SdoIterator.Sdo3dTuple t = (SdoIterator.Sdo3dTuple) it.next();
      // The tuple id holds the tile's column in entry 1 and its row in entry 2.
      if (Long.parseLong(t.getId().m_id[1]) == tile[0] && Long.parseLong(t.getId().m_id[2]) == tile[1]) {
        block = t.getDEMBlock();
        // Read right after next() returned the summit's tile, before the iterator moves on to
        // another tile.
        crop = it.getDemIntersected4327();
      }
    }
    assertNotNull(block);

    // the crop is the tile's share of the DEM
    assertEquals(min[0], crop[0], 1e-6);
    assertEquals(min[1], crop[1], 1e-6);
    assertEquals(dem[2], crop[2], 1e-6);
    assertEquals(dem[3], crop[3], 1e-6);

    // the block's triangles lie in the crop, one cell of slack, and rise to the summit in it
    double[] coords = block.getRasterBlockCoords();
    assertTrue(coords.length > 0);
    // One cell of a 64 by 64 grid over the DEM extent, used as the slack allowed outside the crop.
    double cellX = (dem[2] - dem[0]) / 64, cellY = (dem[3] - dem[1]) / 64;
    double top = 0;
    for (int i = 0; i < coords.length; i += 3) {
      assertTrue(coords[i] >= crop[0] - cellX && coords[i] <= crop[2] + cellX);
      assertTrue(coords[i + 1] >= crop[1] - cellY && coords[i + 1] <= crop[3] + cellY);
      top = Math.max(top, coords[i + 2]);
    }
    // Ka'ala is 1220 m, so the highest z must fall between 1000 and 1300.
    assertTrue("summit height " + top, top > 1000 && top < 1300);
  }

  /** A failed query of the DEM's extent, size or pyramid levels fails the theme instead of zeroing it. */
  @Test
  public void failedQueriesFailTheTheme() throws Exception {
    DbThemeOfDEMMapTiles theme
      = (DbThemeOfDEMMapTiles) Vis3DSchema.getSchema().getSceneManager().lookupTheme("Oahu DEM textured");
    Statement stmt = Vis3DSchema.getSchema().getConnection().createStatement();
    // With the DEM column renamed, both extent queries must throw; fail() is reached only if a
    // call returns, and its AssertionError is not a RuntimeException, so it escapes the catch.
    stmt.execute("alter table DEMS_HAWAII_4326 alter column DEM rename to DEM_AWAY");
    try {
      try {
        fail("extent " + Arrays.toString(theme.getDemSpatialExtent()));
      } catch (RuntimeException expected) {
      }
      try {
        fail("size " + Arrays.toString(theme.getDemPixelExtent()));
      } catch (RuntimeException expected) {
      }
    } finally {
      stmt.execute("alter table DEMS_HAWAII_4326 alter column DEM_AWAY rename to DEM");
    }
    // Without its block table the theme's constructor must throw, rather than build a theme with
    // empty values.
    stmt.execute("alter table RDT_HAWAII rename to RDT_AWAY");
    try {
      new DbThemeOfDEMMapTiles("Oahu DEM textured", "SCOTT", "no block table", new String[] { "SCOTT", "DEMS_HAWAII_4326" },
                               "DEM", 4, theme.m_definition, true);
      fail("theme built without its block table");
    } catch (RuntimeException expected) {
    } finally {
      stmt.execute("alter table RDT_AWAY rename to RDT_HAWAII");
      stmt.close();
    }
  }

  @Test
  public void demCroppedFromItsThemesTable() throws Exception {
    Statement s = Vis3DSchema.getSchema().getConnection().createStatement();
    // Builds a copy of the demo's DEM table, with its own geometry metadata row and a theme whose
    // definition names the copy in place of the demo's table.
    s.execute("drop table if exists OAHU_DEMS");
    s.execute("create table OAHU_DEMS (DEM_ID NUMBER(10) PRIMARY KEY, DEM JAVA_OBJECT)");
    s.execute("insert into OAHU_DEMS select DEM_ID, DEM from DEMS_HAWAII_4326");
    s.execute("delete from ALL_SDO_GEOM_METADATA where TABLE_NAME = 'OAHU_DEMS'");
    s.execute("insert into ALL_SDO_GEOM_METADATA (OWNER, TABLE_NAME, COLUMN_NAME, SRID)"
              + " select OWNER, 'OAHU_DEMS', COLUMN_NAME, SRID from ALL_SDO_GEOM_METADATA where TABLE_NAME = 'DEMS_HAWAII_4326'");
    s.execute("delete from USER_SDO_3DTHEMES where NAME = 'Oahu DEM moved'");
    s.execute("insert into USER_SDO_3DTHEMES (NAME, THEME_TYPE, DESCRIPTION, BASE_TABLE, THEME_COLUMN, DEFINITION)"
              + " select 'Oahu DEM moved', THEME_TYPE, DESCRIPTION, 'OAHU_DEMS', THEME_COLUMN,"
              + " replace(DEFINITION, 'DEMS_HAWAII_4326', 'OAHU_DEMS') from USER_SDO_3DTHEMES where NAME = 'Oahu DEM textured'");
    // A new DbSceneManager looks up the theme just inserted.
    DbThemeOfDEMMapTiles theme = (DbThemeOfDEMMapTiles) new DbSceneManager().lookupTheme("Oahu DEM moved");
    // the demo's table holds its DEM under id 2 now
    s.execute("update DEMS_HAWAII_4326 set DEM_ID = DEM_ID + 1");
    try {
      long[] tile = MapTileTestSupport.tileAt(LOD, SUMMIT_LON, SUMMIT_LAT);
      SdoIteratorFromDEMMapTileServer it = new SdoIteratorFromDEMMapTileServer(theme, LOD - 1, tile[0] / 2, tile[1] / 2);
      double top = 0;
      while (it.hasNext()) {
        DEMBlock block = ((SdoIterator.Sdo3dTuple) it.next()).getDEMBlock();
        // Tiles without a block add no heights.
        double[] coords = block == null ? new double[0] : block.getRasterBlockCoords();
        // Starting at index 2 visits only the z value of each triple.
        for (int i = 2; i < coords.length; i += 3)
          top = Math.max(top, coords[i]);
      }
      assertTrue("summit height " + top, top > 1000 && top < 1300);
    } finally {
      s.execute("update DEMS_HAWAII_4326 set DEM_ID = DEM_ID - 1");
    }
  }

  /**
   * Returns the blocks of the four child tiles around the summit, skipping tiles that have none.
   */
  private static List<DEMBlock> tileBlocks(DbThemeOfDEMMapTiles theme) {
    long[] tile = MapTileTestSupport.tileAt(LOD, SUMMIT_LON, SUMMIT_LAT);
    SdoIteratorFromDEMMapTileServer it = new SdoIteratorFromDEMMapTileServer(theme, LOD - 1, tile[0] / 2, tile[1] / 2);
    List<DEMBlock> blocks = new ArrayList<DEMBlock>();
    while (it.hasNext()) {
      DEMBlock block = ((SdoIterator.Sdo3dTuple) it.next()).getDEMBlock();
      if (block != null)
        blocks.add(block);
    }
    return blocks;
  }

  private static GeometryArray shapeOf(DbThemeOfDEMMapTiles theme, DEMBlock block) {
    // loadNodeBG returns an array of shapes; only the first one's geometry is examined.
    return (GeometryArray) GeometryLoader_DEMBlock.LOADER.loadNodeBG(theme, block, new Vis3dNavigation.Point3dJ3dLocal(), new double[1],
                                                                    theme.getTargetSRID(), new Appearance(), null, true, true)[0].getGeometry();
  }

  /**
   * The tile blocks' shapes, with normals: the triangles added along the exterior edges take the
   * texture coordinates of their places in the tile, as the block's own vertices do.
   */
  @Test
  public void tileBlockShapes() throws Exception {
    DbThemeOfDEMMapTiles theme
      = (DbThemeOfDEMMapTiles) Vis3DSchema.getSchema().getSceneManager().lookupTheme("Oahu DEM textured");
    List<DEMBlock> blocks = tileBlocks(theme);
    assertEquals(4, blocks.size());
    for (DEMBlock block : blocks) {
      assertTrue(block.getExteriorEdges().size() > 0);
      GeometryArray shape = shapeOf(theme, block);
      assertTrue((shape.getVertexFormat() & GeometryArray.NORMALS) != 0);
      // More vertices than block points, because triangles are added along the exterior edges.
      assertTrue(shape.getVertexCount() > block.getNumPoints());
      Map<String, String> texAt = new HashMap<String, String>();
      double[] xyz = new double[3];
      float[] tex = new float[3];
      for (int v = 0; v < shape.getVertexCount(); v++) {
        shape.getCoordinate(v, xyz);
        shape.getTextureCoordinate(0, v, tex);
        // Texture coordinates must lie within the tile, 0 to 1, allowing 1e-3 of rounding.
        assertTrue(tex[0] > -1e-3 && tex[0] < 1.001 && tex[1] > -1e-3 && tex[1] < 1.001);
        // Positions are keyed to 0.01 and texture coordinates to 1e-4, so a place reached twice,
        // by a block vertex and an edge triangle, must carry the same texture coordinates.
        String where = Math.round(xyz[0] * 100) + " " + Math.round(xyz[1] * 100) + " " + Math.round(xyz[2] * 100);
        String what = Math.round(tex[0] * 1e4) + " " + Math.round(tex[1] * 1e4);
        String before = texAt.put(where, what);
        assertTrue(where + ": " + before + " and " + what, before == null || before.equals(what));
      }
    }
  }

  /** A block with exterior edges on the left and the right, with and without horizon edges. */
  @Test
  public void tileBlockWithLeftAndRightEdges() throws Exception {
    DbThemeOfDEMMapTiles theme
      = (DbThemeOfDEMMapTiles) Vis3DSchema.getSchema().getSceneManager().lookupTheme("Oahu DEM textured");
    // Both passes add a twin for each left or right edge; the pass without horizon also drops
    // every other edge.
    for (boolean horizon : new boolean[] { true, false }) {
      for (DEMBlock block : tileBlocks(theme)) {
        Hashtable edges = block.getExteriorEdges();
        // Iterates over a copy of the keys, since the loop puts into and removes from the table it
        // walks.
        for (Object key : new ArrayList<Object>(edges.keySet())) {
          // each left or right edge gets a twin on the other side, beside it
          DEMBlock.Edges e = (DEMBlock.Edges) key;
          String twin = e.getEdgeType().equals("left") ? "right" : e.getEdgeType().equals("right") ? "left" : null;
          if (twin != null) {
            // The twin lies 1e-4 east of the edge, with the opposite side, and is stored as both
            // key and value.
            DEMBlock.Edges t = block.new Edges(0, 0, 0, 0, e.getx1() + 1e-4, e.gety1(), e.getz1(), e.getx2() + 1e-4, e.gety2(), e.getz2(), "p1p2", twin);
            edges.put(t, t);
          } else if (!horizon)
            edges.remove(e);
        }
        // The shape must still build, keeping at least the block's own points.
        assertTrue(shapeOf(theme, block).getVertexCount() >= block.getNumPoints());
      }
    }
  }

  /** The texture of a single triangle in one map tile: its vertices at their places in the tile. */
  @Test
  public void textureOfOneTriangle() throws Exception {
    DbThemeOfDEMMapTiles theme
      = (DbThemeOfDEMMapTiles) Vis3DSchema.getSchema().getSceneManager().lookupTheme("Oahu DEM textured");
    // Three x, y, z vertices: the summit, one half a degree east, one 0.2 east and 0.4 north,
    // spanning about half a degree.
    double[] triangle = { SUMMIT_LON, SUMMIT_LAT, 1200, SUMMIT_LON + 0.5, SUMMIT_LAT, 10, SUMMIT_LON + 0.2, SUMMIT_LAT + 0.4, 10 };
    int lod = 4;
    // At level 4 the whole triangle is expected to fall in a single map tile.
    TextureLoaderForDEMsAndTINs loader = new TextureLoaderForDEMsAndTINs(triangle, theme, lod, new Hashtable());
    // Runs before the loader is asked whether the triangle fits one tile and for its coordinates.
    loader.TextureGeom();
    assertTrue(loader.isinOneTile());
    long[] tile = MapTileTestSupport.tileAt(lod, SUMMIT_LON, SUMMIT_LAT);
    double[] bounds = MapTileTestSupport.tileBounds(lod, tile[0], tile[1]);
    float[] tex = loader.getTextureCoords();
    for (int i = 0; i < 9; i += 3) {
      double[] m = MapTileTestSupport.mercator(triangle[i], triangle[i + 1]);
      // Each vertex's texture coordinates are its mercator position's fraction of the tile's width
      // and height, e.g. a vertex a quarter of the width east of the tile's west edge gets s =
      // 0.25; they are laid out in the triangle's own stride of 3.
      assertEquals((m[0] - bounds[0]) / (bounds[2] - bounds[0]), tex[i], 1e-5);
      assertEquals((m[1] - bounds[1]) / (bounds[3] - bounds[1]), tex[i + 1], 1e-5);
    }
  }
}
