/*
 * Stand-in for the demo content of an Oracle Spatial 3D visualization schema: sample themes,
 * scenes, viewframes and animations, generated here instead of loaded from the maker's data sets.
 * Usage: standin.DemoSchema <jdbcUrl> <user> <password>. Connects with the stand-in driver and
 * fills the user's schema; it drops and recreates its own tables and replaces its own rows in
 * USER_SDO_3DTHEMES, USER_SDO_SCENES, USER_SDO_VIEWFRAMES, USER_SDO_ANIMATIONS and
 * ALL_SDO_GEOM_METADATA, so it can be run again.
 *
 * Scene "Hawaii" (SRID 4327, longitude/latitude/height in metres over a made-up terrain):
 *   Map tiles (EXTERNAL_MAP_TILES), City blocks (3003 rectangles, generalization of Buildings),
 *   Buildings (3008 box solids, detail through FK BUILDINGS_BLOCK_FK), Summits (3001),
 *   Trails (3002), Pavilions (3007, textures from TEXTURES through FK PAVILIONS_TEXTURE_FK),
 *   Diamond Head lidar (SDO_PC, 3 levels), Haleakala TIN (SDO_TIN, 3 levels),
 *   Oahu DEM (SDO_GEORASTER DEMS_HAWAII_4326.DEM, DEM_ID 1, pyramid levels 0..3).
 * Scene "Hawaii textured" (SRID 4327): Haleakala TIN textured and Oahu DEM textured (the same TIN
 *   and DEM with map tiles from standin.MapTileServer), with the geometry themes.
 * Scene "Campus" (SRID 32604, UTM zone 4N metres): Campus buildings (3008), Campus lawns (3003).
 * Level themes are named by the project: "<theme>", "<theme>, level-2", "<theme>, level-3".
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import oracle.jdbc.driver.OracleDriver;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

public class DemoSchema {
  /** Port of standin.MapTileServer the tile URLs point at; system property standin.tiles.port overrides it. */
  public static final int TILE_SERVER_PORT = Integer.getInteger("standin.tiles.port", 8888);
  public static final String TILE_SERVLET_URL = "http://127.0.0.1:" + TILE_SERVER_PORT + "/mapviewer/mcserver";

  private static final String NS = "http://xmlns.oracle.com/spatial/vis3d/2011/sdovis3d.xsd";
  /** WGS 84 geographic 3D: the SRID of the Hawaii scenes, their themes and tables. */
  private static final int GEO_SRID = 4327;
  /** Footprints and windows (TIN and DEM extents, TIN block extents), as the code passes them. */
  private static final int RECT_SRID = 4326;
  /** WGS 84 / UTM zone 4N: the SRID of the Campus scene. */
  private static final int UTM_SRID = 32604;

  private static final double[] PC_EXTENT = { -157.82, 21.247, -157.79, 21.277 };
  private static final double[] TIN_EXTENT = { -156.5, 20.5, -156.0, 21.0 };
  private static final double[] DEM_EXTENT = { -158.32, 21.2, -157.6, 21.76 };

  /** lon, lat, height, radius in degrees of the volcanoes of the made-up terrain. */
  private static final double[][] VOLCANOES = {
    { -158.1456, 21.5069, 1220, 0.08 },  // Ka'ala, Wai'anae range
    { -157.7884, 21.3605, 960, 0.05 },   // Konahuanui, Ko'olau range
    { -157.8042, 21.2616, 230, 0.006 },  // Diamond Head
    { -156.2531, 20.7097, 3055, 0.2 },   // Haleakala
    { -156.5943, 20.8903, 1764, 0.06 }   // Pu'u Kukui, West Maui
  };

  private static final String[] COLORS = { "D9C8A9", "B0BEC5", "C62828", "8D6E63", "FFF176", "90A4AE" };

  private final Connection m_conn;
  private final String m_owner;

  private DemoSchema(Connection conn, String owner) {
    m_conn = conn;
    m_owner = owner.toUpperCase();
  }

  public static void main(String[] args) throws Exception {
    DriverManager.registerDriver(new OracleDriver());
    Connection conn = DriverManager.getConnection(args[0], args[1], args[2]);
    conn.setAutoCommit(false);
    new DemoSchema(conn, args[1]).fill();
    conn.commit();
    conn.close();
    System.out.println("Demo schema " + args[1].toUpperCase() + " filled; map tiles at " + TILE_SERVLET_URL);
  }

  private void fill() throws Exception {
    geometryThemes();
    pointCloud();
    tin();
    dem();
    theme("Map tiles", "EXTERNAL_MAP_TILES", "Base map from the map tile server", "MAP_TILES", null,
          theme3d(GEO_SRID, style(),
                  "  <typeSpecificMD>\n    <external>\n      <mapTiles>\n" + mapTiles("HAWAII", "BASEMAP")
                  + "      </mapTiles>\n    </external>\n  </typeSpecificMD>\n"));
    campus();
    scenes();
  }

  /** Height in metres of the made-up terrain: volcanoes on a sea floor 1 m up (heights 0 are no data). */
  private static double terrain(double lon, double lat) {
    double h = 1;
    for (double[] v : VOLCANOES) {
      double d = Math.hypot(lon - v[0], lat - v[1]) / v[3];
      h += v[2] * Math.exp(-d * d);
    }
    return h;
  }

