/*
 * Loads a 3D visualization theme from the database and turns it into SQL queries that fetch the
 * theme's feature data. The definition-reading constructor parses the theme's XML definition with
 * XPath. It also queries the data dictionary through three static prepared statements, so
 * prepareStatements must run first. From these it fills in the base table, key columns, SRIDs,
 * style, texture settings, generalization link and color ramps. Feature queries are built by the
 * specify* methods, which append fragments to select, from and where vectors that createQuery then
 * joins. The getThemeDataResultSet variants add a spatial window, a nearest-neighbour test, a
 * generalization key or no filter at all. Elevation and intensity ramps are densified by linear
 * interpolation, and ElevationColors.getColor looks up a color by binary search.
 */
package oracle.spatial.sdovis3d.db;

import java.io.InputStream;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

import javax.vecmath.Color3b;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleStatement;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.ClientTheme;
import oracle.spatial.sdovis3d.SdoId;
import oracle.spatial.sdovis3d.SdoIterator;
import oracle.spatial.sdovis3d.Vis3dNavigation;
import oracle.spatial.sdovis3d.Vis3dXPaths;
import oracle.spatial.sdovis3d.ws.SdoIteratorFromStreamingServlet;
import oracle.spatial.util.JDBCUtil;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;
import oracle.sql.CLOB;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A 3D visualization theme stored in the database.
 */

public abstract class DbTheme {
// FIELDS	
  protected final String m_themeOwner;
  protected final String m_themeName;
  protected final String m_description;
  
  /** Comes from table side. */
  protected final String[] m_idColumns;

  /** Comes from table side. Stored in  all_sdo_geom_metadata. */
  protected final String m_geometryColumn;
  
  /**
   * One of the THEME_TYPE_* codes; the definition-reading constructor rejects only values below
   * THEME_TYPE_SDO_GEOMETRY, so there is no upper-bound check.
   */
  protected final int m_themeType;

  /** First element contains the table's owner. Second element contains the table name. */
  protected final String[] m_qualifiedBaseTable;
    
  /** One of the TEXTURE_COLUMN_TYPE_* constants. */
  protected final int m_textureColumnType;
  
  /** Optional. */
  public final DataColumn[] m_localDataColumns;
  
  /** Comes from table side. Stored in  all_sdo_geom_metadata. */
  protected final DbSrid m_tableSrid;
  
  /** Comes from theme side. */
  protected final DbSrid m_targetSrid;

  /** Contains style information. */
  protected final Style m_style;
  
  /**
   * Parsed theme definition; every XPath-based determine* helper reads from it, so it must be
   * assigned before any of them runs.
   */
  public final XMLDocument m_definition;
  /**
   * Text of lod/generalization/targetTheme in the definition, or null when the element is absent.
   */
  public final String m_generalizationThemeName;
  /**
   * Its source columns become the "F.col= ?" conditions in specifyGeneralizedFeatureId, which
   * dereferences it, so detail queries need it to be non-null.
   */
  public final ForeignKey m_generalizationFK;
  /**
   * Not assigned in this class; it starts as null.
   */
  protected DbTheme m_generalizationTheme = null;
  /**
   * When this is null, getThemeDensificationDistance returns 1.0 instead of delegating to the
   * detail theme.
   */
  protected DbTheme m_detailTheme = null;

  /**
   * NaN when the definition has no activationDistance attribute on the generalization element.
   */
  protected final double m_generalizationDistance;
  /**
   * Densified ramp built from the colorAtElevation stops; it is empty, not null, when the
   * definition lists no stops.
   */
  public final ElevationColors m_elevationColors;
  /**
   * Filled only when the texture style reports an intensity color; otherwise it stays null.
   */
  public IntensityColors m_intensityColors = null;
  /**
   * Filled only when the texture style reports a category color; otherwise it stays null.
   */
  public CategoryColors m_categoryColors = null;
  
// CONSTANTS
  public static final int THEME_TYPE_SDO_GEOMETRY = 1;
  public static final int THEME_TYPE_SDO_PC = 2;
  public static final int THEME_TYPE_SDO_TIN = 3;
  public static final int THEME_TYPE_SDO_GEORASTER = 4;
  public static final int THEME_TYPE_EXTERNAL_MAP_TILES = 5;

  /**
   * Returns the primary key column names of owner ? and table ? in key position order, so
   * composite keys come out in their declared order.
   */
  private static final String QUERY_STRING_PK_COLUMN =
    "select\n"+
    "  ucc.column_name\n"+
    "from\n"+
    "  all_constraints uc,\n"+
    "  all_cons_columns ucc\n"+
    "where\n"+
    "  uc.owner = ? and\n"+
    "  uc.table_name = ? and\n"+
    "  uc.constraint_type = 'P' and\n"+
    "  ucc.owner = uc.owner and\n"+
    "  ucc.constraint_name = uc.constraint_name\n"+
    "order by\n"+
    "  ucc.position";

  /**
   * Bind order is owner, table, geometry column; yields the SRID registered for that column, if
   * any.
   */
  private static final String QUERY_STRING_GEOM_METADATA =
    "select\n"+
    "  srid\n"+
    "from\n"+
    "  all_sdo_geom_metadata\n"+
    "where\n"+
    "  owner = ? and\n"+
    "  table_name = ? and\n"+
    "  column_name = ?";

  /**
   * Bind order is owner, table, column; the returned data_type chooses between the BLOB and
   * VARCHAR2 texture codes.
   */
  private static final String QUERY_STRING_TEXTURE_COLUMN_TYPE =
    "select\n"+
    "  data_type\n"+
    "from\n"+
    "  all_tab_columns\n"+
    "where\n"+
    "  owner = ? and\n"+
    "  table_name = ? and\n"+
    "  column_name = ?";

  /**
   * SQL text that fetches one bitmap by the texture FK's target columns, with one ? per column;
   * null when the style has no texture bitmap FK.
   */
  protected final String m_queryStringSingleSharedTexture;
  
  /**
   * Shared by every theme instance and set only by prepareStatements; each use rebinds all
   * parameters before executing.
   */
  protected static OraclePreparedStatement QUERY_STM_PK_COLUMN;
  
  protected static OraclePreparedStatement QUERY_STM_GEOM_METADATA;
  
  protected static OraclePreparedStatement QUERY_STM_TEXTURE_COLUMN_TYPE;
  
