/*
 * Stand-in for the viewer's streaming web service. Usage:
 * standin.StreamingServer <jdbcUrl> <user> <password> [port]. Serves HTTP on 127.0.0.1 (port 8890
 * unless given); a request <rootUrl>?theme=NAME, as WrapVis3D builds it from the root URL, gets
 * that theme from the database through the project's SdoIteratorFromTheme, written with
 * Vis3DSerializer.streamSdo3d. Logs one line per request.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.sql.DriverManager;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.driver.OracleDriver;
import oracle.spatial.sdovis3d.Vis3DSerializer;
import oracle.spatial.sdovis3d.db.SdoIteratorFromTheme;
import oracle.spatial.sdovis3d.db.Vis3DSchema;

public class StreamingServer {
  public static void main (String[] args) throws Exception {
    DriverManager.registerDriver(new OracleDriver());
    Vis3DSchema.setSchema((OracleConnection)DriverManager.getConnection(args[0], args[1], args[2]), null);
    int port = (args.length > 3) ? Integer.parseInt(args[3]) : 8890;

    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", new HttpHandler() {
      public void handle (HttpExchange exchange) throws IOException {
        String themeName = URLDecoder.decode(exchange.getRequestURI().getRawQuery().substring("theme=".length()), "UTF-8");
        System.out.println("StreamingServer: " + exchange.getRequestURI() + " -> theme " + themeName);
        exchange.sendResponseHeaders(200, 0);
        ObjectOutputStream out = new ObjectOutputStream(exchange.getResponseBody());
        Vis3DSerializer.streamSdo3d(new SdoIteratorFromTheme(Vis3DSchema.getSchema().getSceneManager().lookupTheme(themeName), true), out);
        out.close();
      }
    });
    server.start();
    System.out.println("StreamingServer on http://127.0.0.1:" + port + "/");
  }
}
