package oracle.spatial.sdovis3d.db;

import oracle.spatial.sdovis3d.Vis3dXPaths;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Node;

/**
 * The default style of a theme, read from the defaultStyle element of its
 * definition: the color column, the texture and colors, and the normals.
 */
public class Style {
// FIELDS
  private final TextureStyle m_textureStyle;
  private final ColorStyle m_colorStyle;
  private final NormalsStyle m_normalsStyle;

// CONSTRUCTORS
  /**
   * @param styleNode the defaultStyle element of a theme definition
   * @param parentStyle not read; null at the only call site
   * @param owner owner of the theme's base table, who also owns the foreign keys to the texture tables
   */
  public Style(XMLElement styleNode, Style parentStyle, String owner)
    throws XSLException
  {
    m_textureStyle = new TextureStyle(styleNode, owner);
    m_colorStyle = new ColorStyle(styleNode);
    m_normalsStyle = new NormalsStyle(styleNode);
  }

// PUBLIC METHODS
  public TextureStyle getTextureStyle() {
    return m_textureStyle;
  }

  public ColorStyle getColorStyle() {
    return m_colorStyle;
  }

  public NormalsStyle getNormalsStyle() {
    return m_normalsStyle;
  }

  /**
   * The node the XPath selects, null if none.
   */
  private static Node select(XMLElement styleNode, String xpath) throws XSLException {
    return styleNode.selectSingleNode(xpath, Vis3dXPaths.Vis3dResolver.RESOLVER);
  }

  /**
   * The value of the node the XPath selects, null if none.
   */
  private static String selectValue(XMLElement styleNode, String xpath) throws XSLException {
    Node node = select(styleNode, xpath);
    return node==null?null:node.getNodeValue();
  }

//  Classes --------------------------------------------

// TextureStyle
  /**
   * Texture bitmaps and coordinates (in the theme's table or in tables referred to
   * by foreign keys), map tiles, and the color schemes used instead of textures.
   * The is...Defined methods return the defining node, or null if there is none.
   */
  public static class TextureStyle {
    private final ForeignKey m_textureBitmapFK;
    private final ForeignKey m_textureCoordsFK;
    private final String m_textureBitmapColumnName;
    private final String m_textureCoordsColumnName;
    private final Node m_elevation;
    private final Node m_textureURL;
    private final Node m_intensityColor;
    private final Node m_categoryColor;
    private final Node m_rgbColor;

    protected TextureStyle(XMLElement styleNode, String owner) throws XSLException {
      String textureBitmapFK = selectValue(styleNode, Vis3dXPaths.XPATH_STYLE_TEXTURE_BLOB_FOREIGN_KEY);
      String textureCoordsFK = selectValue(styleNode, Vis3dXPaths.XPATH_STYLE_TEXTURE_COORDS_FOREIGN_KEY);
      m_textureBitmapFK = textureBitmapFK==null?null:new ForeignKey(textureBitmapFK, owner);
      m_textureCoordsFK = textureCoordsFK==null?null:new ForeignKey(textureCoordsFK, owner);
      m_textureBitmapColumnName = selectValue(styleNode, Vis3dXPaths.XPATH_STYLE_TEXTURE_BLOB_COLUMN);
      m_textureCoordsColumnName = selectValue(styleNode, Vis3dXPaths.XPATH_STYLE_TEXTURE_COORDS_COLUMN);
      m_elevation = select(styleNode, Vis3dXPaths.XPATH_STYLE_INTERPOLATED_ELEVATION_COLORS);
      m_textureURL = select(styleNode, Vis3dXPaths.XPATH_STYLE_TEXTURE_MAP_TILES);
      m_intensityColor = select(styleNode, Vis3dXPaths.XPATH_STYLE_INTENSITY_COLOR);
      m_categoryColor = select(styleNode, Vis3dXPaths.XPATH_STYLE_CATEGORY_COLOR);
      m_rgbColor = select(styleNode, Vis3dXPaths.XPATH_STYLE_RGB_COLOR);
    }

    /**
     * Foreign key to the table of texture bitmaps, null if the bitmaps are not in a table of their own.
     */
    public ForeignKey getTextureBitmapFK() {
      return m_textureBitmapFK;
    }

    public String getTextureBitmapColumnName() {
      return m_textureBitmapColumnName;
    }

    /**
     * Foreign key to the table of texture coordinates, null if the coordinates are not in a table of their own.
     */
    public ForeignKey getTextureCoordsFK() {
      return m_textureCoordsFK;
    }

    public String getTextureCoordsColumnName() {
      return m_textureCoordsColumnName;
    }

    /** Interpolated elevation colors. */
    public Node isElevationDefined() {
      return m_elevation;
    }

    /** Textures from a map tile server. */
    public Node isTextureURLDefined() {
      return m_textureURL;
    }

    public Node isIntensityColorDefined() {
      return m_intensityColor;
    }

    public Node isCategoryColorDefined() {
      return m_categoryColor;
    }

    public Node isRGBColorDefined() {
      return m_rgbColor;
    }
  }

// ColorStyle
  public static class ColorStyle {
    private final String m_colorColumn;

    protected ColorStyle(XMLElement styleNode) throws XSLException {
      m_colorColumn = selectValue(styleNode, Vis3dXPaths.XPATH_STYLE_COLOR_COLUMN);
    }

    /**
     * Column of the theme's table holding the feature color, null if none.
     */
    public String getColorColumn() {
      return m_colorColumn;
    }
  }

// NormalsStyle
  public static class NormalsStyle {
    private final boolean m_generateNormals;

    protected NormalsStyle(XMLElement styleNode) throws XSLException {
      m_generateNormals = Boolean.parseBoolean(selectValue(styleNode, Vis3dXPaths.XPATH_STYLE_GENERATE_NORMALS));
    }

    /**
     * Whether normals are generated for the geometries; false if not defined.
     */
    public boolean getGenerateNormals() {
      return m_generateNormals;
    }
  }
}
