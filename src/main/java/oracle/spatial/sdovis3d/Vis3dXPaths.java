/*
 * Holds the XPath expressions and attribute names used to read the Vis3D XML documents
 * (configuration, animation, scene, theme, viewpoint, view frame and style), plus the namespace
 * resolver they depend on. Most expressions use the vis3d prefix, so they resolve only when
 * evaluated with Vis3dResolver as the NSResolver. Paths starting with a single slash are anchored
 * at the document's root element. Style paths start with // and match a defaultStyle anywhere in
 * the document. The viewpoint paths are relative and must be evaluated against a viewpoint
 * element.
 */
package oracle.spatial.sdovis3d;

import java.util.Hashtable;

import oracle.xml.parser.v2.NSResolver;

public class Vis3dXPaths
{
  /**
   * text() yields one text node per matching logo element, so several logos give several results.
   */
  public static final String XPATH_CONFIG_LOGO = "/vis3d:vis3DConfig/vis3d:logos/vis3d:logo/text()";
  public static final String XPATH_CONFIG_DEFAULT_TEXTURE = "/vis3d:vis3DConfig/vis3d:defaultTexture/text()";
  public static final String XPATH_CONFIG_PLUS_MINUS_ICON = "/vis3d:vis3DConfig/vis3d:icons/vis3d:plusMinusIcon/text()";
  public static final String XPATH_CONFIG_FOUR_DIRECTIONS_ICON = "/vis3d:vis3DConfig/vis3d:icons/vis3d:fourDirectionsIcon/text()";


  /**
   * node() selects every child node of sceneName, including elements and comments, not just text.
   */
  public static final String XPATH_ANIMATION_SCENE_NAME = "/vis3d:animation3d/vis3d:sceneName/node()";
  public static final String XPATH_ANIMATION_VIEWPOINT = "/vis3d:animation3d/vis3d:viewPoint3d";


  public static final String XPATH_SCENE = "/vis3d:scene3d";
  /**
   * The predicate is a string comparison with "true", so values such as "TRUE" or "1" leave a
   * theme out of the result.
   */
  public static final String XPATH_SCENE_DISPLAYED_THEMES = "/vis3d:scene3d/vis3d:theme[@display=\"true\"]/text()";
  public static final String XPATH_SCENE_PICKABLE_THEMES = "/vis3d:scene3d/vis3d:theme[@pickable=\"true\"]/text()";


  public static final String XPATH_THEME_DEFAULT_STYLE = "/vis3d:theme3d/vis3d:defaultStyle";
  public static final String XPATH_THEME_GENERALIZATION_TARGET = "/vis3d:theme3d/vis3d:lod/vis3d:generalization/vis3d:targetTheme/text()";
  /**
   * Selects the attribute node itself; callers read its value rather than a text child.
   */
  public static final String XPATH_THEME_ACTIVATION_DISTANCE = "/vis3d:theme3d/vis3d:lod/vis3d:generalization/@activationDistance";
  public static final String XPATH_THEME_GENERALIZATION_FOREIGN_KEY = "/vis3d:theme3d/vis3d:lod/vis3d:generalization/vis3d:foreignKey/text()";
  public static final String XPATH_THEME = "/vis3d:theme3d";
  public static final String XPATH_THEME_HIDDEN_FIELDS = "/vis3d:theme3d/vis3d:hidden_info/vis3d:field";
  public static final String XPATH_THEME_ELEVATION_COLORS = "/vis3d:theme3d/vis3d:defaultStyle/vis3d:elevationColor/vis3d:colorAtElevation";
  public static final String XPATH_THEME_TABLE = "/vis3d:theme3d/vis3d:typeSpecificMD/vis3d:SDO/@themeTable";
  public static final String XPATH_THEME_GEOMETRY_COLUMN = "/vis3d:theme3d/vis3d:typeSpecificMD/vis3d:SDO/@geometryColumn";
  public static final String XPATH_THEME_INTENSITY_COLORS = "/vis3d:theme3d/vis3d:defaultStyle/vis3d:intensityColor/vis3d:colorAtIntensity";
  public static final String XPATH_THEME_CATEGORY_COLORS = "/vis3d:theme3d/vis3d:defaultStyle/vis3d:categoryColor/vis3d:colorAtCategory";
  public static final String XPATH_THEME_TIN_BLOCK_TABLE = "/vis3d:theme3d/vis3d:typeSpecificMD/vis3d:SDO/vis3d:SDO_TIN/vis3d:blockTable/text()";
  public static final String XPATH_THEME_GEORASTER_BLOCK_TABLE = "/vis3d:theme3d/vis3d:typeSpecificMD/vis3d:SDO/vis3d:SDO_GEORASTER/vis3d:blockTable/text()";


  /**
   * Relative paths, to be evaluated with a viewpoint element as the context node, such as one
   * selected by XPATH_ANIMATION_VIEWPOINT or XPATH_VIEWFRAME_VIEWPOINT.
   */
  public static final String XPATH_VIEWPOINT_EYE = "vis3d:eye";
  public static final String XPATH_VIEWPOINT_CENTER = "vis3d:center";
  public static final String XPATH_VIEWPOINT_UP = "vis3d:up";
  /**
   * Unlike the three names above, these carry no prefix; as XPath 1.0 steps, an unprefixed name
   * matches only names in no namespace.
   */
  public static final String XPATH_VIEWPOINT_SRID = "srid";
  public static final String XPATH_VIEWPOINT_FADEIN = "fadeIn";
  public static final String XPATH_VIEWPOINT_PAUSE = "pause";
  public static final String XPATH_VIEWPOINT_FADEOUT = "fadeOut";


