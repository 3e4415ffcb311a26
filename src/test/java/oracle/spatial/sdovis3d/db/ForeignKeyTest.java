/*
 * Creates a parent table with a two-column primary key and a child table with a named constraint
 * that references it. The test then reads that constraint back through ForeignKey and checks its
 * column lists, owner and table names.
 */
package oracle.spatial.sdovis3d.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.sql.DriverManager;
import java.sql.Statement;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.driver.OracleDriver;

import org.junit.Test;

/**
 * A foreign key constraint looked up by its name in the dictionary of the stand-in database.
 */
public class ForeignKeyTest {
  @Test
  public void foreignKeyLookedUpByName() throws Exception {
    DriverManager.registerDriver(new OracleDriver());
    OracleConnection conn = (OracleConnection)
      DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:DBCLASSES_FK", "FKTEST", "fktest");
    Statement s = conn.createStatement();
    // The child table is dropped first because its constraint references buildings.
    s.execute("drop table if exists building_parts");
    s.execute("drop table if exists buildings");
    s.execute("create table buildings (region number, building_id number, primary key (region, building_id))");
    s.execute("create table building_parts (part_id number primary key, part_region number, building number, " +
              "constraint parts_building_fk foreign key (part_region, building) references buildings (region, building_id))");
    s.close();
    Vis3DSchema.setSchema(conn);

    // Unquoted SQL identifiers are stored in upper case, so the constraint and its owner are
    // looked up in that form.
    ForeignKey fk = new ForeignKey("PARTS_BUILDING_FK", "FKTEST");

    assertArrayEquals(new String[] {"PART_REGION", "BUILDING"}, fk.getSourceColumns());
    assertArrayEquals(new String[] {"REGION", "BUILDING_ID"}, fk.getTargetColumns());
    assertEquals("FKTEST", fk.getTargetTableOwner());
    assertEquals("BUILDINGS", fk.getTargetTable());
    assertEquals("FKTEST.BUILDINGS", fk.getQualifiedTargetTable());
  }
}