// THEMES
  private void geometryThemes() throws Exception {
    table("CITY_BLOCKS", "BLOCK_ID NUMBER(10) PRIMARY KEY, NAME VARCHAR2(40), COLOR VARCHAR2(6), GEOMETRY JAVA_OBJECT");
    table("BUILDINGS", "BUILDING_ID NUMBER(10) PRIMARY KEY, BLOCK_ID NUMBER(10) CONSTRAINT BUILDINGS_BLOCK_FK"
          + " REFERENCES CITY_BLOCKS(BLOCK_ID), NAME VARCHAR2(40), COLOR VARCHAR2(6), GEOMETRY JAVA_OBJECT");
    for (int b = 0; b < 4; b++) {
      double x0 = -157.8655 + (b % 2) * 0.0035, y0 = 21.3045 + (b / 2) * 0.0035;
      double z = terrain(x0 + 0.0015, y0 + 0.0015);
      insert("CITY_BLOCKS", b + 1, "Block " + (b + 1), "C8C8C8",
             geometry(3003, GEO_SRID, new int[] { 1, 1003, 3 }, x0, y0, z + 1, x0 + 0.003, y0 + 0.003, z + 1));
      for (int i = 0; i < 4; i++) {
        int id = b * 4 + i + 1;
        double x = x0 + 0.0003 + (i % 2) * 0.0013, y = y0 + 0.0003 + (i / 2) * 0.0013;
        insert("BUILDINGS", id, b + 1, "Building " + id, COLORS[id % COLORS.length],
               geometry(3008, GEO_SRID, new int[] { 1, 1007, 3 }, x, y, z, x + 0.0011, y + 0.0011, z + 15 + (id * 37) % 110));
      }
    }
    metadata("CITY_BLOCKS", "GEOMETRY", GEO_SRID);
    metadata("BUILDINGS", "GEOMETRY", GEO_SRID);
    theme("City blocks", "SDO_GEOMETRY", "Downtown Honolulu blocks", "CITY_BLOCKS", "GEOMETRY",
          theme3d(GEO_SRID, style(COLOR_STYLE), NAME_FIELD));
    theme("Buildings", "SDO_GEOMETRY", "Downtown Honolulu buildings", "BUILDINGS", "GEOMETRY",
          theme3d(GEO_SRID, style(COLOR_STYLE, NORMALS), lod(3000, "City blocks", "BUILDINGS_BLOCK_FK"), NAME_FIELD));

    table("SUMMITS", "SUMMIT_ID NUMBER(10) PRIMARY KEY, NAME VARCHAR2(40), GEOMETRY JAVA_OBJECT");
    String[] summits = { "Ka'ala", "Konahuanui", "Diamond Head", "Haleakala", "Pu'u Kukui" };
    for (int i = 0; i < summits.length; i++) {
      double[] v = VOLCANOES[i];
      // JGeometry makes 2-D points only, so the 3-D SDO_POINT is built by the SQL constructors.
      update("insert into SUMMITS values (?, ?, sdo_geometry(3001, ?, sdo_point_type(?, ?, ?), null, null))",
             i + 1, summits[i], GEO_SRID, v[0], v[1], terrain(v[0], v[1]) + 10);
    }
    metadata("SUMMITS", "GEOMETRY", GEO_SRID);
    theme("Summits", "SDO_GEOMETRY", "Summits of Oahu and Maui", "SUMMITS", "GEOMETRY",
          theme3d(GEO_SRID, style(), NAME_FIELD));

    table("TRAILS", "TRAIL_ID NUMBER(10) PRIMARY KEY, NAME VARCHAR2(40), COLOR VARCHAR2(6), GEOMETRY JAVA_OBJECT");
    insert("TRAILS", 1, "Diamond Head trail", "FF6F00", trail(-157.8000, 21.2680, 2, 6));
    insert("TRAILS", 2, "Ka'ala trail", "FF6F00", trail(-158.1900, 21.5200, 0, 4));
    insert("TRAILS", 3, "Haleakala road", "37474F", trail(-156.3400, 20.8200, 3, 3));
    metadata("TRAILS", "GEOMETRY", GEO_SRID);
    theme("Trails", "SDO_GEOMETRY", "Trails up the summits", "TRAILS", "GEOMETRY",
          theme3d(GEO_SRID, style(COLOR_STYLE), NAME_FIELD));

    table("TEXTURES", "TEXTURE_ID NUMBER(10) PRIMARY KEY, NAME VARCHAR2(40), IMAGE BLOB");
    insert("TEXTURES", 1, "Lava rock", image(new Color(0x4E, 0x34, 0x2E), new Color(0x21, 0x21, 0x21)));
    insert("TEXTURES", 2, "Koa wood", image(new Color(0xA1, 0x88, 0x7F), new Color(0x6D, 0x4C, 0x41)));
    table("PAVILIONS", "PAVILION_ID NUMBER(10) PRIMARY KEY, NAME VARCHAR2(40), TEXTURE_ID NUMBER(10)"
          + " CONSTRAINT PAVILIONS_TEXTURE_FK REFERENCES TEXTURES(TEXTURE_ID), TEX_COORDS DOUBLE PRECISION ARRAY,"
          + " GEOMETRY JAVA_OBJECT");
    for (int i = 0; i < 3; i++) {
      double x = -157.8230 + i * 0.0012, y = 21.2700 - i * 0.0006, z = terrain(x, y);
      insert("PAVILIONS", i + 1, "Pavilion " + (i + 1), i % 2 + 1, pavilionTexCoords(),
             pavilion(x, y, z, x + 0.0002, y + 0.0002, z + 6));
    }
    metadata("PAVILIONS", "GEOMETRY", GEO_SRID);
    theme("Pavilions", "SDO_GEOMETRY", "Park pavilions, textured from the database", "PAVILIONS", "GEOMETRY",
          theme3d(GEO_SRID, style("    <texture>\n      <textureBLOB>\n        <foreignKey>PAVILIONS_TEXTURE_FK</foreignKey>\n"
                                  + "        <valueColumn>IMAGE</valueColumn>\n      </textureBLOB>\n      <textureCoordinates>\n"
                                  + "        <valueColumn>TEX_COORDS</valueColumn>\n      </textureCoordinates>\n    </texture>\n"),
                  NAME_FIELD));
  }

  /**
   * 32 x 32 points over Diamond Head in blocks of three levels: level 3 one block (BLK_ID 1) with
   * every 4th point, level 2 four quadrant blocks (BLK_ID 2..5, GEN_BLK_ID 1) with the rest of
   * every 2nd point, level 1 the remaining points of each quadrant in a block that keeps its
   * level-2 parent's BLK_ID (the project joins stored level 1 to level 2 on OBJ_ID and BLK_ID).
   * Point records: x, y, z, intensity (doubles), then blk_id and pt_id (ints).
   */
  private void pointCloud() throws Exception {
    table("PCS_DIAMOND_HEAD", "PC_ID NUMBER(10) PRIMARY KEY, PC JAVA_OBJECT");
    table("PC_BLOCKS_DIAMOND_HEAD", "OBJ_ID NUMBER(10), BLK_ID NUMBER(10), GEN_BLK_ID NUMBER(10), PCBLK_MIN_RES NUMBER(2),"
          + " NUM_POINTS NUMBER(10), POINTS BLOB, PRIMARY KEY (OBJ_ID, BLK_ID, PCBLK_MIN_RES)");
    insert("PCS_DIAMOND_HEAD", 1, struct("SDO_PC", "BASE_TABLE", "PCS_DIAMOND_HEAD", "BASE_TABLE_COL", "PC", "PC_ID", 1,
                                         "BLK_TABLE", "PC_BLOCKS_DIAMOND_HEAD", "PC_TOT_DIMENSIONS", 4,
                                         "PC_EXTENT", rect(PC_EXTENT)));
    int n = 32;
    for (int level = 3; level >= 1; level--) {
      for (int q = 0; q < (level == 3 ? 1 : 4); q++) {
        int blkId = (level == 3) ? 1 : q + 2, count = 0;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < n; i++) {
          for (int j = 0; j < n; j++) {
            int pointLevel = (i % 4 == 0 && j % 4 == 0) ? 3 : (i % 2 == 0 && j % 2 == 0) ? 2 : 1;
            if (pointLevel != level || (level < 3 && (i / 16) * 2 + j / 16 != q))
              continue;
            double x = lerp(PC_EXTENT[0], PC_EXTENT[2], j / (n - 1.0)), y = lerp(PC_EXTENT[1], PC_EXTENT[3], i / (n - 1.0));
            double z = terrain(x, y);
            out.writeDouble(x);
            out.writeDouble(y);
            out.writeDouble(z);
            out.writeDouble(Math.min(255, z));
            out.writeInt(blkId);
            out.writeInt(i * n + j);
            count++;
          }
        }
        insert("PC_BLOCKS_DIAMOND_HEAD", 1, blkId, (level == 3) ? null : (level == 2) ? 1 : blkId, level, count,
               bytes.toByteArray());
      }
    }
    metadata("PCS_DIAMOND_HEAD", "PC", GEO_SRID);
    theme("Diamond Head lidar", "SDO_PC", "Point cloud of Diamond Head", "PCS_DIAMOND_HEAD", "PC",
          theme3d(GEO_SRID, style("    <intensityColor interpolateColors=\"true\" dimension=\"4\">\n"
                                  + "      <colorAtIntensity intensity=\"0\" color=\"1565C0\"/>\n"
                                  + "      <colorAtIntensity intensity=\"100\" color=\"43A047\"/>\n"
                                  + "      <colorAtIntensity intensity=\"255\" color=\"FDD835\"/>\n    </intensityColor>\n"),
                  lod(24000, null, null), sdo("PCS_DIAMOND_HEAD", "PC", "")));
  }

  /**
   * TIN over Haleakala in blocks of three levels: level 3 2 x 2 blocks, level 2 4 x 4, level 1
   * 8 x 8 (TR_LVL 2: no further detail), each a grid of 9 x 9 points and 128 triangles.
   * POINTS records: x, y, z (doubles), blk_id, pt_id (ints); TRIANGLES: blk_id, pt_id per vertex.
   * A point on a border between blocks is owned by the block north or east of it; every block
   * stores all the points it uses under their owner's ids, so neighbours share their border.
   */
  private void tin() throws Exception {
    table("TINS_HAWAII_4326", "TIN_ID NUMBER(10) PRIMARY KEY, TIN JAVA_OBJECT");
    table("TIN_BLOCKS_HAWAII_4326", "OBJ_ID NUMBER(10), BLK_ID NUMBER(10) PRIMARY KEY, BLK_EXTENT JAVA_OBJECT,"
          + " PCBLK_MIN_RES NUMBER(2), POINTS BLOB, TRIANGLES BLOB, TR_LVL NUMBER(1)");
    insert("TINS_HAWAII_4326", 1, struct("SDO_TIN", "BASE_TABLE", "TINS_HAWAII_4326", "BASE_TABLE_COL", "TIN", "TIN_ID", 1,
                                         "BLK_TABLE", "TIN_BLOCKS_HAWAII_4326", "TIN_TOT_DIMENSIONS", 3,
                                         "TIN_EXTENT", rect(TIN_EXTENT)));
    int blkId = 0, n = 9;
    for (int level = 3; level >= 1; level--) {
      int blocks = 1 << (4 - level), first = blkId + 1;
      for (int r = 0; r < blocks; r++) {
        for (int c = 0; c < blocks; c++) {
          blkId++;
          double[] e = { lerp(TIN_EXTENT[0], TIN_EXTENT[2], c / (double) blocks), lerp(TIN_EXTENT[1], TIN_EXTENT[3], r / (double) blocks),
                         lerp(TIN_EXTENT[0], TIN_EXTENT[2], (c + 1) / (double) blocks), lerp(TIN_EXTENT[1], TIN_EXTENT[3], (r + 1) / (double) blocks) };
          ByteArrayOutputStream points = new ByteArrayOutputStream(), triangles = new ByteArrayOutputStream();
          DataOutputStream p = new DataOutputStream(points), t = new DataOutputStream(triangles);
          for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
              double x = lerp(e[0], e[2], j / (n - 1.0)), y = lerp(e[1], e[3], i / (n - 1.0));
              p.writeDouble(x);
              p.writeDouble(y);
              p.writeDouble(terrain(x, y));
              pointId(p, first, blocks, n, r * (n - 1) + i, c * (n - 1) + j);
              if (i < n - 1 && j < n - 1)
                for (int v : new int[] { 0, 1, n + 1, 0, n + 1, n })
                  pointId(t, first, blocks, n, r * (n - 1) + i + v / n, c * (n - 1) + j + v % n);
            }
          }
          insert("TIN_BLOCKS_HAWAII_4326", 1, blkId, rect(e), level, points.toByteArray(), triangles.toByteArray(),
                 (level == 1) ? 2 : 1);
        }
      }
    }
    metadata("TINS_HAWAII_4326", "TIN", GEO_SRID);
    String sdo = sdo("TINS_HAWAII_4326", "TIN", "      <SDO_TIN>\n        <blockTable>TIN_BLOCKS_HAWAII_4326</blockTable>\n      </SDO_TIN>\n");
    theme("Haleakala TIN", "SDO_TIN", "TIN of Haleakala, Maui", "TINS_HAWAII_4326", "TIN",
          theme3d(GEO_SRID, style(ELEVATION_COLORS), lod(320000, null, null), sdo));
    theme("Haleakala TIN textured", "SDO_TIN", "TIN of Haleakala with map tiles", "TINS_HAWAII_4326", "TIN",
          theme3d(GEO_SRID, style("    <texture>\n      <textureMapTiles>\n" + mapTiles("HAWAII", "SATELLITE")
                                  + "      </textureMapTiles>\n    </texture>\n"), lod(3662, null, null), sdo));
  }

  /**
   * GeoRaster DEM of Oahu, 128 x 128 cells at level 0 in blocks of 16 x 16 cells, pyramid levels
   * 0..3 (level 3 is one block); heights in float32 big-endian, sampled at the cells' upper-left
   * corners, row 0 at the north edge (layout as the stand-in SDO_GEOR functions read it).
   */
  private void dem() throws Exception {
    table("DEMS_HAWAII_4326", "DEM_ID NUMBER(10) PRIMARY KEY, DEM JAVA_OBJECT");
    table("RDT_HAWAII", "RASTERID NUMBER(10), PYRAMIDLEVEL NUMBER(2), BANDBLOCKNUMBER NUMBER(10), ROWBLOCKNUMBER NUMBER(10),"
          + " COLUMNBLOCKNUMBER NUMBER(10), BLOCKMBR JAVA_OBJECT, RASTERBLOCK BLOB,"
          + " PRIMARY KEY (RASTERID, PYRAMIDLEVEL, BANDBLOCKNUMBER, ROWBLOCKNUMBER, COLUMNBLOCKNUMBER)");
    int size = 128, bs = 16;
    insert("DEMS_HAWAII_4326", 1, struct("SDO_GEORASTER", "RASTERTYPE", 21001, "SPATIALEXTENT", rect(DEM_EXTENT),
                                         "RASTERDATATABLE", "RDT_HAWAII", "RASTERID", 1, "METADATA", null,
                                         "ROW_DIM_SIZE", size, "COLUMN_DIM_SIZE", size));
    for (int level = 0; level <= 3; level++) {
      int cells = size >> level;
      for (int br = 0; br < cells / bs; br++) {
        for (int bc = 0; bc < cells / bs; bc++) {
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          DataOutputStream out = new DataOutputStream(bytes);
          for (int r = br * bs; r < (br + 1) * bs; r++)
            for (int c = bc * bs; c < (bc + 1) * bs; c++)
              out.writeFloat((float) terrain(lerp(DEM_EXTENT[0], DEM_EXTENT[2], c / (double) cells),
                                             lerp(DEM_EXTENT[3], DEM_EXTENT[1], r / (double) cells)));
          insert("RDT_HAWAII", 1, level, 0, br, bc,
                 geometry(2003, 0, new int[] { 1, 1003, 3 }, br * bs, bc * bs, (br + 1) * bs - 1, (bc + 1) * bs - 1),
                 bytes.toByteArray());
        }
      }
    }
    metadata("DEMS_HAWAII_4326", "DEM", GEO_SRID);
    String sdo = sdo("DEMS_HAWAII_4326", "DEM", "      <SDO_GEORASTER>\n        <blockTable>RDT_HAWAII</blockTable>\n      </SDO_GEORASTER>\n");
    theme("Oahu DEM", "SDO_GEORASTER", "Elevation model of Oahu", "DEMS_HAWAII_4326", "DEM",
          theme3d(GEO_SRID, style(ELEVATION_COLORS), lod(480000, null, null), sdo));
    theme("Oahu DEM textured", "SDO_GEORASTER", "Elevation model of Oahu with map tiles", "DEMS_HAWAII_4326", "DEM",
          theme3d(GEO_SRID, style("    <texture>\n      <textureMapTiles>\n" + mapTiles("HAWAII", "TOPO")
                                  + "      </textureMapTiles>\n    </texture>\n"), lod(14648, null, null), sdo));
  }

  /** A few buildings and lawns in UTM zone 4N metres (Manoa, Honolulu), on the plane z = 0. */
  private void campus() throws Exception {
    table("CAMPUS_BUILDINGS", "BUILDING_ID NUMBER(10) PRIMARY KEY, NAME VARCHAR2(40), COLOR VARCHAR2(6), GEOMETRY JAVA_OBJECT");
    double[][] buildings = { { 623300, 2356500, 60, 30, 25 }, { 623400, 2356520, 40, 40, 12 }, { 623470, 2356450, 30, 60, 18 },
                             { 623320, 2356600, 80, 25, 35 }, { 623450, 2356620, 35, 35, 9 } };
    for (int i = 0; i < buildings.length; i++) {
      double[] b = buildings[i];
      insert("CAMPUS_BUILDINGS", i + 1, "Hall " + (i + 1), COLORS[i % COLORS.length],
             geometry(3008, UTM_SRID, new int[] { 1, 1007, 3 }, b[0], b[1], 0, b[0] + b[2], b[1] + b[3], b[4]));
    }
    table("CAMPUS_LAWNS", "LAWN_ID NUMBER(10) PRIMARY KEY, NAME VARCHAR2(40), COLOR VARCHAR2(6), GEOMETRY JAVA_OBJECT");
    insert("CAMPUS_LAWNS", 1, "Quad", "66BB6A", geometry(3003, UTM_SRID, new int[] { 1, 1003, 1 },
           623380, 2356560, 0, 623440, 2356560, 0, 623440, 2356600, 0, 623380, 2356600, 0, 623380, 2356560, 0));
    insert("CAMPUS_LAWNS", 2, "Garden", "2E7D32", geometry(3003, UTM_SRID, new int[] { 1, 1003, 1 },
           623520, 2356440, 0, 623580, 2356440, 0, 623580, 2356540, 0, 623550, 2356540, 0, 623550, 2356470, 0,
           623520, 2356470, 0, 623520, 2356440, 0));
    metadata("CAMPUS_BUILDINGS", "GEOMETRY", UTM_SRID);
    metadata("CAMPUS_LAWNS", "GEOMETRY", UTM_SRID);
    theme("Campus buildings", "SDO_GEOMETRY", "Campus buildings in UTM metres", "CAMPUS_BUILDINGS", "GEOMETRY",
          theme3d(UTM_SRID, style(COLOR_STYLE, NORMALS), NAME_FIELD));
    theme("Campus lawns", "SDO_GEOMETRY", "Campus lawns in UTM metres", "CAMPUS_LAWNS", "GEOMETRY",
          theme3d(UTM_SRID, style(COLOR_STYLE), NAME_FIELD));
  }