  public static final String XPATH_VIEWFRAME_VIEWPOINT = "/vis3d:viewFrame3d/vis3d:viewPoint3d";
  public static final String XPATH_VIEWFRAME_EYE = "/vis3d:viewFrame3d/vis3d:viewPoint3d/vis3d:eye";
  public static final String XPATH_VIEWFRAME_CENTER = "/vis3d:viewFrame3d/vis3d:viewPoint3d/vis3d:center";
  public static final String XPATH_VIEWFRAME_UP = "/vis3d:viewFrame3d/vis3d:viewPoint3d/vis3d:up";
  public static final String XPATH_VIEWFRAME_SCENE_NAME = "/vis3d:viewFrame3d/vis3d:sceneName/node()";


  /**
   * The leading // searches the whole document, so the same expression works wherever defaultStyle
   * is nested.
   */
  public static final String XPATH_STYLE_COLOR_COLUMN = "//vis3d:defaultStyle/vis3d:color/vis3d:valueColumn/text()";
  public static final String XPATH_STYLE_TEXTURE_BLOB_FOREIGN_KEY = "//vis3d:defaultStyle/vis3d:texture/vis3d:textureBLOB/vis3d:foreignKey/text()";
  public static final String XPATH_STYLE_TEXTURE_COORDS_FOREIGN_KEY = "//vis3d:defaultStyle/vis3d:texture/vis3d:textureCoordinates/vis3d:foreignKey/text()";
  public static final String XPATH_STYLE_TEXTURE_BLOB_COLUMN = "//vis3d:defaultStyle/vis3d:texture/vis3d:textureBLOB/vis3d:valueColumn/text()";
  public static final String XPATH_STYLE_TEXTURE_COORDS_COLUMN = "//vis3d:defaultStyle/vis3d:texture/vis3d:textureCoordinates/vis3d:valueColumn/text()";
  public static final String XPATH_STYLE_GENERATE_NORMALS = "//vis3d:defaultStyle/vis3d:normals/vis3d:generateNormals/text()";
  /**
   * Returns text only from elevationColor elements whose interpolateColors attribute equals
   * "true"; an empty result covers both a missing element and a different flag value.
   */
  public static final String XPATH_STYLE_INTERPOLATED_ELEVATION_COLORS = "//vis3d:defaultStyle/vis3d:elevationColor[@interpolateColors=\"true\"]/text()";
  public static final String XPATH_STYLE_TEXTURE_MAP_TILES = "//vis3d:defaultStyle/vis3d:texture/vis3d:textureMapTiles/text()";
  public static final String XPATH_STYLE_INTENSITY_COLOR = "//vis3d:defaultStyle/vis3d:intensityColor/text()";
  public static final String XPATH_STYLE_CATEGORY_COLOR = "//vis3d:defaultStyle/vis3d:categoryColor/text()";
  public static final String XPATH_STYLE_RGB_COLOR = "//vis3d:defaultStyle/vis3d:rgbColor/text()";



  /**
   * Both expressions select the dimension attribute only when interpolateColors is "true"; the RGB
   * path below reads dimensionB and has no such filter.
   */
  public static final String XPATH_STYLE_INT = "//vis3d:defaultStyle/vis3d:intensityColor[@interpolateColors=\"true\"]/@dimension";
  public static final String XPATH_STYLE_CAT = "//vis3d:defaultStyle/vis3d:categoryColor[@interpolateColors=\"true\"]/@dimension";
  public static final String XPATH_STYLE_RGB = "//vis3d:defaultStyle/vis3d:rgbColor/@dimensionB";

  /**
   * Attribute names for coordinate components, used as plain names rather than XPath expressions.
   */
  public static final String ATTRIBUTE_NAME_X = "x";
  public static final String ATTRIBUTE_NAME_Y = "y";
  public static final String ATTRIBUTE_NAME_Z = "z";

  /**
   * Maps XPath prefixes to namespace URIs for the parser; an unknown prefix returns null, and a
   * null prefix makes Hashtable.get throw NullPointerException.
   */
  public static class Vis3dResolver implements NSResolver
  {
    /**
     * Filled once in the static initializer below and only read afterwards.
     */
    private static final Hashtable<String, String> NS;
    static
    {
      NS = new Hashtable<String, String>();

      NS.put ("vis3d", "http://xmlns.oracle.com/spatial/vis3d/2011/sdovis3d.xsd");
      NS.put ("las", "http://liblas.org/schemas/LAS/1.0");

    }
    /**
     * Declared after the static block, so the table is populated before this shared instance
     * exists.
     */
    public static final Vis3dResolver RESOLVER = new Vis3dResolver ();

    public String resolveNamespacePrefix (final String prefix)
    {
      return NS.get (prefix);
    }
  }
}
