/*
 * Describes a theme whose data comes from a map tile server rather than a table. The full
 * constructor reads the servlet URL, data source and tile layer from the definition. getMapTileURL
 * turns a zoom level, column and row into a tile request, and getVis3dDataFromDb hands this theme
 * to an iterator over the server. Per-zoom generalization and densification distances are derived
 * from the theme's base distance by powers of two.
 */
package oracle.spatial.sdovis3d.db;

import java.net.MalformedURLException;
import java.net.URL;

import oracle.spatial.sdovis3d.SdoIterator;
import oracle.spatial.sdovis3d.SdoIteratorFromMVMapTileServer;
import oracle.spatial.sdovis3d.Vis3dXPaths;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Node;

public class DbThemeOfMapTiles extends DbTheme implements MultiLODTheme {

  public URL m_mvMapTileServletUrl = null;
  public String m_dataSource = null;
  public String m_tileLayerName = null;

  /**
   * Skips reading the tile-server attributes, so the URL, data source and layer stay null; the
   * boolean argument is not read.
   */
  protected DbThemeOfMapTiles(String i_themeName, String i_themeOwner, String i_description,
          String[] i_qualifiedBaseTable, String i_geometryColumn, int i_themeType, XMLDocument i_definition, boolean i_dontLoadModels) {
    super(i_themeName, i_themeOwner, i_description, i_qualifiedBaseTable, i_geometryColumn, i_themeType, i_definition);
  }

  protected DbThemeOfMapTiles(String i_themeName, String i_themeOwner, String i_description,
          String[] i_qualifiedBaseTable, String i_geometryColumn, int i_themeType, XMLDocument i_definition) {
    super(i_themeName, i_themeOwner, i_description, i_qualifiedBaseTable, i_geometryColumn, i_themeType, i_definition);

    try {
      // All three settings are attributes of one MAPVIEWER_MAP_TILES element. A malformed servlet
      // URL is printed and rethrown unchecked, as is any XPath failure.
      String PATH_MAP_TILES = "/vis3d:theme3d/vis3d:typeSpecificMD/vis3d:external/vis3d:mapTiles/vis3d:MAPVIEWER_MAP_TILES";
      String PATH_TILESERVLETURL = PATH_MAP_TILES + "/@tileServletUrl";
      String PATH_DATASOURCE = PATH_MAP_TILES + "/@dataSource";
      String PATH_TILELAYERNAME = PATH_MAP_TILES + "/@tileLayerName";

      Node nodeTileServletURL = ((XMLElement) m_definition.getDocumentElement()).selectSingleNode(PATH_TILESERVLETURL,
              Vis3dXPaths.Vis3dResolver.RESOLVER);
      Node nodeDataSource = ((XMLElement) m_definition.getDocumentElement()).selectSingleNode(PATH_DATASOURCE,
              Vis3dXPaths.Vis3dResolver.RESOLVER);
      Node nodeTileLayerName = ((XMLElement) m_definition.getDocumentElement()).selectSingleNode(PATH_TILELAYERNAME,
              Vis3dXPaths.Vis3dResolver.RESOLVER);

      m_mvMapTileServletUrl = new URL(nodeTileServletURL.getNodeValue());
      m_dataSource = nodeDataSource.getNodeValue();
      m_tileLayerName = nodeTileLayerName.getNodeValue();
    } catch (XSLException ex) {
      throw new RuntimeException(ex);
    } catch (MalformedURLException ex) {
      ex.printStackTrace();
      throw new RuntimeException(ex);
    }

  }

  protected double determineThemeGeneralizationDistance() throws XSLException {
    return 30000000;
  }

  /**
   * Key order zoom, tile x, tile y matches the long[] layout of getMapTileIds and
   * getMapTileURL(long[]).
   */
  private final static String[] PK_COLUMNS = new String[] { "LOGICAL_COLUMN_ZOOM_LEVEL",
          "LOGICAL_COLUMN_TILE_X", "LOGICAL_COLUMN_TILE_Y" };

  protected String[] determinePKColumns() {
    return PK_COLUMNS;
  }

  /**
   * Expects at least three elements in zoom, column, row order.
   */
  public String getMapTileURL(long[] i_MapTileIds) {
    return getMapTileURL(i_MapTileIds[0], i_MapTileIds[1], i_MapTileIds[2]);
  }

  public String getMapTileURL(long i_ZoomLevel, long i_TileColumn, long i_TileRow) {
    // For zoom 3, column 4, row 5, data source ds and layer L, this appends
    // ?request=gettile&format=PNG&zoomlevel=3&mapcache=ds.L&mx=4&my=5 to the servlet URL. The
    // values are concatenated as they are, without encoding.
    return m_mvMapTileServletUrl.toString() + "?" + "request=gettile" + "&format=PNG" + "&"
            + "zoomlevel" + "=" + i_ZoomLevel + "&" + "mapcache="
            + m_dataSource + "." + m_tileLayerName + "&" + "mx=" + i_TileColumn + "&" + "my=" + i_TileRow;
  }

  public long[] getMapTileIds(long i_zoomLevel, long i_tileColumn, long i_tileRow) {
    return new long[] { i_zoomLevel, i_tileColumn, i_tileRow };
  }

  public SdoIterator getVis3dDataFromDb() {
    return new SdoIteratorFromMVMapTileServer(this);
  }

  public double getThemeGeneralizationDistance(long i_ZoomLevel) {
    // Equals the base distance at zoom 2 and halves with each further zoom level, e.g. zoom 4
    // gives base / 4.
    return m_generalizationDistance / Math.pow(2, i_ZoomLevel - 2);
  }

  public double getThemeDensificationDistance(long i_ZoomLevel) {
    // Always half the generalization distance at the same zoom, e.g. zoom 4 gives base / 8.
    return m_generalizationDistance / Math.pow(2, i_ZoomLevel - 1);
  }
}
