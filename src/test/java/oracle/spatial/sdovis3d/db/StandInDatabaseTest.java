package oracle.spatial.sdovis3d.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.DataInputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.CallableStatement;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.driver.OracleDriver;
import oracle.sql.STRUCT;

import org.junit.BeforeClass;
import org.junit.Test;

/** The stand-in Oracle database (OracleDriver over H2) running the statements of the project. */
public class StandInDatabaseTest {
  private static OracleConnection s_conn;

  @BeforeClass
  public static void connect() throws SQLException {
    DriverManager.registerDriver(new OracleDriver());
    s_conn = (OracleConnection) DriverManager.getConnection(
      "jdbc:oracle:thin:@localhost:1521:ENGINETEST", "scott", "tiger");
    Statement s = s_conn.createStatement();
    for (String t : new String[] { "PK_ORDER", "TINS", "TIN_BLOCKS", "DEMS_HAWAII_4326", "RDT" })
      s.execute("drop table if exists " + t);
    s.execute("create table PK_ORDER(A NUMBER, B NUMBER, constraint PK_ORDER_PK primary key (B, A))");
    s.execute("create table TINS(TIN_ID NUMBER, TIN JAVA_OBJECT)");
    s.execute("create table TIN_BLOCKS(OBJ_ID NUMBER, BLK_ID NUMBER, BLK_EXTENT JAVA_OBJECT,"
              + " PCBLK_MIN_RES NUMBER, POINTS BLOB, TRIANGLES BLOB, TR_LVL NUMBER)");
    s.execute("create table DEMS_HAWAII_4326(DEM_ID NUMBER, DEM JAVA_OBJECT)");
    s.execute("create table RDT(RASTERID NUMBER, PYRAMIDLEVEL NUMBER, BANDBLOCKNUMBER NUMBER,"
              + " ROWBLOCKNUMBER NUMBER, COLUMNBLOCKNUMBER NUMBER, BLOCKMBR JAVA_OBJECT, RASTERBLOCK BLOB)");
    Vis3DSchema.setSchema(s_conn);
  }

  private static STRUCT struct(String type, Object... nameValues) {
    Map<String, Object> attributes = new LinkedHashMap<String, Object>();
    for (int i = 0; i < nameValues.length; i += 2)
      attributes.put((String) nameValues[i], nameValues[i + 1]);
    return new STRUCT(type, attributes);
  }

  private static String rectangle(int srid, double minX, double minY, double maxX, double maxY) {
    return "sdo_geometry(2003, " + srid + ", null, sdo_elem_info_array(1, 1003, 3), sdo_ordinate_array("
      + minX + ", " + minY + ", " + maxX + ", " + maxY + "))";
  }

  @Test
  public void sridKindsAndCompoundComponents() {
    assertEquals(DbSrid.CRS_KIND_GEOGRAPHIC3D, DbSrid.findSRID(4327).m_crsKind);
    assertEquals(DbSrid.CRS_KIND_PROJECTED, DbSrid.findSRID(54004).m_crsKind);
    DbSrid compound = DbSrid.findSRID(9705);
    assertEquals(DbSrid.CRS_KIND_COMPOUND_GEOG, compound.m_crsKind);
    assertSame(DbSrid.findSRID(4326), compound.m_horizontalComponent);
    assertEquals(DbSrid.CRS_KIND_VERTICAL, compound.m_verticalComponent.m_crsKind);
  }

  @Test
  public void primaryKeyColumnsInKeyOrder() throws SQLException {
    DbTheme.QUERY_STM_PK_COLUMN.setString(1, "PK_ORDER");
    ResultSet rs = DbTheme.QUERY_STM_PK_COLUMN.executeQuery();
    List<String> columns = new ArrayList<String>();
    while (rs.next())
      columns.add(rs.getString(1));
    assertEquals("[B, A]", columns.toString());
  }

  @Test
  public void clipTinOfParentBlockGivesItsChildren() throws SQLException {
    PreparedStatement ps = s_conn.prepareStatement("insert into TINS values (?, ?)");
    for (int tin = 1; tin <= 2; tin++) {
      ps.setInt(1, tin);
      ps.setObject(2, struct("SDO_TIN", "BLK_TABLE", "TIN_BLOCKS", "TIN_ID", BigDecimal.valueOf(tin)));
      ps.execute();
    }
    Statement s = s_conn.createStatement();
    s.execute("insert into TIN_BLOCKS values (1, 1, " + rectangle(4326, -158, 21, -157, 22) + ", 2, X'01', X'02', 0)");
    for (int i = 0; i < 4; i++) // the four children of block 1
      s.execute("insert into TIN_BLOCKS values (1, " + (10 + i) + ", " + rectangle(4326, -158 + i % 2 * 0.5,
                21 + i / 2 * 0.5, -157.5 + i % 2 * 0.5, 21.5 + i / 2 * 0.5) + ", 1, X'0A', X'0B', 0)");
    // touches block 1 only at its edge; same place but another TIN
    s.execute("insert into TIN_BLOCKS values (1, 20, " + rectangle(4326, -157, 21, -156, 22) + ", 1, X'0C', X'0D', 0)");
    s.execute("insert into TIN_BLOCKS values (2, 30, " + rectangle(4326, -158, 21, -157, 22) + ", 1, X'0E', X'0F', 0)");

    // B2c of sql.md
    PreparedStatement q = s_conn.prepareStatement(
      "select F.OBJ_ID \"ID0\", F.BLK_ID \"ID1\", F.POINTS, F.TRIANGLES, F.TR_LVL, F.PCBLK_MIN_RES, null \"COLOR\", NULL \"TEXTURE\", null"
      + " from table(sdo_tin_pkg.clip_tin((select a.TIN from TINS a where a.TIN.tin_id = ? ), mdsys.sdo_geometry(2003, 4326, null,"
      + " mdsys.sdo_elem_info_array(1, 1003, 3), (select h.blk_extent.sdo_ordinates from TIN_BLOCKS h where h.blk_id = ? )),1,1)) F where F.OBJ_ID= ?");
    q.setString(1, "1");
    q.setString(2, "1");
    q.setString(3, "1");
    ResultSet rs = q.executeQuery();
    List<String> blocks = new ArrayList<String>();
    while (rs.next())
      blocks.add(rs.getString(2) + ":" + rs.getBytes(4)[0] + ":" + rs.getInt(6));
    assertEquals("[10:11:1, 11:11:1, 12:11:1, 13:11:1]", blocks.toString());
  }