// SCENES, VIEWFRAMES, ANIMATIONS
  private void scenes() throws SQLException {
    scene("Hawaii", "Oahu and Maui with colored terrain", GEO_SRID,
          "Map tiles", "+City blocks", "+Summits", "Trails", "+Pavilions", "Diamond Head lidar", "Haleakala TIN",
          "Oahu DEM", "-Buildings");
    scene("Hawaii textured", "Oahu and Maui terrain with map tiles", GEO_SRID,
          "Haleakala TIN textured", "Oahu DEM textured", "+City blocks", "+Summits", "Trails", "-Buildings");
    scene("Campus", "A campus in projected coordinates", UTM_SRID, "+Campus buildings", "+Campus lawns");

    double[] up = { 0, 0, 1 };
    double[][] oahu = { { -157.96, 20.9, 45000 }, { -157.96, 21.45, 0 } };
    double[][] honolulu = { { -157.862, 21.285, 1500 }, { -157.862, 21.308, 40 } };
    double[][] diamondHead = { { -157.805, 21.235, 1200 }, { -157.805, 21.262, 100 } };
    double[][] haleakala = { { -156.25, 20.3, 30000 }, { -156.25, 20.72, 2000 } };
    double[][] campus = { { 623420, 2356200, 250 }, { 623420, 2356540, 0 } };
    viewframe("Oahu", "Hawaii", GEO_SRID, oahu, up);
    viewframe("Honolulu", "Hawaii", GEO_SRID, honolulu, up);
    viewframe("Diamond Head", "Hawaii", GEO_SRID, diamondHead, up);
    viewframe("Haleakala", "Hawaii", GEO_SRID, haleakala, up);
    viewframe("Oahu textured", "Hawaii textured", GEO_SRID, oahu, up);
    viewframe("Haleakala textured", "Hawaii textured", GEO_SRID, haleakala, up);
    viewframe("Campus", "Campus", UTM_SRID, campus, up);
    animation("Oahu tour", "Hawaii", GEO_SRID, up, oahu, honolulu, diamondHead);
    animation("Maui flight", "Hawaii textured", GEO_SRID, up, oahu, haleakala);
    animation("Campus tour", "Campus", UTM_SRID, up, campus, new double[][] { { 623650, 2356800, 150 }, { 623420, 2356540, 0 } });
  }

  /** A theme name marked "+" is displayed and pickable, "-" only pickable, unmarked only displayed. */
  private void scene(String name, String description, int srid, String... themes) throws SQLException {
    String xml = "<scene3d xmlns=\"" + NS + "\" srid=\"" + srid + "\">\n";
    for (String t : themes) {
      boolean marked = t.startsWith("+") || t.startsWith("-");
      xml += "  <theme display=\"" + !t.startsWith("-") + "\" pickable=\"" + marked + "\">" + (marked ? t.substring(1) : t)
        + "</theme>\n";
    }
    update("delete from USER_SDO_SCENES where NAME = ?", name);
    update("insert into USER_SDO_SCENES (NAME, DESCRIPTION, DEFINITION) values (?, ?, ?)", name, description, xml + "</scene3d>\n");
  }

  private void viewframe(String name, String scene, int srid, double[][] eyeCenter, double[] up) throws SQLException {
    String xml = "<viewFrame3d xmlns=\"" + NS + "\">\n  <sceneName>" + scene + "</sceneName>\n"
      + viewPoint3d("srid=\"" + srid + "\"", eyeCenter, up) + "  <defaultStyle/>\n</viewFrame3d>\n";
    update("delete from USER_SDO_VIEWFRAMES where NAME = ?", name);
    update("insert into USER_SDO_VIEWFRAMES (NAME, DESCRIPTION, SCENE_NAME, DEFINITION) values (?, ?, ?, ?)",
           name, "View of " + name, scene, xml);
  }

  private void animation(String name, String scene, int srid, double[] up, double[][]... views) throws SQLException {
    String xml = "<animation3d xmlns=\"" + NS + "\">\n  <sceneName>" + scene + "</sceneName>\n";
    for (double[][] v : views)
      xml += viewPoint3d("srid=\"" + srid + "\" fadeIn=\"3000\" pause=\"1000\" fadeOut=\"2000\"", v, up);
    update("delete from USER_SDO_ANIMATIONS where NAME = ?", name);
    update("insert into USER_SDO_ANIMATIONS (NAME, DESCRIPTION, DEFINITION) values (?, ?, ?)", name, "Animation " + name,
           xml + "</animation3d>\n");
  }

  private static String viewPoint3d(String attributes, double[][] eyeCenter, double[] up) {
    return "  <viewPoint3d " + attributes + ">\n    <eye" + xyz(eyeCenter[0]) + "/>\n    <center" + xyz(eyeCenter[1])
      + "/>\n    <up" + xyz(up) + "/>\n  </viewPoint3d>\n";
  }

  private static String xyz(double[] p) {
    return " x=\"" + p[0] + "\" y=\"" + p[1] + "\" z=\"" + p[2] + "\"";
  }

