/*
 * Runs DemoSchema.main twice on a database of its own, connects Vis3DSchema to it, and counts the
 * records each demo theme yields through SdoIteratorFromTheme. The exact counts catch a second run
 * that adds rows to the first run's rows instead of replacing them. The records helper also
 * requires every record to carry some geometry or block.
 */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.driver.OracleDriver;
import oracle.spatial.sdovis3d.SdoIterator;
import oracle.spatial.sdovis3d.db.SdoIteratorFromTheme;
import oracle.spatial.sdovis3d.db.Vis3DSchema;

import org.junit.Test;

/**
 * The demo schema read through the path of db.Vis3DTestOfVisSchemaAbstraction (the theme check
 * tool): schema without viewpoint, then every record of a theme.
 */
public class DemoSchemaTest {
  private static final String URL = "jdbc:oracle:thin:@localhost:1521:DEMOTEST";

  @Test
  public void demoThemesGiveTheirRecords() throws Exception {
    // Twice: the second run must replace the tables and rows of the first.
    DemoSchema.main(new String[] { URL, "SCOTT", "tiger" });
    DemoSchema.main(new String[] { URL, "SCOTT", "tiger" });
    DriverManager.registerDriver(new OracleDriver());
    Vis3DSchema.setSchema((OracleConnection) DriverManager.getConnection(URL, "SCOTT", "tiger"), null);

    assertEquals(16, records("Buildings").size());
    List<SdoIterator.Sdo3dTuple> summits = records("Summits");
    assertEquals(5, summits.size());
    // the hidden data column follows the NULL "TEXTURE" and texture coordinate columns
    assertTrue(summits.get(0).toStrings()[2], summits.get(0).toStrings()[2].endsWith(": Ka'ala"));
    assertEquals(2, records("Campus lawns").size());
    List<SdoIterator.Sdo3dTuple> pavilions = records("Pavilions");
    assertEquals(3, pavilions.size());
    assertNotNull(pavilions.get(0).getTextureId());
    assertEquals(50, pavilions.get(0).getTextureCoords().length);
    assertEquals(1, records("Diamond Head lidar").size());
    assertEquals(4, records("Diamond Head lidar, level-2").size());
    assertEquals(4, records("Haleakala TIN").size());
    assertEquals(16, records("Oahu DEM, level-3").size());
    assertEquals(64, records("Oahu DEM, level-4").size());
  }

  /**
   * Walks the whole theme with next(). A record passes only if it carries a geometry, a PcBlock, a
   * TIN block or a DEM block, and the theme name labels any failure.
   */
  private static List<SdoIterator.Sdo3dTuple> records(String themeName) {
    SdoIterator iter = new SdoIteratorFromTheme(Vis3DSchema.getSchema().getSceneManager().lookupTheme(themeName), true);
    List<SdoIterator.Sdo3dTuple> result = new ArrayList<SdoIterator.Sdo3dTuple>();
    while (iter.hasNext()) {
      SdoIterator.Sdo3dTuple t = (SdoIterator.Sdo3dTuple) iter.next();
      assertTrue(themeName, t.getGeom() != null || t.getPcBlock() != null || t.getTINBlock() != null || t.getDEMBlock() != null);
      result.add(t);
    }
    return result;
  }
}
