/*
 * Checks three TIN theme behaviours on the demo database. A pyramid-level theme built on a given
 * block table takes its level count and extent from that table. Closing a detail result set also
 * closes its statement. A map-tile theme cannot be built while its block table is missing. Setup
 * builds the demo schema once and gives Vis3DSchema the connection that every test then reaches
 * through Vis3DSchema.getSchema(), and the tests that alter tables restore them in finally blocks.
 */
package oracle.spatial.sdovis3d.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.DriverManager;
import java.sql.Statement;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.driver.OracleDriver;
import oracle.spatial.sdovis3d.SdoId;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.DemoSchema;

/**
 * The TIN themes of the demo read their levels and extents from the TIN's own block table, and
 * release what they open.
 */
public class TinThemesTest {
  private static final String URL = "jdbc:oracle:thin:@localhost:1521:TINTHEMES";

  @BeforeClass
  public static void openDemo() throws Exception {
    DemoSchema.main(new String[] { URL, "SCOTT", "tiger" });
    DriverManager.registerDriver(new OracleDriver());
    Vis3DSchema.setSchema((OracleConnection) DriverManager.getConnection(URL, "SCOTT", "tiger"), null);
  }

  @Test
  public void levelThemeReadsItsOwnBlockTable() throws Exception {
    DbThemeOfTINsByPyramidLevel top
      = (DbThemeOfTINsByPyramidLevel) Vis3DSchema.getSchema().getSceneManager().lookupTheme("Haleakala TIN");
    Statement stmt = Vis3DSchema.getSchema().getConnection().createStatement();
    // the two lower levels, and of level 2 only the south-west block
    stmt.execute("create table TIN_BLOCKS_MAUI as select * from TIN_BLOCKS_HAWAII_4326"
                 + " where PCBLK_MIN_RES = 1 or BLK_ID = 5");
    try {
      DbThemeOfTINsByPyramidLevel level2 = new DbThemeOfTINsByPyramidLevel(top.m_tinTheme, "TIN_BLOCKS_MAUI", 2, 2);
      assertEquals(2, level2.getMaxPyramidLevel());
      level2.setlod(12);
      double[] whole = level2.findTinExtentInTiles(new double[] { -156.5, 20.5, -156.0, 21.0 });
      // A box 0.125 degrees a side in the south-west corner of the 0.5-degree box above, a quarter
      // of its width and of its height.
      double[] southWest = level2.findTinExtentInTiles(new double[] { -156.5, 20.5, -156.375, 20.625 });
      // The extent the theme reports must be that corner's. The corner's third value must also be
      // below the whole box's, so the equality cannot pass with both being the full extent.
      assertArrayEquals(southWest, level2.getTinExtent(), 1e-9);
      assertTrue(southWest[2] < whole[2]);
    } finally {
      // This runs even when an assertion fails, since a table left behind would make the create
      // above fail on the next run.
      stmt.execute("drop table TIN_BLOCKS_MAUI");
      stmt.close();
    }
  }

  @Test
  public void zoomQueryClosesItsStatement() throws Exception {
    DbTheme textured = Vis3DSchema.getSchema().getSceneManager().lookupTheme("Haleakala TIN textured");
    DbThemeOfTINs tins = new DbThemeOfTINs("Haleakala TIN textured", "SCOTT", "TIN with map tiles",
                                           new String[] { "SCOTT", "TINS_HAWAII_4326" }, "TIN", 3, textured.m_definition);
    DbThemeOfTINsByPyramidLevel level = tins.getTINBlockThemes().get(0);
    OracleResultSet rs = level.getThemeDataResultSet_Detail(new SdoId(new String[] { "1", "1" }), true, 2, 9);
    Statement stmt = rs.getStatement();
    assertTrue(rs.next());
    rs.close();
    assertTrue(stmt.isClosed());
  }

  @Test
  public void mapTileThemeFailsWithoutItsBlockTable() throws Exception {
    DbTheme textured = Vis3DSchema.getSchema().getSceneManager().lookupTheme("Haleakala TIN textured");
    Statement stmt = Vis3DSchema.getSchema().getConnection().createStatement();
    stmt.execute("alter table TIN_BLOCKS_HAWAII_4326 rename to TIN_BLOCKS_AWAY");
    try {
      new DbThemeOfTINMapTiles("Haleakala TIN textured", "SCOTT", "TIN with map tiles",
                               new String[] { "SCOTT", "TINS_HAWAII_4326" }, "TIN", 3, textured.m_definition, true);
      // fail throws AssertionError, which the RuntimeException catch below does not take, so a
      // theme that gets built here fails the test.
      fail("theme built without its block table");
    } catch (RuntimeException expected) {
    } finally {
      stmt.execute("alter table TIN_BLOCKS_AWAY rename to TIN_BLOCKS_HAWAII_4326");
      stmt.close();
    }
  }
}
