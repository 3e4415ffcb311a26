/*
 * Connects to an Oracle database using the first three arguments (URL, login, password) and sets
 * the schema singleton with a null viewpoint name, which also sets up the shared DB textures. It
 * then walks every tuple of the theme named in the fourth argument, printing the first tuple's
 * geometry and texture coordinates, and finally the record count and elapsed seconds.
 */
package oracle.spatial.sdovis3d.db;

import java.net.MalformedURLException;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.driver.OracleDriver;
import oracle.spatial.sdovis3d.SdoIterator;

/**
 * <Vis3DTestOfVisSchemaAbstraction> expresses the minimal test
 * of the Vis schema abstraction.
 **/

public class Vis3DTestOfVisSchemaAbstraction {
  public Vis3DTestOfVisSchemaAbstraction () { }

  public static void main (String[] args)
      throws MalformedURLException, SQLException {
    String urlDB = args[0];
    String loginDB = args[1];
    String passDB = args[2];
    String themeName = args[3];

    DriverManager.registerDriver(new OracleDriver());
    // No viewpoint is passed in
    Vis3DSchema.setSchema((OracleConnection)DriverManager.getConnection(urlDB, loginDB, passDB), null);

    // Timing starts after the schema is set, so it covers the theme lookup, iterator creation and
    // iteration, but not the connection or schema setup.
    long start = System.currentTimeMillis();

    SdoIterator iter = new SdoIteratorFromTheme(Vis3DSchema.getSchema().getSceneManager().lookupTheme(themeName), true);
    int cnt = 0;
    if (iter.hasNext()) {
      System.out.println("First record:");
      SdoIterator.Sdo3dTuple cpxTuple = (SdoIterator.Sdo3dTuple)iter.next();
      // The first record is counted here so cnt ends as the total; a theme with 3 rows prints one
      // record and then "Total # of records: 3".
      cnt++;
      System.out.println(cpxTuple.getGeom());
      System.out.println(Arrays.toString(cpxTuple.getTextureCoords()));
    } else {
      System.out.println("Empty result");
    }

    // testing iteration time
    while(iter.hasNext()) {
      iter.next();
      cnt++;
    }
    long finish = System.currentTimeMillis();
    System.out.println("Total # of records: " + cnt);
    // Casting to double before dividing keeps the fraction, so 1234 ms prints as 1.234s.
    System.out.println("Time: " + ((double)(finish - start)) / 1000 + "s");
  }
}