  /**
   * Must be called before any theme is built from its definition, because determinePKColumns,
   * determineThemeTableSRID and determineTextureColumnType use these statements. A failing prepare
   * is wrapped in a RuntimeException, and the statements after it are not prepared.
   */
  public static void prepareStatements() {
    try {
      QUERY_STM_PK_COLUMN =
        (OraclePreparedStatement) Vis3DSchema.getSchema().getConnection().prepareStatement(QUERY_STRING_PK_COLUMN);
    } catch(SQLException e) {
      throw new RuntimeException(e);
    }

    try {
      QUERY_STM_GEOM_METADATA =
        (OraclePreparedStatement) Vis3DSchema.getSchema().getConnection().prepareStatement(QUERY_STRING_GEOM_METADATA);
    } catch(SQLException e) {
      throw new RuntimeException(e);
    }

    try {
      QUERY_STM_TEXTURE_COLUMN_TYPE =
        (OraclePreparedStatement) Vis3DSchema.getSchema().getConnection().prepareStatement(QUERY_STRING_TEXTURE_COLUMN_TYPE);
    } catch(SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Prepared from m_queryStringSingleSharedTexture on the schema connection, or null when that
   * string is null.
   */
  protected final OraclePreparedStatement m_queryStmSingleSharedTexture;
  
  /**
   * Cached prepared statements and their query strings, keyed by query name.
   */
  protected final HashMap<String, OraclePreparedStatement> m_themeDataQueryStatements = new HashMap<String, OraclePreparedStatement>();
  /**
   * Uses the same keys as m_themeDataQueryStatements: "getThemeDataResultSet_Int" plus the texture
   * flag, for example "getThemeDataResultSet_Inttrue". Each instance therefore holds at most two
   * entries.
   */
  protected final HashMap<String, String> m_themeDataQueryStrings = new HashMap<String, String>();
  
  /**
   * Data types of the texture bitmap column.
   */
  protected static final int TEXTURE_COLUMN_TYPE_NONE = 0;
  protected static final int TEXTURE_COLUMN_TYPE_BLOB = 1;
  protected static final int TEXTURE_COLUMN_TYPE_VARCHAR2 = 2;

  private static final Logger logger = Logger.getLogger(DbTheme.class.getName());

  /**
   * F aliases the base table, TB the texture bitmap table and TC the texture coordinates table.
   * Several specify methods write the prefix "F." directly, so this value must stay in step with
   * them.
   */
  protected static final String GEOM_TABLE_ALIAS = "F";
  protected static final String TEXTURE_BITMAP_TABLE_ALIAS = "TB";
  protected static final String TEXTURE_COORD_TABLE_ALIAS = "TC";

  /**
   * Whether the generalization is kept while the detail is loaded.
   */
  public boolean retainGeneralizationWhenLoadingDetail() {
    // The base behaviour does not keep the generalization while the detail is loaded.
    return false;
  }

  /**
   * Form the default style.
   */  
  private Style determineThemeDefaultStyle()
    throws XSLException
  {
    // The default style node is handed to Style together with the base table owner, so
    // m_qualifiedBaseTable must be set before this runs.
    XMLElement defaultStyleNode = (XMLElement) ((XMLElement) m_definition.getDocumentElement())
      .selectSingleNode("/vis3d:theme3d/vis3d:defaultStyle", Vis3dXPaths.Vis3dResolver.RESOLVER);
    return new Style(defaultStyleNode, null, m_qualifiedBaseTable[0]);
  }
  
  /**
   * Determines the name of the generalization target theme.
   * Comes from definition. Null, if none.
   */
  private String determineThemeGeneralizationThemeName() throws XSLException {
    // Selects the text node of targetTheme; when the element is missing, the XPath yields null and
    // so does the method.
    Node node =
      ((XMLElement) m_definition.getDocumentElement())
      .selectSingleNode("/vis3d:theme3d/vis3d:lod/vis3d:generalization/vis3d:targetTheme/text()",
      Vis3dXPaths.Vis3dResolver.RESOLVER);
    if(node!=null) {
      return node.getNodeValue();
    }
    else{
      return null;
    }
  } 
  
  /**
   * Returns the generalization activation distance; the level of detail must not be negative.
   */
  public double getThemeGeneralizationDistance(long aLOD) {
    // A negative level is rejected with a bare RuntimeException; any other level returns the same
    // single distance, because aLOD does not otherwise affect the result.
    if(aLOD<0) {
      throw new RuntimeException();
    }
    return this.m_generalizationDistance;
  }
  
  /**
   * Densification at level n is the detail theme's generalization distance at level n+1. For
   * example, LOD 0 asks the detail theme with 1 and receives its m_generalizationDistance.
   */
  public double getThemeDensificationDistance(long aLOD) {
    if(m_detailTheme == null) {
      return 1.0;
    }
    return m_detailTheme.getThemeGeneralizationDistance(aLOD + 1);
  }
  
  protected double determineThemeGeneralizationDistance() throws XSLException {
    // Parses the activationDistance attribute as a double; a non-numeric value throws
    // NumberFormatException, which the constructor's catch blocks do not intercept.
    Node node =
      ((XMLElement) m_definition.getDocumentElement())
      .selectSingleNode("/vis3d:theme3d/vis3d:lod/vis3d:generalization/@activationDistance",
      Vis3dXPaths.Vis3dResolver.RESOLVER);
    if(node!=null) {
      return Double.parseDouble(node.getNodeValue());
    }
    else{
      return Double.NaN;
    }
  } 
  
  /**
   * Determines the foreign key of the generalization theme to this theme.
   * Comes from definition. Null, if none.
   */
  private ForeignKey determineThemeGeneralizationFK() throws XSLException {
    // The key text from the definition is handed to ForeignKey together with the base table owner.
    Node node =
      ((XMLElement) m_definition.getDocumentElement())
      .selectSingleNode("/vis3d:theme3d/vis3d:lod/vis3d:generalization/vis3d:foreignKey/text()",
      Vis3dXPaths.Vis3dResolver.RESOLVER);
    if(node!=null) {
      return new ForeignKey(node.getNodeValue(), m_qualifiedBaseTable[0]);
    }
    else{
      return null;
    }
  } 
  
  private DbSrid determineThemeSRID() throws XSLException {
    // Finds the root theme3d element and lets DbSrid.findSRID read the target SRID from it.
    XMLElement aThemeNode =
      (XMLElement)
      ((XMLElement) m_definition.getDocumentElement())
      .selectSingleNode("/vis3d:theme3d", Vis3dXPaths.Vis3dResolver.RESOLVER);
    return DbSrid.findSRID(aThemeNode);
  }

  /**
   * Reads the optional name-column pairs of the theme's hidden info.
   * Empty if there are none.
   */
  private DataColumn[] determineThemeLocalDataColumns() throws XSLException {
    // Each field element must carry both @name and @column, because getNodeValue is called on each
    // attribute directly. Document order is kept, so the field at index i becomes DATA(i+1) in
    // specifyLocalDataColumnsInQuery.
    DataColumn[] result;
    NodeList nodes =
      ((XMLElement) m_definition.getDocumentElement())
      .selectNodes("/vis3d:theme3d/vis3d:hidden_info/vis3d:field", Vis3dXPaths.Vis3dResolver.RESOLVER);
    if(nodes!=null) {
      result = new DataColumn[nodes.getLength()];
      for(int i = 0; i<result.length; i++) {
        Node n = nodes.item(i);
        String fieldName = ((XMLNode) n).selectSingleNode("@name").getNodeValue();
        String columnName = ((XMLNode) n).selectSingleNode("@column").getNodeValue();
        result[i] = new DataColumn(fieldName, columnName);
      }
    }
    else{
      result = new DataColumn[0];
    }
    return result;
  }
  
  /**
   * Looks up the SRID for the base table's geometry column. A missing metadata row and an SRID of
   * 0 both give NULL_SRID; getInt also returns 0 for a SQL NULL, so a null SRID ends up as
   * NULL_SRID too.
   */
  private DbSrid determineThemeTableSRID() throws SQLException {
    QUERY_STM_GEOM_METADATA.setString(1, m_qualifiedBaseTable[0]);
    QUERY_STM_GEOM_METADATA.setString(2, m_qualifiedBaseTable[1]);
    QUERY_STM_GEOM_METADATA.setString(3, m_geometryColumn);
    OracleResultSet rs = (OracleResultSet) QUERY_STM_GEOM_METADATA.executeQuery();
    if(!rs.next()) {
      rs.close();
      return DbSrid.NULL_SRID;
    }
    else{
      int srid = rs.getInt(1);
      rs.close();
      if(srid==0) {
        return DbSrid.NULL_SRID;
      }
      return DbSrid.findSRID(srid);
    }
  }
  
  /**
   * Builds the single-bitmap lookup, for example "select IMG from T where K1 = ? and K2 = ?" for a
   * two-column key, with each name passed through the Util enquote helpers. It returns null when
   * there is no bitmap FK, and getTextureStyle() must be non-null here.
   */
  private String determineThemeSingleSharedTextureQueryString() {
      try {
        OracleConnection conn = Vis3DSchema.getSchema().getConnection();
        if(getStyle().getTextureStyle().getTextureBitmapFK() == null) {
          return null;
        }        
      String q = 
        "select "+
        Util.enquoteNameSQLName(conn, getStyle().getTextureStyle().getTextureBitmapColumnName())+
        " from "+
        Util.enquoteTableName(conn, getTextureBitmapTable())+
        " where ";
      String[] texBitmapTableColumns = getStyle().getTextureStyle().getTextureBitmapFK().getTargetColumns();
      for(int i = 0; i<texBitmapTableColumns.length; i++) {
        // The first condition gets no " and " prefix; each following one does.
        q += (i==0?"":" and ")+Util.enquoteNameSQLName(conn, texBitmapTableColumns[i])+" = ?";
      }
      return q;
    } catch(SQLException e) {
      throw new RuntimeException(e);
    }
  }

// CONSTRUCTORS 
  protected static XMLDocument determineThemeDefinition(ResultSet rs, int themDefColumn) {
    // Opens the CLOB read-only and parses its ASCII stream with the XML DOMParser. Any failure,
    // including a parse error, is rethrown as a RuntimeException.
    XMLDocument definition;
    try {
      CLOB aCLOB = JDBCUtil.safeCastCLOB(rs, themDefColumn);
      aCLOB.open(CLOB.MODE_READONLY);
      InputStream aClobAsciiStream = aCLOB.getAsciiStream();
      DOMParser parser = new DOMParser();
      parser.parse(aClobAsciiStream);
      aClobAsciiStream.close();
      aCLOB.close();
      definition = parser.getDocument();
    } catch(Exception e) {
      throw new RuntimeException(e);
    }
    return definition;
  }
  
  /**
   * Reads the qualified base table from a query already opened and put in its current row (rs.next())
   * The base table may also be provided by a qualified string: OWNER.TABLE
   * @return first element of the array is owner, second is table name (uppercase unless the owner comes from themeOwner).
   */
  protected static String[] determineThemeQualifiedBaseTable(OracleResultSet rs, int bTabColumn, String themeOwner)
    throws SQLException
  {
    String[] result = new String[2];
    // The whole value is uppercased and split at the first dot. "scott.roads" gives
    // {"SCOTT","ROADS"}, while "roads" gives {themeOwner,"ROADS"}, with themeOwner used exactly as
    // passed.
    String baseTable = rs.getString(bTabColumn).toUpperCase();
    int index = baseTable.indexOf(".");
    if(index==-1) {
      result[0] = themeOwner;
      result[1] = baseTable;
    }
    else{
      result[0] = baseTable.substring(0, index);
      result[1] = baseTable.substring(index+1);
    }
    return result;
  }
  
  /**
   * Takes every value precomputed and queries nothing; the only check is checkIdColumns. Null
   * intensity and category colors are stored as given.
   */
  protected DbTheme(
    String themeOwner, String themeName, String themeDescription,
    String[] themeIdColumns, String themeGeometryColumn, 
    int themeType, String[] qualifiedBaseTable, int textureColumnType, DataColumn[] localDataColumns, 
    DbSrid tableSRID, DbSrid themeSRID, Style defaultStyle,
    XMLDocument themeDefinition, String generalizationThemeName, ForeignKey generalizationToBaseFK, double generalizationDistance,
    String queryStringSingleSharedTexture,
    OraclePreparedStatement queryStmSingleTexture,
    ElevationColors elevationColors,
    IntensityColors intensityColors,
    CategoryColors categoryColors 
    )
  {
    this.m_themeOwner = themeOwner;
    this.m_themeName = themeName;
    this.m_description = themeDescription;
    this.m_idColumns = themeIdColumns;
    // m_themeName is assigned above, so the error message from checkIdColumns can include the
    // theme name.
    checkIdColumns(m_idColumns);
    this.m_geometryColumn = themeGeometryColumn;
    this.m_themeType = themeType;
    this.m_qualifiedBaseTable = qualifiedBaseTable;
    this.m_textureColumnType = textureColumnType;
    this.m_localDataColumns = localDataColumns;
    this.m_tableSrid = tableSRID;
    this.m_targetSrid = themeSRID;
    this.m_style = defaultStyle;
    this.m_definition = themeDefinition;
    this.m_generalizationThemeName = generalizationThemeName;
    this.m_generalizationFK = generalizationToBaseFK;
    this.m_generalizationDistance = generalizationDistance;
    this.m_queryStringSingleSharedTexture = queryStringSingleSharedTexture;
    this.m_queryStmSingleSharedTexture = queryStmSingleTexture;
    this.m_elevationColors = elevationColors;

    this.m_intensityColors = intensityColors;
    this.m_categoryColors = categoryColors;
  }

  /**
   * Number of color dimensions, read from the theme definition.
   */
  protected int getNumDims() {
    
    // Each defined color kind overwrites dims from its dimension attribute in the order RGB,
    // intensity, category, so the last defined kind wins. The default of 3 applies only when no
    // category color is defined and dims is still 0. For example, nothing defined gives 3, and RGB
    // with dimension 4 alone gives 4. An XSLException leaves the previous value in place.
    int dims = 0;
    
    if (this.getStyle().getTextureStyle().isRGBColorDefined() != null) {
      try {
        dims = Integer.parseInt(((XMLElement)this.m_definition.getDocumentElement())
            .selectSingleNode(Vis3dXPaths.XPATH_STYLE_RGB, 
                              Vis3dXPaths.Vis3dResolver.RESOLVER).getNodeValue());
      } catch (XSLException e) {
      }
    }
    
    if (this.getStyle().getTextureStyle().isIntensityColorDefined() != null) {
      try {
        dims = Integer.parseInt(((XMLElement)this.m_definition.getDocumentElement())
            .selectSingleNode("//vis3d:defaultStyle/vis3d:intensityColor[@interpolateColors=\"true\"]/@dimension", 
                              Vis3dXPaths.Vis3dResolver.RESOLVER).getNodeValue());
      } catch (XSLException e) {
      }
    }
    
    if (this.getStyle().getTextureStyle().isCategoryColorDefined() != null) {
      try {
        dims = Integer.parseInt(((XMLElement)this.m_definition.getDocumentElement())
            .selectSingleNode("//vis3d:defaultStyle/vis3d:categoryColor[@interpolateColors=\"true\"]/@dimension", 
                              Vis3dXPaths.Vis3dResolver.RESOLVER).getNodeValue());
      } catch (XSLException e) {
      }
    } else if (dims == 0) {
      dims = 3;
    }
    
    return dims;
  }
  
  
  /**
   * A null or empty key list makes the theme unusable, because queries select and bind by these
   * columns; the exception names the theme.
   */
  protected void checkIdColumns(String[] idColumns) {
    if(idColumns==null || idColumns.length==0) {
      throw new RuntimeException("Theme "+this.m_themeName+" has no primary key");
    }   
  }
   
  /**
   * The order of the assignments below matters. m_definition must come before the XPath helpers,
   * m_qualifiedBaseTable before the style, FK and PK lookups, and m_style before the texture query
   * and column-type lookups. The static statements must already be prepared.
   */
  protected DbTheme(
    String themeName, String themeOwner, String themeDescription,
    String[] qualifiedBaseTable, String geometryColumn, 
    int themeType, XMLDocument themeDefinition)
  {
    m_themeName = themeName;
    // Only the theme owner is uppercased; the base table parts arrive already split by the caller.
    m_themeOwner = themeOwner.toUpperCase();
    try {
      m_description = themeDescription;
      m_qualifiedBaseTable = qualifiedBaseTable;
      m_geometryColumn = geometryColumn;
      m_themeType = themeType;
      // Only the lower bound is checked, so any code of 1 or more is accepted.
      if(m_themeType<THEME_TYPE_SDO_GEOMETRY) {
        throw new RuntimeException("Theme type of "+themeName+" not recognized");
      }
      m_definition = themeDefinition;
      m_style = determineThemeDefaultStyle();
      m_generalizationThemeName = determineThemeGeneralizationThemeName();
      m_generalizationDistance = determineThemeGeneralizationDistance();
      m_generalizationFK = determineThemeGeneralizationFK();
      m_targetSrid = determineThemeSRID();
      // Reads the primary key of the base table from the data dictionary rather than from the
      // definition.
      m_idColumns = determinePKColumns();
      checkIdColumns(m_idColumns);
      m_localDataColumns = determineThemeLocalDataColumns();
      // Runs after m_geometryColumn and m_qualifiedBaseTable are set, because all three bind
      // values come from them.
      m_tableSrid = determineThemeTableSRID();
      m_queryStringSingleSharedTexture = determineThemeSingleSharedTextureQueryString();
      // A statement is prepared only when a bitmap FK produced a query string; otherwise the field
      // is null.
      m_queryStmSingleSharedTexture = m_queryStringSingleSharedTexture==null?null:
        (OraclePreparedStatement) Vis3DSchema.getSchema().getConnection().prepareStatement(m_queryStringSingleSharedTexture);
      m_textureColumnType = determineTextureColumnType();
      m_elevationColors = determineThemeElevationColors();
      
      // The intensity and category ramps are built only when the texture style declares them, so
      // the XPath over their stops is skipped otherwise.
      if(getStyle().getTextureStyle().isIntensityColorDefined() != null) {
    	  m_intensityColors = determineThemeIntensityColors();
      }
      
      if(getStyle().getTextureStyle().isCategoryColorDefined() != null) {
    	  m_categoryColors = determineThemeCategoryColors();
      }
    } catch(XSLException e) {
      // XPath and SQL failures surface as unchecked exceptions. A NumberFormatException from
      // parsing an attribute is not caught here and propagates unchanged.
      throw new RuntimeException(e);
    } catch(SQLException e) {
      throw new RuntimeException(e);
    }
  }
  
  public String getTextureBitmapTable() {
    String result;
    try {
      result = getStyle().getTextureStyle().getTextureBitmapFK().getQualifiedTargetTable();
    } catch(NullPointerException e) {
      throw new RuntimeException("Theme "+this+" has no texture table defined.");
    }
    return result;
  }

  /**
   * A null texture style or bitmap FK during binding means there is no texture, so NONE is
   * returned. Otherwise the dictionary type of the bitmap column decides: BLOB gives 1, VARCHAR2
   * gives 2, and any other type or a missing column raises an error.
   */
  private int determineTextureColumnType() {
    try {
      try {
        QUERY_STM_TEXTURE_COLUMN_TYPE.setString(1, getStyle().getTextureStyle().getTextureBitmapFK().getTargetTableOwner());
        QUERY_STM_TEXTURE_COLUMN_TYPE.setString(2, getStyle().getTextureStyle().getTextureBitmapFK().getTargetTable());
        QUERY_STM_TEXTURE_COLUMN_TYPE.setString(3, getStyle().getTextureStyle().getTextureBitmapColumnName());
      } catch(NullPointerException e) {
        return DbTheme.TEXTURE_COLUMN_TYPE_NONE;
      }
      OracleResultSet rs = (OracleResultSet) QUERY_STM_TEXTURE_COLUMN_TYPE.executeQuery();
      // No row means the owner, table or column name did not match all_tab_columns.
      if(!rs.next()) {
        throw new RuntimeException(
          "Could not determine column type of "+getStyle().getTextureStyle().getTextureBitmapFK().getTargetTableOwner()+"."+
          getStyle().getTextureStyle().getTextureBitmapFK().getTargetTable()+"."+
          getStyle().getTextureStyle().getTextureBitmapColumnName());
      }
      else{
        String t = rs.getString(1);
        if("BLOB".equals(t)) {
          return DbTheme.TEXTURE_COLUMN_TYPE_BLOB;
        }
        else if("VARCHAR2".equals(t)) {
          return DbTheme.TEXTURE_COLUMN_TYPE_VARCHAR2;
        }
        else{
          throw new RuntimeException("Texture column type "+t+" not supported.");
        }
      }
    } catch(SQLException e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Uses the base table name stored in m_qualifiedBaseTable[1].
   */
  protected String[] determinePKColumns() {
    return determinePKColumns(m_qualifiedBaseTable[1]);
  }
  
  /**
   * The owner always comes from m_qualifiedBaseTable[0], even when another table name is passed.
   * The key columns are collected in position order, and a table without a primary key raises an
   * error that quotes the query.
   */
  protected String[] determinePKColumns(String baseTable) {
    Vector pk = new Vector<String>();
    try {
      QUERY_STM_PK_COLUMN.setString(1, m_qualifiedBaseTable[0]);
      QUERY_STM_PK_COLUMN.setString(2, baseTable);
      OracleResultSet rs = (OracleResultSet) QUERY_STM_PK_COLUMN.executeQuery();
      boolean found = false;
      while(rs.next()) {
        found = true;
        pk.add(rs.getString(1));
      }
      rs.close();
      if(!found) {
        throw new RuntimeException("Found no primary key: "+QUERY_STRING_PK_COLUMN+", param = "+baseTable);
      }
      // ForeignKey.STRING_ARRAY_PATTERN fixes the array's element type so that the raw Vector can
      // be returned as String[].
      return (String[]) pk.toArray(ForeignKey.STRING_ARRAY_PATTERN);
    } catch(SQLException e) {
      throw new RuntimeException(e);
    }
  }

// PUBLIC METHODS  
  public SdoIterator getVis3dDataFromDb() {
      // Each call creates a new iterator over this theme.
      return new SdoIteratorFromTheme(DbTheme.this, true);
  }
  
  public SdoIterator getVis3dDataFromUrl(URL url) {
    // Streams this theme's data from the given servlet URL instead of querying the database
    // directly.
    return new SdoIteratorFromStreamingServlet(DbTheme.this, url);
  }
  
  public SdoIterator getNNFromDb(Vis3dNavigation.Point3dSdo c) {
      // Creates an iterator whose query uses the nearest-neighbour filter built in
      // specifyNNCenter.
      return new SdoIteratorFromTheme(DbTheme.this, c, true);
  }
  
  public String getName() {
    return m_themeName;
  }

  public String getDescription() {
    return m_description;
  }
  
  public XMLDocument getDefinitionTheme() {
    return m_definition;
  }

  public String getBaseTable() {
    // Returns only the table name, without the owner from m_qualifiedBaseTable[0].
    return m_qualifiedBaseTable[1];
  }

  public String[] getIdColumns() {
    return m_idColumns;
  }

  public String getGeometryColumn() {
    return m_geometryColumn;
  }

  public int getThemeType() {
    return m_themeType;
  }
  
  public int getGeometryColumnType() {
    // Returns the same THEME_TYPE_* code as getThemeType.
    return getThemeType();
  }

  public Style getStyle() {
    return m_style;
  }

  public DbSrid getTableSRID() {
    return m_tableSrid;
  }

  public DbSrid getTargetSRID() {
    return m_targetSrid;
  }
  
  public String toString() {
    // Log and error messages such as the Geometry Query line and the missing texture table message
    // rely on this returning the theme name.
    return getName();
  }
  
  /**
   * @return the source columns of the texture bitmap foreign key, or null if there is none.
   */
  public String[] getTextureIdColumns() {
    // Checks both the texture style and its bitmap FK, and returns null instead of throwing when
    // either is missing.
    if(getStyle().getTextureStyle() == null) {
      return null;
    }
    if(getStyle().getTextureStyle().getTextureBitmapFK()==null) {
      return null;
    }
    return getStyle().getTextureStyle().getTextureBitmapFK().getSourceColumns();
  }

  protected void specifyColorInQuery(Vector<String> selectList) {
    // A non-null column is prefixed with the base table alias, so "CLR" becomes F.CLR "COLOR".
    String colorColumn = getStyle().getColorStyle().getColorColumn();
    if(colorColumn != null)
    	colorColumn = "F." + colorColumn;
    // When the column is null, string concatenation yields null "COLOR", which selects SQL NULL
    // under the COLOR alias so the column count stays fixed.
    selectList.add(colorColumn + " \"COLOR\"");
  }
  
  protected void specifyResolution(Vector<String> whereClause) {
    // Only checks that a where list is present; this class adds no resolution condition.
    if(whereClause==null) {
      throw new RuntimeException();
    }
  }
  
  protected void specifyGeneralizedFeatureId(Vector<String> whereClause, SdoId id) {
    // Adds one "F.col= ?" per generalization FK source column. The values come later from id.m_id
    // in the same order in getThemeDataResultSet_Detail, so the two counts need to agree; id is
    // not read here.
    String[] genFKColumns = m_generalizationFK.getSourceColumns();
    for(int i = 0; i<genFKColumns.length; i++) {
      whereClause.add("F."+genFKColumns[i]+"= ?");
    }
  }

  protected void specifyGeometryInQuery(Vector<String> selectList, Vector<String> fromList) {
    // The SRIDs are compared with ==, that is by identity, so equal codes take the plain branch
    // only when both refer to the same DbSrid instance.
    if(getTableSRID() == getTargetSRID()) {
      selectList.add("F."+getGeometryColumn());
    }
    else{
      System.out.println("!!!SRIDs are different: "+getTableSRID()+" != "+getTargetSRID());
      // Only this branch gives the geometry the alias GEOM, transforming it to the target SRID
      // inside the database.
      selectList.add("sdo_cs.transform(F."+getGeometryColumn()+", "+getTargetSRID().m_srid+") \"GEOM\"");
    }
    // The base table is added as OWNER.TABLE F.
    fromList.add(m_qualifiedBaseTable[0]+"."+m_qualifiedBaseTable[1]+" "+GEOM_TABLE_ALIAS);
  }
  
  protected void specifyQueryWindow(Vector<String> whereClause) {
    // The single ? is bound to the query window in getThemeDataResultSet(JGeometry, ...) as
    // parameter 1, so this must be the first where entry that holds a placeholder.
    whereClause.add(" sdo_filter( F."+getGeometryColumn()+", ?) ='TRUE'");
  }
  
  protected void specifyIdInQuery(Vector<String> selectList) {
    // Key columns are aliased ID0, ID1 and so on in key order.
    String[] idColumns = getIdColumns();
    if(idColumns!=null) {
      for(int i = 0; i<idColumns.length; i++) {
        selectList.add("F."+idColumns[i]+" \"ID"+i+"\"");
      }
    }
  }
  
  protected void specifyLocalDataColumnsInQuery(Vector<String> selectList) {
    // Columns are aliased DATA1, DATA2 and so on, and are written without the F prefix.
    for(int i = 0; i<m_localDataColumns.length; i++) {
      DataColumn dc = m_localDataColumns[i];
      selectList.add(dc.getColumn()+" \"DATA"+(i+1)+"\"");
    }
  }
  
  /**
   * Uses FK or TEXTURE as colName.
   */
  protected void specifyTextureIdInQuery(Vector<String> selectList) {
    // Without a bitmap FK, a NULL TEXTURE column keeps a placeholder. With one, each FK source
    // column is selected as TEXTURE0, TEXTURE1 and so on.
    ForeignKey fkText = getStyle().getTextureStyle().getTextureBitmapFK();
    if(fkText==null) {
      selectList.add("NULL \"TEXTURE\""); // Without table, texture is not accessible.
    }
    else{
      String[] fkColumns = fkText.getSourceColumns();
      for(int i = 0; i<fkColumns.length; i++) {
        selectList.add("F."+fkColumns[i]+" \"TEXTURE"+i+"\"");
      }
    }    
  }
  
  /**
   * Uses TB.* as colName.
   */
  protected void specifyTextureImgInQuery(Vector<String> selectList, Vector<String> fromList, Vector<String> whereClause) {
    // Two layouts are supported: the bitmap column lives on the base table itself, or in a
    // separate table reached through the bitmap FK.
    ForeignKey fkText = getStyle().getTextureStyle().getTextureBitmapFK();
    String textBitmapColumn = getStyle().getTextureStyle().getTextureBitmapColumnName();
    // Without an FK the bitmap column name is mandatory, because it is read from F directly.
    if(fkText==null) {// Without table.
      if(textBitmapColumn==null) {
        throw new RuntimeException();
      }
      selectList.add("F."+textBitmapColumn+" \"TEXTURE\"");
    }
    else{// With table.
      // The source and target columns are joined pairwise by index, so both FK arrays must have
      // the same length and order.
      String[] fkColumns = fkText.getSourceColumns();
      String tBTable = getTextureBitmapTable();
      String[] texBitmapTableColumns = fkText.getTargetColumns();
      OracleConnection conn = Vis3DSchema.getSchema().getConnection();
      selectList.add(TEXTURE_BITMAP_TABLE_ALIAS+"."+textBitmapColumn+" \"TEXTURE\"");
      fromList.add(tBTable+" "+TEXTURE_BITMAP_TABLE_ALIAS);
      try {
        for(int i = 0; i<fkColumns.length; i++) {
          whereClause.add(TEXTURE_BITMAP_TABLE_ALIAS+"."+Util.enquoteNameSQLName(conn, texBitmapTableColumns[i])+" = "+GEOM_TABLE_ALIAS+"."+Util.enquoteNameSQLName(conn, fkColumns[i]));
        }
      } catch(SQLException e) {
        throw new RuntimeException(e);
      }
    }    
  }
  
  /**
   * Uses TC.* as colName.
   */
  protected void specifyTextureCoordsInQuery(Vector<String> selectList, Vector<String> fromList, Vector<String> whereClause) {
    // Texture coordinates come from the base table column, from a joined TC table through the
    // coordinates FK, or are absent altogether.
    ForeignKey fkCoords = getStyle().getTextureStyle().getTextureCoordsFK();
    String textCoordsColumn = getStyle().getTextureStyle().getTextureCoordsColumnName();
    if(fkCoords==null) {
      if(textCoordsColumn==null) {
        // When neither an FK nor a column is given, a null element is added rather than nothing,
        // so the select list still has an entry in this position.
        selectList.add(null);
      }
      else{
        selectList.add("F."+textCoordsColumn+" \"TEX_COORDS\"");
      }
    }
    else{
      try {
        String[] coordTabkColumns = fkCoords.getSourceColumns();
        String coordTab = fkCoords.getQualifiedTargetTable();
        String[] coordTabColumns = fkCoords.getTargetColumns();
        selectList.add(TEXTURE_COORD_TABLE_ALIAS+"."+textCoordsColumn+" \"TEX_COORDS\"");
        fromList.add(coordTab+" "+TEXTURE_COORD_TABLE_ALIAS);
        for(int i = 0; i<coordTabkColumns.length; i++) {
          whereClause.add(TEXTURE_COORD_TABLE_ALIAS+"."+Util.enquoteNameSQLName(Vis3DSchema.getSchema().getConnection(), 
          coordTabColumns[i])+" = "+GEOM_TABLE_ALIAS+"."+Util.enquoteNameSQLName(Vis3DSchema.getSchema().getConnection(), coordTabkColumns[i]));
        }
      } catch(SQLException e) {
        throw new RuntimeException(e);
      }
    }
  }
  
  /**
   * Restricts the query to the nearest neighbour of the given point.
   * INDEX IS NEEDED.
   */
  protected void specifyNNCenter(Vector<String> whereClause, Vis3dNavigation.Point3dSdo c) {
    // The point is embedded as literals using only c.x and c.y, with gtype 2001 and SRID 4327
    // written into the SQL; no bind variables are used, and the geometry column needs a spatial
    // index.
    String geomColumn = getGeometryColumn();
    try {
      whereClause.add(" sdo_nn(F."+Util.enquoteNameSQLName(Vis3DSchema.getSchema().getConnection(), 
      geomColumn)+", sdo_geometry(2001,4327,sdo_point_type("+c.x+", "+c.y+", null),null,null),null,1) ='TRUE'");
    } catch(SQLException e) {
      throw new RuntimeException(e);
    }
  }
  
  protected String getThemeDataQuery(
    boolean readThemeTexture, Vector<String> pSelectList, Vector<String> pFromList,
    Vector<String> pWhereClause)
  {
    // The order of these calls fixes the order of the result columns: IDs, geometry, COLOR,
    // texture ids, then optionally the bitmap, then coordinates and DATA columns. Entries already
    // in pWhereClause come first, so their ? placeholders are numbered first.
    specifyIdInQuery(pSelectList);
    specifyResolution(pWhereClause);
    specifyGeometryInQuery(pSelectList, pFromList);
    specifyColorInQuery(pSelectList);
    specifyTextureIdInQuery(pSelectList);

    // The bitmap join is added only when readThemeTexture is false; when it is true, only the
    // texture ids are selected.
    if(!readThemeTexture) {   
      specifyTextureImgInQuery(pSelectList, pFromList, pWhereClause);
    }
    // The coordinates join can add a TC table and its join conditions even when the bitmap join
    // was skipped.
    specifyTextureCoordsInQuery(pSelectList, pFromList, pWhereClause);
    specifyLocalDataColumnsInQuery(pSelectList);

    return createQuery(pSelectList, pFromList, pWhereClause);
  }

  /**
   * Every select entry goes through Util.enquoteNameSQLName and every from entry through
   * Util.enquoteTableName. Where entries are joined with " and ", and an empty where list leaves
   * out the where keyword. At least one select entry and one from entry are required.
   */
  protected String createQuery(Vector<String> selectList, Vector<String> fromList, Vector<String> whereClause) {
    String q;
    try {
      q = "select "+Util.enquoteNameSQLName(Vis3DSchema.getSchema().getConnection(), selectList.get(0));
      for(int i = 1; i<selectList.size(); i++) {
        q += ", "+Util.enquoteNameSQLName(Vis3DSchema.getSchema().getConnection(), selectList.get(i));
      }
      q += " from "+Util.enquoteTableName(Vis3DSchema.getSchema().getConnection(), fromList.get(0));
      for(int i = 1; i<fromList.size(); i++) {
        q += ", "+Util.enquoteTableName(Vis3DSchema.getSchema().getConnection(), fromList.get(i));
      }
    } catch(SQLException e) {
      throw new RuntimeException(e);
    }
    // Where entries are appended verbatim, without the enquote helpers applied above.
    if(whereClause.size()>0) {
      q += " where";
      for(int i = 0; i<whereClause.size(); i++) {
        q += (i==0?" ":" and ")+whereClause.get(i);
      }
    }
    return q;
  }

  protected OracleResultSet getThemeDataResultSet(
		  JGeometry geometry, boolean readThemeTexture)
  {
    System.out.println("Query 2");
    Vector<String> select = new Vector<String>();
    Vector<String> from = new Vector<String>();
    Vector<String> where = new Vector<String>();
    specifyQueryWindow(where);
    String q = getThemeDataQuery(
      readThemeTexture, select, from, where);
    try {
      // A callable statement is used so that the window geometry can be bound as parameter 1.
      OracleCallableStatement cs =
        (OracleCallableStatement)
        Vis3DSchema.getSchema().getConnection().prepareCall(q);
      // JGeometry.store converts the window into a database object on the schema connection before
      // binding.
      cs.setObject(1, JGeometry.store(geometry, Vis3DSchema.getSchema().getConnection()));
      return (OracleResultSet) cs.executeQuery();
    } catch(SQLException e) {
    	e.printStackTrace();
    	throw new RuntimeException(e);
    }
  }
  
  /**
   * q is an out parameter: q[0] receives the generated SQL so that the caller can cache it
   * together with the statement.
   */
  protected OraclePreparedStatement getThemeDataPreparedStatement_Int(boolean readThemeTexture, String[] q, SdoId id) throws SQLException {
    Vector<String> select = new Vector<String>();
    Vector<String> from = new Vector<String>();
    Vector<String> where = new Vector<String>();
    specifyGeneralizedFeatureId(where, id);
    // The generalization conditions go into the where list before getThemeDataQuery runs, so their
    // placeholders are numbered 1..n.
    q[0] = getThemeDataQuery(
      readThemeTexture, select, from, where);
    return (OraclePreparedStatement)
      Vis3DSchema.getSchema().getConnection().prepareStatement(q[0]);
  }
  
  protected OracleResultSet getThemeDataResultSet_Detail(
    SdoId id, boolean readThemeTexture)
  {
    try {
      // Statements are cached per instance and keyed only by the texture flag, so the first call
      // builds the SQL and later calls only rebind.
      OraclePreparedStatement ps = m_themeDataQueryStatements.get("getThemeDataResultSet_Int"+readThemeTexture);
      String[] q = new String[1];
      q[0] = m_themeDataQueryStrings.get("getThemeDataResultSet_Int"+readThemeTexture);
      // When the statement is already cached, q[0] holds the stored SQL and is used only in
      // messages.
      if(ps == null) {
        ps = getThemeDataPreparedStatement_Int(readThemeTexture, q, id);
        m_themeDataQueryStatements.put("getThemeDataResultSet_Int"+readThemeTexture, ps);
        m_themeDataQueryStrings.put("getThemeDataResultSet_Int"+readThemeTexture, q[0]);
      }
      // The key values are bound as strings in order, starting at parameter 1.
      for(int i = 0; i<id.m_id.length; i++) {
        try {
          ps.setString(i+1, id.m_id[i]);
        } catch(SQLException e) {
          throw new RuntimeException("Could not set parameter "+(i+1)+" in query "+q[0]);
        }
      }
      System.out.println("<><> Query performed for zoom:: " + q[0]);
      return (OracleResultSet) ps.executeQuery();
    } catch(SQLException e) {
    	e.printStackTrace();
    	throw new RuntimeException(e);
    }
  }
  
  protected OracleResultSet getThemeDataResultSet(
    Vis3dNavigation.Point3dSdo center, boolean readThemeTexture)
  {
    System.out.println("Query 3");
    Vector<String> select = new Vector<String>();
    Vector<String> from = new Vector<String>();
    Vector<String> where= new Vector<String>();
    specifyNNCenter(where, center);
    String q = getThemeDataQuery(
      readThemeTexture, select, from, where);
    try {
      // A plain Statement is enough here, because the nearest-neighbour point is written into the
      // SQL text.
      OracleStatement stm = (OracleStatement) Vis3DSchema.getSchema().getConnection().createStatement();
      return (OracleResultSet) stm.executeQuery(q);
    } catch(SQLException e) {
    	e.printStackTrace();
      throw new RuntimeException(e);
    }
  }
  
  protected OracleResultSet getThemeDataResultSet(
    boolean readThemeTexture)
  {
    System.out.println("Query 1a");
    // The elapsed time logged below covers only building the query, since it is taken before
    // executeQuery.
    long time = System.currentTimeMillis();
    String q = getThemeDataQuery(
      readThemeTexture, new Vector<String>(), new Vector<String>(), new Vector<String>());
    System.out.println("q: "+q);
    try {
      // This variant adds no where filter, so it reads every row of the base table together with
      // its joins.
      logger.info("Geometry Query, "+this+" ("+(System.currentTimeMillis() - time)+" ms):"+q);
      OracleStatement stm = (OracleStatement) Vis3DSchema.getSchema().getConnection().createStatement();
      return (OracleResultSet) stm.executeQuery(q);
    } catch(SQLException e) {
    	e.printStackTrace();
    	throw new RuntimeException(e);
    }
  }

// Elevation Colors
  private ElevationColors determineThemeElevationColors()
      throws XSLException
  {     
    // Reads the colorAtElevation stops in document order and inserts interpolated colors between
    // each pair of consecutive stops. getColor's binary search needs the stops to be listed with
    // ascending elevation.
    Vector v = new Vector();
    NodeList ec = 
      ((XMLElement) m_definition.getDocumentElement())
      .selectNodes("/vis3d:theme3d"+"/vis3d:defaultStyle"+"/vis3d:elevationColor"+"/vis3d:colorAtElevation",
                   Vis3dXPaths.Vis3dResolver.RESOLVER);
    
    ElevationColor ecLastColor = null;
    if(ec!=null) {
      for(int i = 0; i<ec.getLength(); i++) {
        Node n = ec.item(i);
        double elevation = Double.parseDouble(((XMLNode) n).selectSingleNode("@elevation").getNodeValue());
        String colorString = ((XMLNode) n).selectSingleNode("@color").getNodeValue();
        ElevationColor color = 
          new ElevationColor(
              elevation,
              ClientTheme.parseColor(colorString));
        
        // The first stop has no predecessor and is added without interpolation.
        if(ecLastColor != null) {
          double lastY = ecLastColor.m_elevation;
          MyColor3b lastC = ecLastColor.m_color;
          
          // The byte components are signed, so adding 256 to negative values maps them to 0..255;
          // for example, -1 becomes 255.
          int x0 = lastC.getSdoX() < 0 ? 256 + (int) lastC.getSdoX() : (int) lastC.getSdoX();
          int x1 = lastC.getSdoY() < 0 ? 256 + (int) lastC.getSdoY() : (int) lastC.getSdoY();
          int x2 = lastC.getSdoZ() < 0 ? 256 + (int) lastC.getSdoZ() : (int) lastC.getSdoZ();
          
          int y0 = color.m_color.getSdoX() < 0 ? 256 + (int) color.m_color.getSdoX() : (int) color.m_color.getSdoX();
          int y1 = color.m_color.getSdoY() < 0 ? 256 + (int) color.m_color.getSdoY() : (int) color.m_color.getSdoY();
          int y2 = color.m_color.getSdoZ() < 0 ? 256 + (int) color.m_color.getSdoZ() : (int) color.m_color.getSdoZ();
         
          // Number of interpolation steps: largest difference of a color component.
          int nRegulStuetzPunkte = Math.abs(x0-y0);
          int componentDiff = Math.abs(x1-y1);
          if(componentDiff > nRegulStuetzPunkte)
            nRegulStuetzPunkte = componentDiff;
          componentDiff = Math.abs(x2-y2);
          if(componentDiff > nRegulStuetzPunkte)
            nRegulStuetzPunkte = componentDiff;
          
          // The step count n is the largest component difference, and n-1 intermediate colors are
          // added. From (0,0,0) at 0 to (10,4,0) at 100, n is 10, elevations 10..90 are added, and
          // component 1 at l=3 is 4*3/10 = 1 by integer division. Equal colors give n of 0 and add
          // nothing.
          for(int l = 1; l < nRegulStuetzPunkte; l++) {
            v.add(new ElevationColor(lastY + (elevation-lastY) * l/nRegulStuetzPunkte,
                new MyColor3b( (byte)(x0+Math.round((y0-x0)*l/nRegulStuetzPunkte)),
                               (byte)(x1+Math.round((y1-x1)*l/nRegulStuetzPunkte)),
                               (byte)(x2+Math.round((y2-x2)*l/nRegulStuetzPunkte)))
                ));
          }
        }
        // The configured stop is added after its intermediates, which keeps the list ascending
        // when the stops ascend.
        v.add(color);
        ecLastColor = color;
      }
    }

    // The typed empty array makes toArray return ElevationColor[] instead of Object[].
    ElevationColor[] result = (ElevationColor[]) v.toArray(ARRAY_OF_ELEVATION_COLOR);
        
    // The interpolate flag is always true for ramps built here.
    return new ElevationColors(result, true);
  }
  
  /**
   * Empty typed array used only as the toArray pattern.
   */
  private static final ElevationColor[] ARRAY_OF_ELEVATION_COLOR = new ElevationColor[0];

// IntensityColor
  private IntensityColors determineThemeIntensityColors()
      throws XSLException
  {     
    // Uses the same densification as the elevation ramp, applied to the colorAtIntensity stops
    // keyed by @intensity.
    Vector v = new Vector();
    NodeList ec = 
      ((XMLElement) m_definition.getDocumentElement())
      .selectNodes("/vis3d:theme3d"+"/vis3d:defaultStyle"+"/vis3d:intensityColor"+"/vis3d:colorAtIntensity",
                   Vis3dXPaths.Vis3dResolver.RESOLVER);
    
    IntensityColor ecLastColor = null;
    if(ec!=null) {
      for(int i = 0; i<ec.getLength(); i++) {
        Node n = ec.item(i);
        double intensity = Double.parseDouble(((XMLNode) n).selectSingleNode("@intensity").getNodeValue());
        String colorString = ((XMLNode) n).selectSingleNode("@color").getNodeValue();
        IntensityColor color = 
          new IntensityColor(
              intensity,
              ClientTheme.parseColor(colorString));
        
        // Each new intensity stop is interpolated from the previous one exactly as elevation stops
        // are, using the largest component difference as the step count.
        if(ecLastColor != null) {
          double lastY = ecLastColor.m_intensity;
          MyColor3b lastC = ecLastColor.m_color;
          
          int x0 = lastC.getSdoX() < 0 ? 256 + (int) lastC.getSdoX() : (int) lastC.getSdoX();
          int x1 = lastC.getSdoY() < 0 ? 256 + (int) lastC.getSdoY() : (int) lastC.getSdoY();
          int x2 = lastC.getSdoZ() < 0 ? 256 + (int) lastC.getSdoZ() : (int) lastC.getSdoZ();
          
          int y0 = color.m_color.getSdoX() < 0 ? 256 + (int) color.m_color.getSdoX() : (int) color.m_color.getSdoX();
          int y1 = color.m_color.getSdoY() < 0 ? 256 + (int) color.m_color.getSdoY() : (int) color.m_color.getSdoY();
          int y2 = color.m_color.getSdoZ() < 0 ? 256 + (int) color.m_color.getSdoZ() : (int) color.m_color.getSdoZ();
         
          // Number of interpolation steps: largest difference of a color component.
          int nRegulStuetzPunkte = Math.abs(x0-y0);
          int componentDiff = Math.abs(x1-y1);
          if(componentDiff > nRegulStuetzPunkte)
            nRegulStuetzPunkte = componentDiff;
          componentDiff = Math.abs(x2-y2);
          if(componentDiff > nRegulStuetzPunkte)
            nRegulStuetzPunkte = componentDiff;
          
          // Intermediate intensities are spaced evenly between the two stops, for example 25, 50
          // and 75 between 0 and 100 when n is 4.
          for(int l = 1; l < nRegulStuetzPunkte; l++) {
            v.add(new IntensityColor(lastY + (intensity-lastY) * l/nRegulStuetzPunkte,
                new MyColor3b( (byte)(x0+Math.round((y0-x0)*l/nRegulStuetzPunkte)),
                               (byte)(x1+Math.round((y1-x1)*l/nRegulStuetzPunkte)),
                               (byte)(x2+Math.round((y2-x2)*l/nRegulStuetzPunkte)))
                ));
          }
        }
        // The configured intensity stop comes after its intermediates.
        v.add(color);
        ecLastColor = color;
      }
    }

    IntensityColor[] result = (IntensityColor[]) v.toArray(ARRAY_OF_INTENSITY_COLOR);
        
    // Passes the densified intensity array to IntensityColors, which stores it both as itself and
    // through its ElevationColors parent.
    return new IntensityColors(result, true);
  }
  
  /**
   * Empty typed array used only as the toArray pattern.
   */
  private static final IntensityColor[] ARRAY_OF_INTENSITY_COLOR = new IntensityColor[0];

// CategoryColor
  private CategoryColors determineThemeCategoryColors()
      throws XSLException
  {     
    // No interpolation is done here: only stops with category 1, 2 or 3 yield entries, and any
    // other category value is dropped.
    Vector v = new Vector();
    NodeList ec = 
      ((XMLElement) m_definition.getDocumentElement())
      .selectNodes("/vis3d:theme3d"+"/vis3d:defaultStyle"+"/vis3d:categoryColor"+"/vis3d:colorAtCategory",
                   Vis3dXPaths.Vis3dResolver.RESOLVER);
    
    // With no colorAtCategory stops the result is an empty ramp.
    if(ec!=null) {
      for(int i = 0; i<ec.getLength(); i++) {
        Node n = ec.item(i);
        // @category is parsed as a double, so "2" and "2.0" both match the tests below.
        double category = Double.parseDouble(((XMLNode) n).selectSingleNode("@category").getNodeValue());
        String colorString = ((XMLNode) n).selectSingleNode("@color").getNodeValue();
        // The CategoryColor built here is not kept, but parseColor still runs on the attribute
        // value.
        new CategoryColor(
            category,
            ClientTheme.parseColor(colorString));
        
        // Categories 1 to 3 get fixed colors; the configured color is not used.
        if(category == 1)
        	v.add(new CategoryColor(1, new MyColor3b((byte)-1,(byte)0,(byte)0)));
        if(category == 2)
        	v.add(new CategoryColor(2, new MyColor3b((byte)0,(byte)-128,(byte)0)));
        if(category == 3)
        	v.add(new CategoryColor(3, new MyColor3b((byte)0,(byte)0,(byte)-1)));
      }
    }

    // The entries keep document order, and getColor's binary search relies on that order being
    // ascending.
    CategoryColor[] result = (CategoryColor[]) v.toArray(ARRAY_OF_CATEGORY_COLOR);
        
    // Returns a category ramp whose entries hold only the fixed colors above.
    return new CategoryColors(result, true);
  }
  
  private static final CategoryColor[] ARRAY_OF_CATEGORY_COLOR = new CategoryColor[0];

//  Classes --------------------------------------------

// DataColumn
  public static class DataColumn {
    /**
     * m_name is the field name from the definition, and m_column is the expression put unprefixed
     * into the select list as DATAn.
     */
    private final String m_name;
    private final String m_column;

    public DataColumn(String name, String column) {
      m_name = name;
      m_column = column;
    }
    
    public String getName() {
      return m_name;
    }

    public String getColumn() {
      return m_column;
    }
  }

// ElevationColor
  public class ElevationColor {
    /**
     * The lookup key of a ramp entry; subclasses reuse it for an intensity or category value.
     */
    public final double m_elevation;
    public final MyColor3b m_color;
    
    public ElevationColor(double elevation, MyColor3b color) {
      m_elevation = elevation;
      m_color = color;
    }
    
    public String toString() {
      return "Elevation "+m_elevation+": "+m_color+"\n";
    }
  }
 
// ElevationColors
  public class ElevationColors {
    /**
     * Must be ascending by m_elevation for getColor's binary search.
     */
    protected final ElevationColor[] m_elevationColors;
    public final boolean m_interpolate;
    /**
     * Each component is (byte) 0xff, that is 255 unsigned; returned for an empty ramp or a value
     * below the first stop.
     */
    public final MyColor3b UNDEFINED_COLOR = new MyColor3b((byte) 0xff, (byte) 0xff, (byte) 0xff);
    
    public ElevationColors(ElevationColor[] elevationColors, boolean interpolate) {
      m_elevationColors = elevationColors;
      m_interpolate = interpolate;
    }
    
    /**
     * Returns the color of the highest elevation not above the given one.
     */
    public MyColor3b getColor(double elevationZ) {
   //----------------------- binaere suche nach dem Farbband.................
      if(m_elevationColors.length==0) return UNDEFINED_COLOR;
      // A value below the lowest stop gets UNDEFINED_COLOR instead of the first color.
      if(elevationZ<m_elevationColors[0].m_elevation) return UNDEFINED_COLOR;
      // Invariant: stop i1 is at or below elevationZ, and i2 is an exclusive upper bound. For
      // stops at 0, 10 and 20 with z=15, i3=1 moves i1 to 1, then i3=2 moves i2 to 2, and stop 1
      // is returned. Values above the top stop get the last color, and m_interpolate is not used
      // here.
      int i1 = 0, i2 = m_elevationColors.length; int i3 = i2; int i1n = 0;
      while (i2 > (i1n=i1+1))
      {
      	i3 = (int)Math.floor((i2+i1)/2);
      	if (elevationZ < m_elevationColors[i3].m_elevation) 
      		i2 = i3;
      	else 
      		i1 = i3;
      }
  ///.....................end of binaere suche
      return m_elevationColors[i1].m_color;
    }
  };
  
  /**
   * The same value is passed to the parent as its elevation, so getColor searches by intensity.
   */
  public class IntensityColor extends ElevationColor {
	  public double m_intensity;
	  
	    public IntensityColor(double intensity, MyColor3b color) {
	      super(intensity, color);
	      m_intensity = intensity;
	    }
  };
  
  public class IntensityColors extends ElevationColors {
	  /**
	   * Holds the same array that the parent class stores as m_elevationColors.
	   */
	  public final IntensityColor[] m_intensityColors;
	  
	    public IntensityColors(IntensityColor[] iColors, boolean interpolate) {
	      super(iColors, interpolate);
	      this.m_intensityColors = iColors;
	    }
  };
  
  public class CategoryColor extends ElevationColor {
	  public double m_category;
	  
	    public CategoryColor(double category, MyColor3b color) {
	      super(category, color);
	      // m_category mirrors the value passed to the parent, so a lookup of 2.5 among categories
	      // 1, 2 and 3 returns the color of category 2.
	      m_category = category;
	    }
  };
  
  public class CategoryColors extends ElevationColors {
	  public final CategoryColor[] m_categoryColors;
	  
	    public CategoryColors(CategoryColor[] cColors, boolean interpolate) {
	      super(cColors, interpolate);
	      // Holds the same array that the parent class stores as m_elevationColors.
	      this.m_categoryColors = cColors;
	    }
  };
  
  // MyColor3b -------
  public static class MyColor3b extends Color3b {
	  /**
	   * Scratch buffer shared by the three getters; each call refills all three entries through
	   * Color3b.get and then reads one of them.
	   */
	  private byte[] xyz = new byte[3];
	  
	    public MyColor3b(byte x, byte y, byte z) {
	      super(x, y, z);
	    }
	    
	    /**
	     * Returns the signed byte; callers add 256 to negative values to get 0..255.
	     */
	    public byte getSdoX() {
	    	get(xyz);
	    	return xyz[0];
	    }
	    
	    public byte getSdoY() {
	    	get(xyz);
	    	return xyz[1];
	    }
	    
	    public byte getSdoZ() {
	    	get(xyz);
	    	return xyz[2];
	    }
  }
}
