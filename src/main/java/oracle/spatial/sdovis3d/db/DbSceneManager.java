/*
 * Loads every 3D theme and scene of the connected user from the Spatial Views schema once, at
 * construction, and then answers lookups by name from two in-memory maps. Themes are read first:
 * each row is sent by its theme_type to a matching theme class, and for point cloud, TIN and
 * raster types it may instead become per-pyramid-level block themes registered under their own
 * names. Generalization links between themes are resolved only after all rows are in. Scenes are
 * read last, because each DbScene looks up its themes through this manager while it is being
 * built.
 */
package oracle.spatial.sdovis3d.db;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleStatement;
import oracle.spatial.util.JDBCUtil;
import oracle.spatial.util.Logger;
import oracle.xml.parser.v2.XMLDocument;

/**
 * This class supports read-only access to scenes and themes as they
 * are defined in the spatial views schema.
 */
public class DbSceneManager {

    /**
     * Scenes keyed by the name column of user_sdo_scenes; a second row with the same name replaces
     * the first in the map.
     */
    private final HashMap<String,DbScene> m_scenes;
    /**
     * Holds base themes and block themes in one namespace, so a block theme whose name equals
     * another theme's name replaces whichever was put earlier.
     */
    private final HashMap<String,DbTheme> m_themes;

    private static final Logger logger = Logger.getLogger("oracle.spatial.sdovis3d.db.DbSceneManager");