// THEME DEFINITIONS
  private static final String COLOR_STYLE = "    <color>\n      <valueColumn>COLOR</valueColumn>\n    </color>\n";
  /** Not for TINs and DEMs: their loaders generate normals before they set the coordinates. */
  private static final String NORMALS = "    <normals>\n      <generateNormals>true</generateNormals>\n    </normals>\n";
  private static final String NAME_FIELD = "  <hidden_info>\n    <field name=\"Name\" column=\"NAME\"/>\n  </hidden_info>\n";
  private static final String ELEVATION_COLORS = "    <elevationColor interpolateColors=\"true\">\n"
    + "      <colorAtElevation elevation=\"0\" color=\"1B5E20\"/>\n      <colorAtElevation elevation=\"800\" color=\"7CB342\"/>\n"
    + "      <colorAtElevation elevation=\"2000\" color=\"8D6E63\"/>\n      <colorAtElevation elevation=\"3000\" color=\"FAFAFA\"/>\n"
    + "    </elevationColor>\n";

  private static String theme3d(int srid, String... parts) {
    return "<theme3d xmlns=\"" + NS + "\" srid=\"" + srid + "\">\n" + String.join("", parts) + "</theme3d>\n";
  }

  private static String style(String... parts) {
    return "  <defaultStyle>\n" + String.join("", parts) + "  </defaultStyle>\n";
  }

  /**
   * activationDistance is read as an integer by the map-tile and block classes. For the themes
   * textured with map tiles it sets the pyramid level per tile zoom level
   * (SdoIteratorFrom*MapTileServer.getlevel): above the highest level up to the zoom whose tiles
   * are narrower than the terrain, where only flat tiles are made, then the highest level (TIN
   * 0.5 degrees wide: zoom 9, tiles 0.35 degrees; DEM 0.72 degrees: zoom 8, tiles 0.70 degrees).
   */
  private static String lod(int activationDistance, String targetTheme, String foreignKey) {
    return "  <lod>\n    <generalization activationDistance=\"" + activationDistance + "\">\n"
      + (targetTheme == null ? "" : "      <targetTheme>" + targetTheme + "</targetTheme>\n      <foreignKey>" + foreignKey + "</foreignKey>\n")
      + "    </generalization>\n  </lod>\n";
  }

  private static String sdo(String table, String column, String inner) {
    return "  <typeSpecificMD>\n    <SDO themeTable=\"" + table + "\" geometryColumn=\"" + column + "\">\n" + inner
      + "    </SDO>\n  </typeSpecificMD>\n";
  }

  private static String mapTiles(String dataSource, String layer) {
    return "        <MAPVIEWER_MAP_TILES tileServletUrl=\"" + TILE_SERVLET_URL + "\" dataSource=\"" + dataSource
      + "\" tileLayerName=\"" + layer + "\"/>\n";
  }

