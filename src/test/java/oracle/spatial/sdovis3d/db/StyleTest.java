/*
 * Parses defaultStyle fragments inside a namespaced theme3d element, selects the defaultStyle node
 * by XPath and builds a Style for owner SCOTT. The first test reads the color, normals and texture
 * settings of a full definition. The second checks what a nearly empty definition yields. The last
 * wraps each Style in a point-cloud DbTheme to count the dimensions that its color settings add.
 */
package oracle.spatial.sdovis3d.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import oracle.spatial.sdovis3d.Vis3dXPaths;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.junit.Test;

/**
 * The flags and columns a Style reads from a theme's defaultStyle element.
 */
public class StyleTest {
  private static Style parseStyle(String defaultStyle) throws Exception {
    String theme =
      "<theme3d xmlns=\"http://xmlns.oracle.com/spatial/vis3d/2011/sdovis3d.xsd\">" +
      defaultStyle +
      "</theme3d>";
    DOMParser parser = new DOMParser();
    parser.parse(new ByteArrayInputStream(theme.getBytes("UTF-8")));
    XMLDocument doc = parser.getDocument();
    // The resolver maps the namespace used in the XPath to the theme3d namespace; without it the
    // select would not match the namespaced elements.
    XMLElement styleNode = (XMLElement) ((XMLElement) doc.getDocumentElement())
      .selectSingleNode(Vis3dXPaths.XPATH_THEME_DEFAULT_STYLE, Vis3dXPaths.Vis3dResolver.RESOLVER);
    return new Style(styleNode, null, "SCOTT");
  }

  @Test
  public void flagsAndColumnsOfADefinition() throws Exception {
    Style style = parseStyle(
      "<defaultStyle>" +
      "<color><valueColumn>COLOR</valueColumn></color>" +
      "<normals><generateNormals>true</generateNormals></normals>" +
      "<texture>" +
      "<textureMapTiles> <MAPVIEWER_MAP_TILES tileServletUrl=\"http://127.0.0.1/\"/> </textureMapTiles>" +
      "<textureCoordinates><valueColumn>TEX_COORDS</valueColumn></textureCoordinates>" +
      "</texture>" +
      "<rgbColor>true</rgbColor>" +
      "</defaultStyle>");

    assertEquals("COLOR", style.getColorStyle().getColorColumn());
    assertTrue(style.getNormalsStyle().getGenerateNormals());
    // The texture flags are objects rather than booleans: non-null means the setting is present
    // and null means absent. Here the textureMapTiles element counts as a texture URL.
    assertNotNull(style.getTextureStyle().isTextureURLDefined());
    assertNotNull(style.getTextureStyle().isRGBColorDefined());
    assertNull(style.getTextureStyle().isIntensityColorDefined());
    assertNull(style.getTextureStyle().isCategoryColorDefined());
    assertNull(style.getTextureStyle().isElevationDefined());
    // Only TEX_COORDS is named, so the bitmap column and both foreign keys come back null.
    assertEquals("TEX_COORDS", style.getTextureStyle().getTextureCoordsColumnName());
    assertNull(style.getTextureStyle().getTextureBitmapColumnName());
    assertNull(style.getTextureStyle().getTextureBitmapFK());
    assertNull(style.getTextureStyle().getTextureCoordsFK());
  }

  @Test
  public void emptyDefinitionDefinesNothing() throws Exception {
    // Only an elevationColor element appears, outside texture. The texture style's elevation flag
    // still stays null, and generateNormals defaults to false.
    Style style = parseStyle(
      "<defaultStyle>" +
      "<elevationColor interpolateColors=\"false\"> <colorAtElevation elevation=\"0\" color=\"00FF00\"/> </elevationColor>" +
      "</defaultStyle>");

    assertNull(style.getColorStyle().getColorColumn());
    assertFalse(style.getNormalsStyle().getGenerateNormals());
    assertNull(style.getTextureStyle().isTextureURLDefined());
    assertNull(style.getTextureStyle().isRGBColorDefined());
    assertNull(style.getTextureStyle().isElevationDefined());
    assertNull(style.getTextureStyle().getTextureBitmapFK());
  }

  /**
   * Parses the fragment like parseStyle, then passes both the Style and the parsed document to an
   * SDO_PC theme and returns that theme's getNumDims().
   */
  private static int numDims(String defaultStyle) throws Exception {
    DOMParser parser = new DOMParser();
    parser.parse(new ByteArrayInputStream(
      ("<theme3d xmlns=\"http://xmlns.oracle.com/spatial/vis3d/2011/sdovis3d.xsd\">" + defaultStyle + "</theme3d>").getBytes("UTF-8")));
    XMLDocument doc = parser.getDocument();
    Style style = new Style((XMLElement) ((XMLElement) doc.getDocumentElement())
      .selectSingleNode(Vis3dXPaths.XPATH_THEME_DEFAULT_STYLE, Vis3dXPaths.Vis3dResolver.RESOLVER), null, "SCOTT");
    return new DbTheme("SCOTT", "T", null, new String[] { "ID" }, "GEOM", DbTheme.THEME_TYPE_SDO_PC, new String[] { "SCOTT", "T" },
                       0, new DbTheme.DataColumn[0], null, null, style, doc, null, null, Double.NaN, null, null, null, null, null) { }
      .getNumDims();
  }

  @Test
  public void colorDimensionsOfRGBAndIntensityStyles() throws Exception {
    // The RGB style names dimensions 4, 5 and 6 and yields 6, the highest of them. The intensity
    // style at dimension 4 yields 4, and without color settings the count stays at 3.
    assertEquals(6, numDims("<defaultStyle><rgbColor dimensionR=\"4\" dimensionG=\"5\" dimensionB=\"6\">true</rgbColor></defaultStyle>"));
    assertEquals(4, numDims("<defaultStyle><intensityColor interpolateColors=\"true\" dimension=\"4\"> "
                            + "<colorAtIntensity intensity=\"0\" color=\"000000\"/> </intensityColor></defaultStyle>"));
    assertEquals(3, numDims("<defaultStyle/>"));
  }
}