    /**
     * Creates a scene manager and loads all scenes and themes of the current user.
     */
    public DbSceneManager() {
        System.currentTimeMillis();

        // Query theme definitions
        try {
            m_themes = new HashMap<String,DbTheme>();

            final OracleStatement  oStatement = (OracleStatement)  Vis3DSchema.getSchema().getConnection().createStatement();
            // DECODE turns the type string into the numeric code read below as themeGeomType, for
            // example 'SDO_TIN' gives 3; a type not listed yields SQL NULL, which getInt returns
            // as 0.
            final String QUERY = 
                    "select\n" +
                    "  user,\n" +
                    "  name,\n" +
                    "  theme_type,\n" +
                    "  description,\n" +
                    "  base_table,\n" +
                    "  theme_column,\n" +
                    "  DECODE(\n" +
                    "    theme_type,\n" +
                    "    'SDO_GEOMETRY',       1,\n" +
                    "    'SDO_PC',             2,\n" +
                    "    'SDO_TIN',            3,\n" +
                    "    'SDO_GEORASTER',            4,\n" +
                    "    'EXTERNAL_MAP_TILES', 5),\n" +
                    "  definition\n" +
                    "from\n" +
                    "  user_sdo_3dthemes";
            System.out.println(QUERY);
            try {
                OracleResultSet  oResultSet = (OracleResultSet)  oStatement.executeQuery(QUERY);

                while (oResultSet.next()) {
                    final String userName       = oResultSet.getString(1);
                    final String themeName      = oResultSet.getString(2);
                    final String themeType      = oResultSet.getString(3);
                    final String themeDesc      = oResultSet.getString(4);
                    final String themeBaseTable[] = 
                        DbTheme.determineThemeQualifiedBaseTable(oResultSet, 5, userName);
                    final String themeColumn    = oResultSet.getString(6);
                    final int    themeGeomType  = oResultSet.getInt(7);
                    final XMLDocument  defXML = DbTheme.determineThemeDefinition(oResultSet, 8);
                
                    // Dispatch ignores case; a type matching no branch throws a RuntimeException
                    // that the SQLException handler below does not catch, so the whole constructor
                    // fails.
                    if (themeType.compareToIgnoreCase("SDO_GEOMETRY") == 0) {
                        final DbThemeOfGeoms t = new DbThemeOfGeoms(themeName, userName, themeDesc, themeBaseTable,
                                                                    themeColumn, themeGeomType, defXML);
                        m_themes.put(themeName, t);
                    } else if (themeType.compareToIgnoreCase("SDO_PC") == 0) {
                        final DbThemeOfPCs t = 
                            new DbThemeOfPCs(themeName, userName, themeDesc, themeBaseTable, 
                                             themeColumn, themeGeomType, defXML);
                        // For point clouds only the block themes returned here are put in the map,
                        // not t itself; a null vector adds nothing.
                        Vector<DbThemeOfPCsByPyramidLevel> blockThemes = t.getPcBlockThemes();
                        if (blockThemes != null) {
                            for (int i=0; i<blockThemes.size(); i++) {
                                DbThemeOfPCsByPyramidLevel t1 = blockThemes.get(i);
                                m_themes.put(t1.getName(), t1);
                                System.out.println("Block theme " + i + ": " + t1);
                            }
                        }
                    } else if (themeType.compareToIgnoreCase("SDO_TIN") == 0) {
                        final DbThemeOfTINs t = 
                            new DbThemeOfTINs(themeName, userName, themeDesc, themeBaseTable, 
                                             themeColumn, themeGeomType, defXML);
    		    // The two tests below check the same texture call with opposite conditions. A null
    		    // result registers the TIN's pyramid-level block themes, while a non-null result
    		    // registers a separate DbThemeOfTINMapTiles under the base theme name.
    		    if (t.getStyle().getTextureStyle().isTextureURLDefined() == null)
                        {
                        Vector<DbThemeOfTINsByPyramidLevel> blockThemes = t.getTINBlockThemes();
                        if (blockThemes != null) {
                            for (int i=0; i<blockThemes.size(); i++) {
                                DbThemeOfTINsByPyramidLevel t1 = blockThemes.get(i);
                                m_themes.put(t1.getName(), t1);
                                System.out.println("Block theme " + i + ": " + t1);
                            }
                        }
                        }
    		    if (t.getStyle().getTextureStyle().isTextureURLDefined() != null)
                        {
                        DbThemeOfTINMapTiles t1 = 
    			new DbThemeOfTINMapTiles(themeName, userName, themeDesc, themeBaseTable, 
                                             themeColumn, themeGeomType, defXML, true);
                    
                        m_themes.put(themeName, t1);                  
                    
                        }
                    } else if (themeType.compareToIgnoreCase("SDO_GEORASTER") == 0) {
                        final DbThemeOfDEMs t = 
                            new DbThemeOfDEMs(themeName, userName, themeDesc, themeBaseTable, 
                                             themeColumn, themeGeomType, defXML);
    		    // Same choice as for TINs: a null texture result registers the raster's block
    		    // themes, and a non-null result registers a DbThemeOfDEMMapTiles under the base
    		    // name.
    		    if (t.getStyle().getTextureStyle().isTextureURLDefined() == null)
                        {
                        Vector<DbThemeOfDEMsByPyramidLevel> blockThemes = t.getDEMBlockThemes();
                        if (blockThemes != null) {
                            for (int i=0; i<blockThemes.size(); i++) {
                                DbThemeOfDEMsByPyramidLevel t1 = blockThemes.get(i);
                                m_themes.put(t1.getName(), t1);
                                System.out.println("Block theme " + i + ": " + t1);
                            }
                        }
                        }
    		    if (t.getStyle().getTextureStyle().isTextureURLDefined() != null)
                        {
                        DbThemeOfDEMMapTiles t1 = 
    			new DbThemeOfDEMMapTiles(themeName, userName, themeDesc, themeBaseTable, 
                                             themeColumn, themeGeomType, defXML, true);
                    
                        m_themes.put(themeName, t1);                  
                    
                        }
                    } else if (themeType.compareToIgnoreCase("EXTERNAL_MAP_TILES") == 0) {
                        // External map tiles are registered directly under their own name, with no
                        // block themes.
                        final DbThemeOfMapTiles t = 
                            new DbThemeOfMapTiles(themeName, userName, themeDesc, themeBaseTable, 
    					      themeColumn, themeGeomType, defXML);
                        m_themes.put(themeName, t);
                    } else {
                        throw new RuntimeException("Theme type " + themeType + " not supported.");
                    }
                }

                oResultSet.close();
            } finally {
                // Runs even when reading a row throws, so the statement is released before the
                // exception leaves the constructor.
                oStatement.close();
            }

            // Resolve generalization themes of themes that have one
            for (DbTheme t : m_themes.values()) {
                // Resolution must wait until every row is in m_themes, since a theme may name a
                // generalization read from a later row. The link is set in both directions; if
                // several themes name the same generalization, its m_detailTheme keeps whichever
                // is visited last in HashMap iteration order.
                if (t.m_generalizationThemeName != null) {
                    DbTheme generalizationTheme = lookupTheme(t.m_generalizationThemeName);

                    if (generalizationTheme != null) {
                        t.m_generalizationTheme = generalizationTheme;
                        generalizationTheme.m_detailTheme = t;
                    } else {
                        // A generalization name that matches no loaded theme aborts construction,
                        // so every non-null name left after this loop has a resolved theme.
                        throw new RuntimeException("Generalized theme \'" + t.m_generalizationThemeName + 
                                                   "\' for theme \'" + t.getName() + "\' does not exist.");
                    }
                }
            }
        } catch (SQLException exc) {
            logger.debug("Theme not found");
            // Rethrown unchecked, so the constructor fails instead of returning a manager with a
            // partly filled theme map.
            throw new RuntimeException(exc);
        }

        System.currentTimeMillis();
        
        // Query scene definitions
        try {
            // Must follow theme loading: the DbScene constructor calls lookupTheme on this manager
            // and throws when a theme's SRID differs from the scene's.
            m_scenes = new HashMap<String, DbScene>();
            final OracleStatement  oStatement    = (OracleStatement)  Vis3DSchema.getSchema().getConnection().createStatement();
            try {
                final OracleResultSet  oResultSet    = (OracleResultSet)  oStatement.executeQuery("select name, definition from user_sdo_scenes");

                while (oResultSet.next()) {
                    final String    sceneName = oResultSet.getString(1);

                    // Passes this manager while it is still being constructed; only m_themes is
                    // complete at this point, so scene construction can use theme lookups but not
                    // scene lookups.
                    final DbScene s = new DbScene(sceneName, JDBCUtil.safeCastCLOB(oResultSet, 2),
                                                  this);

                    m_scenes.put(sceneName, s);
                }

                oResultSet.close();
            } finally {
                oStatement.close();
            }
        } catch (Exception exc) {
            // Any failure while building a scene, including the SRID mismatch thrown by DbScene,
            // ends construction here, wrapped once more.
            throw new RuntimeException(exc);
        }

        System.currentTimeMillis();
    }

    /**
     * Looks up and returns the scene with the given name or null if no such scene exists.
     */
    public DbScene lookupScene(final String sceneName) {
        // Returns null for an unknown name, as HashMap.get does.
        return m_scenes.get(sceneName);
    }

    /**
     * Returns the number of loaded scenes.
     */
    public int getNumScenes() {
        return m_scenes.size();
    }

    /**
     * Return an Iterator over all loaded Scene names.
     */
    public Iterator<String> getSceneNames() {
        // Order follows the HashMap and is not related to the order of rows in the query.
        return m_scenes.keySet().iterator();
    }

    /**
     * Returns the theme with the given name or null if no such theme exists.
     */
    public DbTheme lookupTheme(final String themeName) {
        return m_themes.get(themeName);
    }

    /**
     * Returns string representation of this scene manager.
     */
    public String toString() {
        // Lists each scene through DbScene.toString, which gives the scene name followed by its
        // displayed themes.
        return m_scenes.values().toString();
    }
}