// GEOMETRIES AND IMAGES
  private static JGeometry geometry(int gtype, int srid, int[] elemInfo, double... ordinates) {
    return new JGeometry(gtype, srid, elemInfo, ordinates);
  }

  private static JGeometry rect(double[] e) {
    return new JGeometry(2003, RECT_SRID, new int[] { 1, 1003, 3 }, e.clone());
  }

  /** A line of n+1 vertices winding up to volcano v from (lon, lat), 2 m above the terrain. */
  private static JGeometry trail(double lon, double lat, int v, int n) {
    double[] ordinates = new double[3 * (n + 1)];
    for (int i = 0; i <= n; i++) {
      double t = i / (double) n, wiggle = (i % 2 == 0 ? 0.1 : -0.1) * (1 - t) * Math.abs(VOLCANOES[v][1] - lat);
      ordinates[3 * i] = lerp(lon, VOLCANOES[v][0], t) + wiggle;
      ordinates[3 * i + 1] = lerp(lat, VOLCANOES[v][1], t);
      ordinates[3 * i + 2] = terrain(ordinates[3 * i], ordinates[3 * i + 1]) + 2;
    }
    return new JGeometry(3002, GEO_SRID, new int[] { 1, 2, 1 }, ordinates);
  }

  /** Four walls and a roof, each a closed ring of 5 vertices. */
  private static JGeometry pavilion(double x0, double y0, double z0, double x1, double y1, double z1) {
    double[][] faces = { { x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1 }, { x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1 },
                         { x1, y1, z0, x0, y1, z0, x0, y1, z1, x1, y1, z1 }, { x0, y1, z0, x0, y0, z0, x0, y0, z1, x0, y1, z1 },
                         { x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1 } };
    int[] elemInfo = new int[3 * faces.length];
    double[] ordinates = new double[15 * faces.length];
    for (int f = 0; f < faces.length; f++) {
      elemInfo[3 * f] = 15 * f + 1;
      elemInfo[3 * f + 1] = 1003;
      elemInfo[3 * f + 2] = 1;
      System.arraycopy(faces[f], 0, ordinates, 15 * f, 12);
      System.arraycopy(faces[f], 0, ordinates, 15 * f + 12, 3);
    }
    return new JGeometry(3007, GEO_SRID, elemInfo, ordinates);
  }

  /** (s, t) for each vertex of the pavilion's five rings. */
  private static Double[] pavilionTexCoords() {
    Double[] coords = new Double[50];
    double[] ring = { 0, 0, 1, 0, 1, 1, 0, 1, 0, 0 };
    for (int i = 0; i < coords.length; i++)
      coords[i] = ring[i % 10];
    return coords;
  }

  /** A 64 x 64 PNG of bricks in two colors. */
  private static byte[] image(Color brick, Color mortar) throws IOException {
    BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setColor(mortar);
    g.fillRect(0, 0, 64, 64);
    g.setColor(brick);
    for (int row = 0; row < 4; row++)
      for (int col = -1; col < 2; col++)
        g.fillRect(col * 32 + (row % 2) * 16 + 1, row * 16 + 1, 30, 14);
    g.dispose();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ImageIO.write(img, "png", bytes);
    return bytes.toByteArray();
  }

  private STRUCT struct(String type, Object... nameValues) throws SQLException {
    Map<String, Object> attributes = new LinkedHashMap<String, Object>();
    for (int i = 0; i < nameValues.length; i += 2) {
      Object v = nameValues[i + 1];
      attributes.put((String) nameValues[i], v instanceof Integer ? BigDecimal.valueOf((Integer) v)
                     : v instanceof JGeometry ? JGeometry.store((JGeometry) v, m_conn) : v);
    }
    return new STRUCT(type, attributes);
  }

  /** blk_id and pt_id of the point (gi, gj) of a level's grid: its owning block and its index there. */
  private static void pointId(DataOutputStream out, int firstBlkId, int blocks, int n, int gi, int gj) throws IOException {
    int br = Math.min(gi / (n - 1), blocks - 1), bc = Math.min(gj / (n - 1), blocks - 1);
    out.writeInt(firstBlkId + br * blocks + bc);
    out.writeInt((gi - br * (n - 1)) * n + gj - bc * (n - 1));
  }

  private static double lerp(double a, double b, double t) {
    return a + (b - a) * t;
  }