  @Test
  public void demCropBlockReadsCellsOfTheWindow() throws Exception {
    // 8 x 8 cells at level 0, so 4 x 4 at level 1: one level-1 block holding 100 * row + column
    s_conn.createStatement().execute("insert into RDT values (1, 1, 0, 0, 0, " + rectangle(0, 0, 0, 3, 3) + ", null)");
    ByteBuffer cells = ByteBuffer.allocate(64);
    for (int i = 0; i < 16; i++)
      cells.putFloat(100 * (i / 4) + i % 4);
    PreparedStatement ps = s_conn.prepareStatement("update RDT set RASTERBLOCK = ?");
    ps.setBytes(1, cells.array());
    ps.execute();
    ps = s_conn.prepareStatement("insert into DEMS_HAWAII_4326 values (1, ?)");
    OracleResultSet rs = (OracleResultSet) s_conn.createStatement().executeQuery(
      "select " + rectangle(4326, -158, 21, -157, 22) + " from dual");
    rs.next();
    ps.setObject(1, struct("SDO_GEORASTER", "SPATIALEXTENT", rs.getObject(1), "RASTERDATATABLE", "RDT",
                           "RASTERID", BigDecimal.ONE, "ROW_DIM_SIZE", BigDecimal.valueOf(8),
                           "COLUMN_DIM_SIZE", BigDecimal.valueOf(8)));
    ps.execute();

    // D6 of sql.md for level 1 and the window from (-157.9, 21.9) to (-157.3, 21.2)
    CallableStatement cs = s_conn.prepareCall("declare\n  gr sdo_georaster;\n  lb blob;\n"
      + "  cll sdo_number_array:=sdo_number_array();\n  cru sdo_number_array:=sdo_number_array();\n"
      + "  rowmin number;\n  colmin number;\n  rowmax number;\n  colmax number;\n  str  sdo_number_array;\nbegin\n"
      + "   SELECT sdo_geor.getCellCoordinate(dem,1,sdo_geometry(2001,4326,sdo_point_type(-157.9,21.9,null),null,null)) INTO cru from dems_hawaii_4326 where dem_id=1;\n"
      + "   SELECT sdo_geor.getCellCoordinate(dem,1,sdo_geometry(2001,4326,sdo_point_type(-157.3,21.2,null),null,null)) INTO cll from dems_hawaii_4326 where dem_id=1;\n"
      + "   SELECT a.DEM into gr   FROM DEMS_HAWAII_4326 a WHERE a.dem_id=1;\n"
      + "   DBMS_LOB.CREATETEMPORARY(lb,TRUE);\n   rowmin:=cru(1);\n   colmin:=cru(2);\n   rowmax:=cll(1);\n   colmax:=cll(2);\n"
      + "   str:=sdo_number_array(rowmin,colmin,rowmax,colmax);\n   SDO_GEOR.GETRASTERSUBSET(gr,1,str,null,lb);\n"
      + "   ?:=lb;\n   ?:=rowmin;\n   ?:=colmin;\n   ?:=rowmax;\n   ?:=colmax;\n   DBMS_LOB.FREETEMPORARY(lb);\nend;");
    cs.registerOutParameter(1, Types.BLOB);
    for (int i = 2; i <= 5; i++)
      cs.registerOutParameter(i, Types.DOUBLE);
    cs.execute();
    assertArrayEquals(new double[] { 0, 0, 3, 2 },
                      new double[] { cs.getDouble(2), cs.getDouble(3), cs.getDouble(4), cs.getDouble(5) }, 0);
    DataInputStream in = new DataInputStream(cs.getBlob(1).getBinaryStream());
    float[] window = new float[12];
    for (int i = 0; i < window.length; i++)
      window[i] = in.readFloat();
    assertArrayEquals(new float[] { 0, 1, 2, 100, 101, 102, 200, 201, 202, 300, 301, 302 }, window, 0);

    // D5 of sql.md: the overlap of two rectangles as a closed ring
    rs = (OracleResultSet) s_conn.createStatement().executeQuery("select sdo_geom.sdo_intersection("
      + rectangle(54004, -1.7900713E7, 2013485.3, -1.7360438E7, 2531414.8) + ","
      + rectangle(54004, -1.7532819799716698E7, 2504688.5, -1.7218733E7, 2817774.3) + ",0.0000000001).sdo_ordinates from dual");
    rs.next();
    BigDecimal[] ring = (BigDecimal[]) rs.getArray(1).getArray();
    assertEquals(10, ring.length);
    assertEquals(-1.7360438E7, ring[4].doubleValue(), 1e-6);
    assertEquals(2504688.5, ring[1].doubleValue(), 1e-6);
    assertEquals(ring[0], ring[8]);
  }
}
