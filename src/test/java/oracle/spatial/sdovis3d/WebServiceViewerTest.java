/*
 * Runs the streaming path end to end. First standin.DemoSchema.main fills the database named by
 * db. Next a child JVM started with the same class path and data directory runs
 * standin.StreamingServer, writing its output to a log file. Then VisSampleByViewpointViaWs.main
 * opens viewframe Campus through that server, and each displayed theme is polled until its
 * ClientTheme has loaded geometries and has no node left. The server is destroyed in finally even
 * when an assertion fails.
 */
package oracle.spatial.sdovis3d;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;

import oracle.spatial.sdovis3d.db.DbTheme;
import oracle.spatial.sdovis3d.db.Vis3DSchema;
import oracle.spatial.sdovis3d.ws.VisSampleByViewpointViaWs;

import org.junit.Test;

/** The web-service viewer streams each displayed theme from standin.StreamingServer. */
public class WebServiceViewerTest
{
  @Test
  public void themesLoadFromTheStreamingServer() throws Exception
  {
    final String[] db = { "jdbc:oracle:thin:@localhost:1521:VIS3D", "SCOTT", "tiger" };
    standin.DemoSchema.main(db);
    final File log = new File(System.getProperty("standin.db.dir"), "streaming-server.log");
    final Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
      "-cp", System.getProperty("java.class.path"), "-Dstandin.db.dir=" + System.getProperty("standin.db.dir"),
      "standin.StreamingServer", db[0], db[1], db[2], "8897").redirectErrorStream(true).redirectOutput(log).start();
    try
    {
      // Polls the log up to 600 × 100 ms, about 60 s, for the start message; without this wait the
      // client could connect before the server listens on 8897.
      for (int i = 0; i < 600 && !Files.readString(log.toPath()).contains("StreamingServer on"); ++i)
        Thread.sleep(100);
      VisSampleByViewpointViaWs.main(new String[] { db[0], db[1], db[2], "Campus", "http://127.0.0.1:8897/" });
      Iterator<DbTheme> themes = Vis3DSchema.getSchema().m_viewpoint.m_scene.getDisplayedThemes();
      assertTrue(themes.hasNext());
      while (themes.hasNext())
      {
        final DbTheme theme = themes.next();
        final ClientTheme clientTheme = StreamingClient.STREAMING_CLIENT.lookupTheme(theme);
        // Waits up to 60 s per theme while nothing is loaded or nodes remain; the asserts after
        // the loop show which condition ran out.
        for (int i = 0; i < 600 && (clientTheme.m_geomsLoaded == 0 || clientTheme.hasNextNode()); ++i)
          Thread.sleep(100);
        assertFalse(theme.getName(), clientTheme.hasNextNode());
        assertTrue(theme.getName(), clientTheme.m_geomsLoaded > 0);
        assertTrue(theme.getName(), Files.readString(log.toPath()).contains("-> theme " + theme.getName() + "\n"));
      }
    }
    finally
    {
      server.destroy();
    }
  }
}