// SQL
  private void table(String name, String columns) throws SQLException {
    Statement stmt = m_conn.createStatement();
    stmt.execute("drop table if exists " + name + " cascade");
    stmt.execute("create table " + name + " (" + columns + ")");
    stmt.close();
  }

  private void insert(String table, Object... values) throws SQLException {
    String q = "insert into " + table + " values (?";
    for (int i = 1; i < values.length; i++)
      q += ", ?";
    update(q + ")", values);
  }

  private void update(String sql, Object... values) throws SQLException {
    PreparedStatement ps = m_conn.prepareStatement(sql);
    for (int i = 0; i < values.length; i++)
      ps.setObject(i + 1, values[i] instanceof JGeometry ? JGeometry.store((JGeometry) values[i], m_conn) : values[i]);
    ps.executeUpdate();
    ps.close();
  }

  private void metadata(String table, String column, int srid) throws SQLException {
    update("delete from ALL_SDO_GEOM_METADATA where OWNER = ? and TABLE_NAME = ? and COLUMN_NAME = ?", m_owner, table, column);
    update("insert into ALL_SDO_GEOM_METADATA (OWNER, TABLE_NAME, COLUMN_NAME, SRID) values (?, ?, ?, ?)", m_owner, table, column, srid);
  }

  private void theme(String name, String type, String description, String baseTable, String column, String definition)
    throws SQLException
  {
    update("delete from USER_SDO_3DTHEMES where NAME = ?", name);
    update("insert into USER_SDO_3DTHEMES (NAME, THEME_TYPE, DESCRIPTION, BASE_TABLE, THEME_COLUMN, DEFINITION)"
           + " values (?, ?, ?, ?, ?, ?)", name, type, description, baseTable, column, definition);
  }
}
