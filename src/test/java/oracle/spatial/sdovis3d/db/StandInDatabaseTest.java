/*
 * Opens one connection before the tests and creates PK_ORDER with its primary key declared as (B,
 * A), the reverse of the column order, so key order can be told from column order. It then loads
 * the schema on that connection. The tests check the CRS kinds and compound components findSRID
 * returns, and the primary-key lookups of DbTheme.
 */
package oracle.spatial.sdovis3d.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.driver.OracleDriver;

import org.junit.BeforeClass;
import org.junit.Test;

/** The stand-in Oracle database (OracleDriver over H2) running the statements of the project. */
public class StandInDatabaseTest {
  /**
   * Opened once in connect; all three tests use the schema set there.
   */
  private static OracleConnection s_conn;

  @BeforeClass
  public static void connect() throws SQLException {
    DriverManager.registerDriver(new OracleDriver());
    s_conn = (OracleConnection) DriverManager.getConnection(
      "jdbc:oracle:thin:@localhost:1521:ENGINETEST", "scott", "tiger");
    Statement s = s_conn.createStatement();
    s.execute("drop table if exists PK_ORDER");
    s.execute("create table PK_ORDER(A NUMBER, B NUMBER, constraint PK_ORDER_PK primary key (B, A))");
    Vis3DSchema.setSchema(s_conn);
  }

  @Test
  public void sridKindsAndCompoundComponents() {
    // The test expects 4327 to be geographic 3D, 54004 projected and 9705 compound geographic.
    assertEquals(DbSrid.CRS_KIND_GEOGRAPHIC3D, DbSrid.findSRID(4327).m_crsKind);
    assertEquals(DbSrid.CRS_KIND_PROJECTED, DbSrid.findSRID(54004).m_crsKind);
    DbSrid compound = DbSrid.findSRID(9705);
    assertEquals(DbSrid.CRS_KIND_COMPOUND_GEOG, compound.m_crsKind);
    // assertSame requires the horizontal component to be the very object findSRID(4326) returns.
    assertSame(DbSrid.findSRID(4326), compound.m_horizontalComponent);
    assertEquals(DbSrid.CRS_KIND_VERTICAL, compound.m_verticalComponent.m_crsKind);
  }

  @Test
  public void primaryKeyColumnsInKeyOrder() throws SQLException {
    // Parameter 1 is the owner and parameter 2 the table; rows come back in key order, B before A.
    DbTheme.QUERY_STM_PK_COLUMN.setString(1, "SCOTT");
    DbTheme.QUERY_STM_PK_COLUMN.setString(2, "PK_ORDER");
    ResultSet rs = DbTheme.QUERY_STM_PK_COLUMN.executeQuery();
    List<String> columns = new ArrayList<String>();
    while (rs.next())
      columns.add(rs.getString(1));
    assertEquals("[B, A]", columns.toString());
  }

  @Test
  public void primaryKeyOfTheBaseTableOwnersTable() throws SQLException {
    // A second user gets its own PK_ORDER keyed on C. A theme whose base table is SCOTT.PK_ORDER
    // must still resolve SCOTT's [B, A], not [C].
    Statement s = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:ENGINETEST", "other", "tiger").createStatement();
    s.execute("drop table if exists PK_ORDER");
    s.execute("create table PK_ORDER(A NUMBER, B NUMBER, C NUMBER, constraint PK_ORDER_PK primary key (C))");
    DbTheme theme = new DbTheme("SCOTT", "T", null, new String[] { "ID" }, "GEOM", DbTheme.THEME_TYPE_SDO_GEOMETRY,
                                new String[] { "SCOTT", "PK_ORDER" }, 0, new DbTheme.DataColumn[0], null, null, null, null,
                                null, null, Double.NaN, null, null, null, null, null) { };
    assertEquals("[B, A]", java.util.Arrays.toString(theme.determinePKColumns()));
  }
}
