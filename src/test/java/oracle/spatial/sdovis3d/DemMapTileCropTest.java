package oracle.spatial.sdovis3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Statement;
import java.util.Arrays;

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
  private static final int LOD = 8;
  /** Ka'ala, the highest summit of the demo DEM, 1220 m over the sea floor. */
  private static final double SUMMIT_LON = -158.1456, SUMMIT_LAT = 21.5069;

  @BeforeClass
  public static void openDemo() throws Exception {
    MapTileTestSupport.openDemo("TILES_DEM", "Oahu textured");
  }

  @Test
  public void demCroppedToTile() throws Exception {
    DbThemeOfDEMMapTiles theme
      = (DbThemeOfDEMMapTiles) Vis3DSchema.getSchema().getSceneManager().lookupTheme("Oahu DEM textured");
    double[] dem = theme.getdemextentArray();
    long[] tile = MapTileTestSupport.tileAt(LOD, SUMMIT_LON, SUMMIT_LAT);
    double[] bounds = MapTileTestSupport.tileBounds(LOD, tile[0], tile[1]);
    double[] min = MapTileTestSupport.lonLat(bounds[0], bounds[1]);
    double[] max = MapTileTestSupport.lonLat(bounds[2], bounds[3]);
    // the tile lies across the DEM's eastern and northern edges
    assertTrue(min[0] > dem[0] && max[0] > dem[2] && min[1] > dem[1] && max[1] > dem[3]);

    SdoIteratorFromDEMMapTileServer it = new SdoIteratorFromDEMMapTileServer(theme, LOD - 1, tile[0] / 2, tile[1] / 2);
    DEMBlock block = null;
    double[] crop = null;
    while (it.hasNext()) {
      SdoIterator.Sdo3dTuple t = (SdoIterator.Sdo3dTuple) it.next();
      if (Long.parseLong(t.getId().m_id[1]) == tile[0] && Long.parseLong(t.getId().m_id[2]) == tile[1]) {
        block = t.getDEMBlock();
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
    double cellX = (dem[2] - dem[0]) / 64, cellY = (dem[3] - dem[1]) / 64;
    double top = 0;
    for (int i = 0; i < coords.length; i += 3) {
      assertTrue(coords[i] >= crop[0] - cellX && coords[i] <= crop[2] + cellX);
      assertTrue(coords[i + 1] >= crop[1] - cellY && coords[i + 1] <= crop[3] + cellY);
      top = Math.max(top, coords[i + 2]);
    }
    assertTrue("summit height " + top, top > 1000 && top < 1300);
  }

  /** A failed query of the DEM's extent, size or pyramid levels fails the theme instead of zeroing it. */
  @Test
  public void failedQueriesFailTheTheme() throws Exception {
    DbThemeOfDEMMapTiles theme
      = (DbThemeOfDEMMapTiles) Vis3DSchema.getSchema().getSceneManager().lookupTheme("Oahu DEM textured");
    Statement stmt = Vis3DSchema.getSchema().getConnection().createStatement();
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
    DbThemeOfDEMMapTiles theme = (DbThemeOfDEMMapTiles) new DbSceneManager().lookupTheme("Oahu DEM moved");
    // the demo's table holds its DEM under id 2 now
    s.execute("update DEMS_HAWAII_4326 set DEM_ID = DEM_ID + 1");
    try {
      long[] tile = MapTileTestSupport.tileAt(LOD, SUMMIT_LON, SUMMIT_LAT);
      SdoIteratorFromDEMMapTileServer it = new SdoIteratorFromDEMMapTileServer(theme, LOD - 1, tile[0] / 2, tile[1] / 2);
      double top = 0;
      while (it.hasNext()) {
        DEMBlock block = ((SdoIterator.Sdo3dTuple) it.next()).getDEMBlock();
        double[] coords = block == null ? new double[0] : block.getRasterBlockCoords();
        for (int i = 2; i < coords.length; i += 3)
          top = Math.max(top, coords[i]);
      }
      assertTrue("summit height " + top, top > 1000 && top < 1300);
    } finally {
      s.execute("update DEMS_HAWAII_4326 set DEM_ID = DEM_ID - 1");
    }
  }
}
