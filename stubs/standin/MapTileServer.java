/*
 * Stand-in for the map tile server (a map renderer's tile servlet). Usage:
 * standin.MapTileServer [port]. Serves HTTP on 127.0.0.1 (port DemoSchema.TILE_SERVER_PORT unless
 * given) at the path of DemoSchema.TILE_SERVLET_URL. A request
 * <tileServletUrl>?request=gettile&format=PNG&zoomlevel=z&mapcache=ds.layer&mx=x&my=y, as
 * DbThemeOfMapTiles.getMapTileURL builds it, gets a 256x256 PNG drawn from the request: a colour
 * from the layer, a grid and the text z/x/y. Logs one line per request.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class MapTileServer {
  public static final int TILE_SIZE = 256;

  public static void main (String[] args) throws Exception {
    int port = (args.length > 0) ? Integer.parseInt(args[0]) : DemoSchema.TILE_SERVER_PORT;

    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    String path = new URL(DemoSchema.TILE_SERVLET_URL).getPath();
    server.createContext(path, new HttpHandler() {
      public void handle (HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        // Values stay percent-encoded as the raw query holds them, so an escaped layer name or
        // coordinate is hashed and drawn undecoded. A servlet's request parameters, by contrast,
        // come decoded.
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null)
          for (String param : query.split("&")) {
            int eq = param.indexOf('=');
            if (eq > 0)
              params.put(param.substring(0, eq).toLowerCase(), param.substring(eq + 1));
          }

        byte[] body;
        int status;
        String type;
        if ("gettile".equalsIgnoreCase(params.get("request")) && params.containsKey("zoomlevel")
            && params.containsKey("mx") && params.containsKey("my")) {
          body = drawTile(params.get("mapcache"), params.get("zoomlevel"), params.get("mx"), params.get("my"));
          status = 200;
          type = "image/png";
        } else {
          body = "expected ?request=gettile&format=PNG&zoomlevel=z&mapcache=ds.layer&mx=x&my=y\n".getBytes("UTF-8");
          status = 400;
          type = "text/plain";
        }
        System.out.println("MapTileServer: " + exchange.getRequestURI() + " -> " + status);

        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
      }
    });
    server.setExecutor(Executors.newFixedThreadPool(4));
    server.start();
    System.out.println("MapTileServer on http://127.0.0.1:" + port + path);
  }

  /** A PNG tile: background colour from the layer name, a grid, z/x/y in the middle. */
  static byte[] drawTile (String layer, String z, String x, String y) throws IOException {
    int hash = (layer == null) ? 0 : layer.hashCode();
    Color background = Color.getHSBColor(((hash >>> 8) % 360) / 360f, 0.35f, 0.95f);
    Color lines = background.darker().darker();

    BufferedImage image = new BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g.setColor(background);
    g.fillRect(0, 0, TILE_SIZE, TILE_SIZE);

    g.setColor(lines);
    for (int i = 32; i < TILE_SIZE; i += 32) {
      g.drawLine(i, 0, i, TILE_SIZE);
      g.drawLine(0, i, TILE_SIZE, i);
    }
    g.setStroke(new BasicStroke(6));
    g.drawRect(0, 0, TILE_SIZE, TILE_SIZE);

    String text = z + "/" + x + "/" + y;
    int fontSize = 56;
    Font font;
    FontMetrics metrics;
    do {
      font = new Font(Font.SANS_SERIF, Font.BOLD, fontSize);
      metrics = g.getFontMetrics(font);
      fontSize -= 4;
    } while (metrics.stringWidth(text) > TILE_SIZE - 24 && fontSize > 12);
    g.setFont(font);
    int textX = (TILE_SIZE - metrics.stringWidth(text)) / 2;
    int textY = (TILE_SIZE - metrics.getHeight()) / 2 + metrics.getAscent();
    g.setColor(Color.WHITE);
    g.fillRect(textX - 8, textY - metrics.getAscent() - 4, metrics.stringWidth(text) + 16, metrics.getHeight() + 8);
    g.setColor(Color.BLACK);
    g.drawString(text, textX, textY);
    g.dispose();

    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    return png.toByteArray();
  }
}
