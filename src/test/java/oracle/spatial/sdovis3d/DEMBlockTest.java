/*
 * Reads the blocks of the "Oahu DEM, level-3" theme through SdoIteratorFromTheme and checks their
 * coordinates, boxes and shapes. The class setup builds the demo schema at the test URL, opens a
 * connection there and installs it with Vis3DSchema.setSchema, so blocks() and both tests reach
 * the theme through Vis3DSchema.getSchema(). The first test also rewrites the raster table and
 * reads the blocks again, comparing the two lists index by index.
 */
package oracle.spatial.sdovis3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.media.j3d.Appearance;
import javax.media.j3d.GeometryArray;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.driver.OracleDriver;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.db.DbTheme;
import oracle.spatial.sdovis3d.db.SdoIteratorFromTheme;
import oracle.spatial.sdovis3d.db.Vis3DSchema;
import oracle.sql.STRUCT;

import standin.DemoSchema;

import org.junit.BeforeClass;
import org.junit.Test;

/** The blocks of the demo DEM read from its raster data table, and their shapes. */
public class DEMBlockTest {
  private static final String URL = "jdbc:oracle:thin:@localhost:1521:DEM_BLOCKS";
  private static OracleConnection s_conn;

  @BeforeClass
  public static void openDemo() throws Exception {
    // Runs with the same URL and account as the connection below, so the theme lookups see the
    // demo's tables.
    DemoSchema.main(new String[] { URL, "SCOTT", "tiger" });
    DriverManager.registerDriver(new OracleDriver());
    s_conn = (OracleConnection) DriverManager.getConnection(URL, "SCOTT", "tiger");
    // Every later getSchema() call, including the one in blocks(), goes through this connection.
    Vis3DSchema.setSchema(s_conn, null);
  }

  /**
   * Collects each tuple's DEMBlock in iteration order; the first test compares two such lists
   * position by position, so that order must not change between calls.
   */
  private static List<DEMBlock> blocks() {
    DbTheme theme = Vis3DSchema.getSchema().getSceneManager().lookupTheme("Oahu DEM, level-3");
    SdoIterator it = new SdoIteratorFromTheme(theme, true);
    List<DEMBlock> result = new ArrayList<DEMBlock>();
    while (it.hasNext())
      result.add(((SdoIterator.Sdo3dTuple) it.next()).getDEMBlock());
    return result;
  }

  /** A block's box holds its vertices, and the blocks stay the same when the table gets a second raster. */
  @Test
  public void blocksOfOneRasterAmongSeveral() throws Exception {
    List<DEMBlock> before = blocks();
    for (DEMBlock block : before) {
      double[] mbr = block.getMBR();
      double[] c = block.getRasterBlockCoords();
      // The coordinates are packed as x, y, z triples, hence the step of 3; only x and y are
      // checked against the box.
      for (int i = 0; i < c.length; i += 3) {
        // x must lie between box entries 0 and 3, y between entries 1 and 4.
        assertTrue(c[i] >= mbr[0] && c[i] <= mbr[3]);
        assertTrue(c[i + 1] + " in " + mbr[1] + ".." + mbr[4], c[i + 1] >= mbr[1] && c[i + 1] <= mbr[4]);
      }
    }

    // raster 2, twice as fine over another extent, goes before raster 1 in the table
    PreparedStatement ps = s_conn.prepareStatement("select DEM from DEMS_HAWAII_4326 where DEM_ID = 1");
    ResultSet rs = ps.executeQuery();
    rs.next();
    STRUCT raster1 = (STRUCT) rs.getObject(1);
    ps.close();
    // The copy keeps the attributes in the order raster1 gives them, so the new STRUCT differs
    // only in the entries replaced below.
    Map<String, Object> attributes = new LinkedHashMap<String, Object>(raster1.getAttributeMap());
    attributes.put("RASTERID", BigDecimal.valueOf(2));
    attributes.put("ROW_DIM_SIZE", BigDecimal.valueOf(256));
    attributes.put("COLUMN_DIM_SIZE", BigDecimal.valueOf(256));
    // Gtype 2003 with element info 1, 1003, 3 is a rectangle polygon in SRID 4326, given by its
    // lower left and upper right corners.
    attributes.put("SPATIALEXTENT", JGeometry.store(new JGeometry(2003, 4326, new int[] { 1, 1003, 3 },
                                                                  new double[] { -156.8, 20.5, -155.9, 21.1 }), s_conn));
    s_conn.createStatement().execute("delete from DEMS_HAWAII_4326 where DEM_ID = 1");
    ps = s_conn.prepareStatement("insert into DEMS_HAWAII_4326 values (?, ?)");
    ps.setInt(1, 2);
    ps.setObject(2, new STRUCT("SDO_GEORASTER", attributes));
    ps.executeUpdate();
    // The same statement is reused; both parameters are set again before raster 1 goes back in.
    ps.setInt(1, 1);
    ps.setObject(2, raster1);
    ps.executeUpdate();
    ps.close();

    List<DEMBlock> after = blocks();
    // The theme must still yield the same blocks, so none of raster 2's blocks may be mixed into
    // the level-3 results.
    assertEquals(before.size(), after.size());
    for (int b = 0; b < before.size(); b++) {
      assertTrue(java.util.Arrays.equals(before.get(b).getRasterBlockCoords(), after.get(b).getRasterBlockCoords()));
      assertTrue(java.util.Arrays.equals(before.get(b).getMBR(), after.get(b).getMBR()));
    }
  }

  /** A block's shape with normals, and with the theme's own texture on its texture coordinates. */
  @Test
  public void blockShapeWithNormalsAndTexture() throws Exception {
    DbTheme theme = Vis3DSchema.getSchema().getSceneManager().lookupTheme("Oahu DEM, level-3");
    List<DEMBlock> blocks = blocks();
    // Three coordinates per vertex, so this is the vertex count of the first block.
    int vertices = blocks.get(0).getRasterBlockCoords().length / 3;
    // The two loadNode calls differ only in the third and fifth trailing flags; the test expects
    // normals from this one and one texture coordinate set from the second.
    GeometryArray withNormals = (GeometryArray) GeometryLoader_DEMBlock.LOADER.loadNode(
      blocks.get(0), new Vis3dNavigation.Point3dJ3dLocal(), new double[1], theme.getTargetSRID(), new Appearance(),
      null, true, true, false, false, true).getGeometry();
    assertTrue((withNormals.getVertexFormat() & GeometryArray.NORMALS) != 0);
    assertEquals(vertices, withNormals.getVertexCount());

    float[] texture = blocks.get(1).getTextureCoordinates();
    // The texture coordinates are stored three floats per vertex, so an array for every vertex
    // holds at least 3 * vertices values.
    assertTrue(texture != null && texture.length >= 3 * vertices);
    GeometryArray textured = (GeometryArray) GeometryLoader_DEMBlock.LOADER.loadNode(
      blocks.get(1), new Vis3dNavigation.Point3dJ3dLocal(), new double[1], theme.getTargetSRID(), new Appearance(),
      null, true, true, true, false, false).getGeometry();
    assertEquals(1, textured.getTexCoordSetCount());
    assertEquals(vertices, textured.getVertexCount());
    float[] tex = new float[3];
    for (int v = 0; v < vertices; v++) {
      textured.getTextureCoordinate(0, v, tex);
      // Only the s and t components are compared, within 1e-6.
      assertEquals(texture[3 * v], tex[0], 1e-6);
      assertEquals(texture[3 * v + 1], tex[1], 1e-6);
    }
  }
}
