/*
 * Round-trips demo themes through Vis3DSerializer and SdoIteratorFromStreamingServlet, and checks
 * that the streaming reader refuses a serialized class it does not expect. The first test writes
 * each theme's records to a file, then walks a fresh SdoIteratorFromTheme and the file reader in
 * step, comparing id, data, geometry, color and texture of every record. The second writes a
 * Foreign object and requires the reader to fail before Foreign's readObject ever runs.
 */
package oracle.spatial.sdovis3d.ws;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.DriverManager;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.driver.OracleDriver;
import oracle.spatial.sdovis3d.SdoIterator;
import oracle.spatial.sdovis3d.Vis3DSerializer;
import oracle.spatial.sdovis3d.db.DbTheme;
import oracle.spatial.sdovis3d.db.SdoIteratorFromTheme;
import oracle.spatial.sdovis3d.db.Vis3DSchema;

import org.junit.Test;

/** A theme written by Vis3DSerializer reads back unchanged through SdoIteratorFromStreamingServlet. */
public class Vis3DSerializerTest
{
  @Test
  public void themesReadBackUnchanged() throws Exception
  {
    final String[] db = { "jdbc:oracle:thin:@localhost:1521:VIS3D", "SCOTT", "tiger" };
    standin.DemoSchema.main(db);
    DriverManager.registerDriver(new OracleDriver());
    Vis3DSchema.setSchema((OracleConnection) DriverManager.getConnection(db[0], db[1], db[2]), null);
    for (String name : new String[] { "Pavilions", "Trails", "Campus buildings" })
    {
      final DbTheme theme = Vis3DSchema.getSchema().getSceneManager().lookupTheme(name);
      final File file = new File(System.getProperty("standin.db.dir"), name + ".ser");
      final ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
      Vis3DSerializer.streamSdo3d(new SdoIteratorFromTheme(theme, true), out);
      out.close();

      final SdoIterator expected = new SdoIteratorFromTheme(theme, true);
      final SdoIterator actual = new SdoIteratorFromStreamingServlet(theme, file.toURI().toURL());
      int count = 0;
      // Only hasNext() is called; each record is then read from the iterators' m_ fields.
      while (expected.hasNext())
      {
        assertTrue(name, actual.hasNext());
        assertEquals(expected.m_id, actual.m_id);
        assertArrayEquals(expected.m_data, actual.m_data);
        assertEquals(expected.m_geom.getType(), actual.m_geom.getType());
        assertArrayEquals(expected.m_geom.getElemInfo(), actual.m_geom.getElemInfo());
        // A delta of 0 requires ordinates and texture coordinates to come back exactly, not merely
        // close.
        assertArrayEquals(expected.m_geom.getOrdinatesArray(), actual.m_geom.getOrdinatesArray(), 0);
        assertEquals(expected.m_color, actual.m_color);
        assertEquals(expected.m_textureId, actual.m_textureId);
        assertArrayEquals(expected.m_textureCoords, actual.m_textureCoords, 0);
        ++count;
      }
      assertFalse(name, actual.hasNext());
      // Without this check, a theme with no records would pass the loop unchecked.
      assertTrue(name, count > 0);
    }
  }

  /** Notes whether a stream reader ever built one. */
  static class Foreign implements Serializable
  {
    /**
     * Static, so the test can see whether readObject ran even though the refused object is never
     * handed back.
     */
    static boolean s_built;

    private void readObject(ObjectInputStream in) throws Exception
    {
      in.defaultReadObject();
      s_built = true;
    }
  }

  @Test
  public void classesOutsideTheStreamAreRefused() throws Exception
  {
    final File file = File.createTempFile("foreign", ".ser");
    file.deleteOnExit();
    final ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
    out.writeObject(new Foreign());
    out.close();
    try
    {
      new SdoIteratorFromStreamingServlet(null, file.toURI().toURL()).hasNext();
      fail();
    }
    catch (RuntimeException e)
    {
      // ObjectInputStream reports a class its filter rejects with InvalidClassException, and the
      // reader must pass that on as the cause.
      assertTrue(e.getCause() instanceof InvalidClassException);
    }
    assertFalse(Foreign.s_built);
  }
}
