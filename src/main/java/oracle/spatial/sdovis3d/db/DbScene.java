package oracle.spatial.sdovis3d.db;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JMenu;

import oracle.spatial.sdovis3d.Vis3dXPaths;
import oracle.spatial.util.Logger;
import oracle.sql.CLOB;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NodeList;

/**
 * This class is a wrapper around a scene as it is defined
 * in the Spatial Views database schema. It holds the scene's
 * name, the themes it contains, its associated style etc.
 */

public class DbScene {
    // Name of this scene as it is defined in the schema
    public final String m_sceneName;
    // Themes to be displayed
    private final Vector<DbTheme> m_displayedThemes;
    // Themes that can be picked on
    private final Vector<DbTheme> m_pickableThemes;
    // Names of themes in the definition of the scene that do not exist and were skipped
    private final Vector<String> m_invalidThemes;
    // XML document defining this scene
    private final XMLDocument m_definition;
    // Number of displayed theme entries in the scene definition
    private final int m_numDisplayedThemes;
    // Style associated with this scene
    private final Style m_style;
    // SRID the scene is expressed in.
    private final DbSrid m_srid;
    // Menu used for selection/display of the scene in the menu accessed through the
    // "Features" main menu.
    public final JMenu m_sceneSubMenuUnderFeatureMenu;

    static private Logger logger = Logger.getLogger("oracle.spatial.sdovis3d.db.DbScene");

    /**
     * Creates a scene with the given name using the given XML document as scene
     * definition.
     * @param sceneName Name of this scene
     * @param definitionCLOB CLOB holding XML document for scene definition
     * @param sceneManager Scene manager used to look up the scene's themes
     */
    protected DbScene(final String sceneName, 
                      final CLOB definitionCLOB,
                      final DbSceneManager sceneManager) {
        m_sceneName       = sceneName;
        m_displayedThemes = new Vector<DbTheme>();
        m_pickableThemes  = new Vector<DbTheme>();
        m_invalidThemes   = new Vector<String>();

        m_style = null;

        m_sceneSubMenuUnderFeatureMenu = new JMenu(m_sceneName);

        try {
            definitionCLOB.open(CLOB.MODE_READONLY); // "0" denotes read-only

            final InputStream  xmlASCIIStream = definitionCLOB.getAsciiStream();
            try {
                final DOMParser    xmlParser      = new DOMParser();
                xmlParser.parse(xmlASCIIStream);
                m_definition = xmlParser.getDocument();
            } finally {
                xmlASCIIStream.close();
                definitionCLOB.close();
            }

            m_srid = DbSrid.findSRID(((XMLElement) m_definition.getDocumentElement()).
                                     selectSingleNode("/vis3d:scene3d", Vis3dXPaths.Vis3dResolver.RESOLVER));
            logger.info("Scene srid (" + m_sceneName + "): " + m_srid);

            m_numDisplayedThemes = ((XMLElement) m_definition.getDocumentElement()).
                selectNodes("/vis3d:scene3d/vis3d:theme[@display=\"true\"]/text()", 
                            Vis3dXPaths.Vis3dResolver.RESOLVER).getLength();

            // Get list of displayed themes out of the definition
            loadThemes(((XMLElement) m_definition.getDocumentElement()).
                       selectNodes("/vis3d:scene3d/vis3d:theme[@display=\"true\"]/text()", 
                                   Vis3dXPaths.Vis3dResolver.RESOLVER),
                       m_displayedThemes, 
                       m_invalidThemes,
                       sceneManager);

            // Get list of pickable themes out of the definition
            loadThemes(((XMLElement) m_definition.getDocumentElement()).
                       selectNodes("/vis3d:scene3d/vis3d:theme[@pickable=\"true\"]/text()", 
                                   Vis3dXPaths.Vis3dResolver.RESOLVER),
                       m_pickableThemes,
                       m_invalidThemes,
                       sceneManager);
        } catch (Exception exc) {
            throw new RuntimeException(exc);
        }
    }

    /**
     * Help method - looks up the named themes in the scene manager and adds them to
     * the given vector; names of themes that cannot be found are collected as invalid.
     */
    private void loadThemes(final NodeList themeNodes, 
                            final Vector<DbTheme> themeVector,
                            final Vector<String> invalidThemesVector,
                            DbSceneManager sceneManager) {
        for (int i = 0; i < themeNodes.getLength(); i ++) {
            final String theme = themeNodes.item(i).getNodeValue();
            final DbTheme dbTheme = sceneManager.lookupTheme(theme);

            if (dbTheme == null) {
                logger.error("Theme " + theme + " could not be found - will be skipped.");
                invalidThemesVector.add(theme);
            } else if (dbTheme.getTargetSRID() != m_srid) {
                throw new RuntimeException("Scene " + m_sceneName + " (SRID " + m_srid + ") contains theme " +
                                           dbTheme.getName() + " with different SRID " + dbTheme.getTargetSRID() + ".");
            } else {
                themeVector.add(dbTheme);
            }
        }
    }

    /**
     * Returns the style associated with this scene
     */
    public Style getStyle() {
        return m_style;
    }

    public int numDisplayedThemes() {
        return m_numDisplayedThemes;
    }

    /**
     * Return an iterator over the displayed themes contained in this scene
     */
    public Iterator<DbTheme> getDisplayedThemes() {

        if (m_displayedThemes.size() == 0) {
            throw new RuntimeException("Scene " + m_sceneName + " contains no displayed theme. " +
                                       "Themes " + m_invalidThemes + " were invalid.");
        }

        return m_displayedThemes.iterator();
    }

    /**
     * Return an iterator over the pickable themes contained in this scene
     */
    public Iterator<DbTheme> getPickableThemes() {
        return m_pickableThemes.iterator();
    }

    /**
     * Returns a string representation of this scene
     */
    public String toString() {
        return m_sceneName + " " + m_displayedThemes.toString();
    }

    /**
     * Retrieves the SRID this scene is expressed in.
     */
    public DbSrid getSRID() {
        return m_srid;
    }

    /**
     * Returns true if the given theme is contained in this scene in a 
     * displayed state.
     */
    public boolean containsDisplayedTheme(final DbTheme theme) {

        // Check for theme itself...
        if (m_displayedThemes.contains(theme)) {
            return true;
        }
        
        // Check for general theme
        if (theme.m_generalizationTheme != null) {
            return containsDisplayedTheme(theme.m_generalizationTheme);
        }

        return false;
    }

    /**
     * Returns true if the given theme is contained in this scene in a 
     * pickable state.
     */
    public boolean containsPickableTheme(final DbTheme theme) {
        return m_pickableThemes.contains(theme);
    }
}
