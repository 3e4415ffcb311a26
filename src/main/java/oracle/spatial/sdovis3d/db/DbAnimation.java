package oracle.spatial.sdovis3d.db;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;

import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleStatement;
import oracle.spatial.sdovis3d.Vis3dNavigation.Point3dJ3dGlobal;
import oracle.spatial.sdovis3d.Vis3dNavigation.Point3dSdo;
import oracle.spatial.sdovis3d.Vis3dNavigation.Vector3dJ3dGlobal;
import oracle.spatial.sdovis3d.Vis3dNavigation.Vector3dSdo;
import oracle.spatial.sdovis3d.Vis3dXPaths;
import oracle.sql.CLOB;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLParseException;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class is a wrapper around an animation as it is defined
 * in the Spatial Views database schema. It holds the animation's
 * name, the scene it refers to and the sequence of eye, center,
 * and up points and the SDO_SRID where they are expressed.
 */
public class DbAnimation {
    // XML DOM document defining this animation
    private final XMLDocument m_definition;
    // Scene this animation refers to
    public final DbScene m_scene;
    // Autoloaded eye points in J3D global CS
    public final Point3dJ3dGlobal m_j3dGlobalEye[];
    // Autoloaded center points in J3D global CS
    public final Point3dJ3dGlobal m_j3dGlobalCenter[];
    // Autoloaded eye points in SDO CS
    public final Point3dSdo m_sdoEye[];
    // Autoloaded center points in SDO CS
    public final Point3dSdo m_sdoCenter[];
    // Autoloaded up vectors in J3D global CS
    public final Vector3dJ3dGlobal m_j3dGlobalUp[];
    // Autoloaded up vectors in SDO CS
    public final Vector3dSdo m_sdoUp[];
    // SRID these locations are expressed in
    public final DbSrid m_srid;
    // Name of the animation as it is defined in the animation schema
    public final String m_animationName;
    // Delay [msecs] until animation to this view point starts
    public final long m_fadeInMillis[];
    // Delay [msecs] during which animation at this view point pauses
    public final long m_pauseMillis[];
    // Delay [msecs] until animation to next view point starts
    public final long m_fadeOutMillis[];
    // Map holding all animations
    public static final HashMap<String, DbAnimation> ANIMATIONS = new HashMap<String, DbAnimation>();
        
    // Static initializer - reads all saved animations from the Spatial Views schema
    static {
        final String QUERY = 
            "select\n" +
            "  name,\n" +
            "  definition\n" +
            "from\n" +
            "  user_sdo_animations";

        try {
            OracleStatement oStatement = (OracleStatement) Vis3DSchema.getSchema().getConnection().createStatement();
            try {
                OracleResultSet oResultSet = (OracleResultSet) oStatement.executeQuery(QUERY);

                while (oResultSet.next()) {
                    final String animationName = oResultSet.getString(1);

                    // Read animation definition XML document and create DOM
                    final CLOB  xmlCLOB = oResultSet.getCLOB(2);
                    xmlCLOB.open(CLOB.MODE_READONLY); // "0" denotes read-only

                    final InputStream xmlASCIIStream = xmlCLOB.getAsciiStream();
                    try {
                        final DOMParser xmlParser = new DOMParser();
                        xmlParser.parse(xmlASCIIStream);

                        // Add animation to cache
                        ANIMATIONS.put(animationName, 
                                       new DbAnimation(animationName, xmlParser.getDocument()));
                    } finally {
                        xmlASCIIStream.close();
                        xmlCLOB.close();
                    }
                }

                oResultSet.close();
            } finally {
                oStatement.close();
            }
        } catch (SQLException sqlExc) {
            throw new RuntimeException(sqlExc);
        } catch (XMLParseException xmlParseExc) {
            throw new RuntimeException(xmlParseExc);
        } catch (XSLException xslExc) {
            throw new RuntimeException(xslExc);
        } catch (SAXException saxExc) {
            throw new RuntimeException(saxExc);
        } catch (IOException ioExc) {
            throw new RuntimeException(ioExc);
        }
    }

    /**
     * Returns the animation with the given name or null if no such animation exists.
     * @param animationName Name of the animation to be returned
     */
    public static DbAnimation getAnimation(final String animationName) {
        return ANIMATIONS.get(animationName);
    }

    /**
     * Creates a new animation with the given name.
     * @param animationName Name of the animation
     * @param definition XML definition of the animation
     */
    protected DbAnimation(final String animationName, 
                          final XMLDocument definition) throws XSLException {
        m_animationName = animationName;
        m_definition = definition;

        final Node sceneNameNode = 
            ((XMLElement) m_definition.getDocumentElement()).
            selectSingleNode("/vis3d:animation3d/vis3d:sceneName/node()", 
                             Vis3dXPaths.Vis3dResolver.RESOLVER);

        m_scene = Vis3DSchema.getSchema().getSceneManager().lookupScene(sceneNameNode.getNodeValue());
        m_srid = m_scene.getSRID();

        final NodeList viewPointNodes = 
            ((XMLElement) m_definition.getDocumentElement()).
            selectNodes("/vis3d:animation3d/vis3d:viewPoint3d", 
                        Vis3dXPaths.Vis3dResolver.RESOLVER);

        m_j3dGlobalEye    = new Point3dJ3dGlobal[viewPointNodes.getLength()];
        m_j3dGlobalCenter = new Point3dJ3dGlobal[viewPointNodes.getLength()];
        m_j3dGlobalUp     = new Vector3dJ3dGlobal[viewPointNodes.getLength()];
        m_sdoEye          = new Point3dSdo[viewPointNodes.getLength()];
        m_sdoCenter       = new Point3dSdo[viewPointNodes.getLength()];
        m_sdoUp           = new Vector3dSdo[viewPointNodes.getLength()];

        m_fadeInMillis   = new long[viewPointNodes.getLength()];
        m_pauseMillis    = new long[viewPointNodes.getLength()];
        m_fadeOutMillis  = new long[viewPointNodes.getLength()];

        for (int i = 0; i < m_j3dGlobalEye.length; i ++) {
            final Node viewPointNode = viewPointNodes.item(i);

            final Node eyeNode = 
                ((XMLElement) viewPointNode).
                selectSingleNode("vis3d:eye", Vis3dXPaths.Vis3dResolver.RESOLVER);
            
            final Node eyeXNode = eyeNode.getAttributes().getNamedItem("x");
            final Node eyeYNode = eyeNode.getAttributes().getNamedItem("y");
            final Node eyeZNode = eyeNode.getAttributes().getNamedItem("z");

            final Node centerNode =
                ((XMLElement) viewPointNode).
                selectSingleNode("vis3d:center", Vis3dXPaths.Vis3dResolver.RESOLVER);
            
            final Node centerXNode = centerNode.getAttributes().getNamedItem("x");
            final Node centerYNode = centerNode.getAttributes().getNamedItem("y");
            final Node centerZNode = centerNode.getAttributes().getNamedItem("z");

            final Node upNode = 
                ((XMLElement) viewPointNode).
                selectSingleNode("vis3d:up", Vis3dXPaths.Vis3dResolver.RESOLVER);
            
            final Node upXNode = upNode.getAttributes().getNamedItem("x");
            final Node upYNode = upNode.getAttributes().getNamedItem("y");
            final Node upZNode = upNode.getAttributes().getNamedItem("z");

            final Node sridNode = viewPointNode.getAttributes().getNamedItem("srid");

            final Node fadeInNode  = viewPointNode.getAttributes().getNamedItem("fadeIn");
            final Node pauseNode   = viewPointNode.getAttributes().getNamedItem("pause");
            final Node fadeOutNode = viewPointNode.getAttributes().getNamedItem("fadeOut");

            m_fadeInMillis [i] = Long.parseLong(fadeInNode.getNodeValue());
            m_pauseMillis  [i] = Long.parseLong(pauseNode.getNodeValue());
            m_fadeOutMillis[i] = Long.parseLong(fadeOutNode.getNodeValue());

            // Check for agreement of SRIDs of this animation and its scene. 
            // SRID for animation is optional (checking is skipped if not provided).
            if (sridNode != null &&
                DbSrid.findSRID(viewPointNode) != m_srid) {
                throw new RuntimeException("Animation " + m_animationName + 
                                           " (SRID " + DbSrid.findSRID(viewPointNode) + 
                                           ") refers to scene " + m_scene.m_sceneName + 
                                           " with different SRID " + m_srid + ".");
            }

            m_j3dGlobalEye   [i] = new Point3dJ3dGlobal();
            m_j3dGlobalCenter[i] = new Point3dJ3dGlobal();
            m_j3dGlobalUp    [i] = new Vector3dJ3dGlobal();
            m_sdoEye         [i] = new Point3dSdo(Double.parseDouble(eyeXNode.getNodeValue()),
                                                  Double.parseDouble(eyeYNode.getNodeValue()),
                                                  Double.parseDouble(eyeZNode.getNodeValue()));
            m_sdoCenter      [i] = new Point3dSdo(Double.parseDouble(centerXNode.getNodeValue()),
                                                  Double.parseDouble(centerYNode.getNodeValue()),
                                                  Double.parseDouble(centerZNode.getNodeValue()));
            m_sdoUp          [i] = new Vector3dSdo(Double.parseDouble(upXNode.getNodeValue()), // These are vectors, not points
                                                   Double.parseDouble(upYNode.getNodeValue()), // but the transformation methods deal the same with them.
                                                   Double.parseDouble(upZNode.getNodeValue()));
            m_srid.m_navigation.tfmSdoToJ3dGlobalCS(m_sdoEye      [i],   // SDO -->
                                                    m_sdoCenter   [i],   // J3D global CS
                                                    m_sdoUp       [i],
                                                    m_j3dGlobalEye[i],   
                                                    m_j3dGlobalCenter[i],
                                                    m_j3dGlobalUp [i]);
        }
    }

    /**
     * Prints this animation to standard output
     */
    public void display() {
        System.out.println("Display " + toString());
    }

    /**
     * Executes this animation
     */
    public void animate() {
        long fadeOutMillis = 1000L;

        for (int i = 0; i < m_j3dGlobalEye.length; i ++) {
            if (i == 0) {
                DbViewpoint.animateFromSdoCurrentToY(m_sdoEye   [i],
                                                     m_sdoCenter[i],
                                                     m_sdoUp    [i],
                                                     m_srid,
                                                     fadeOutMillis + m_fadeInMillis[i],
                                                     false);
            } else {
                DbViewpoint.animateFromSdoXToY(m_sdoEye      [i - 1],
                                               m_sdoCenter   [i - 1],
                                               m_sdoUp       [i - 1],
                                               m_sdoEye      [i],
                                               m_sdoCenter   [i],
                                               m_sdoUp       [i],
                                               m_srid,
                                               fadeOutMillis + m_fadeInMillis[i],
                                               false);
            }

            if (m_pauseMillis[i] > 0) {
                DbViewpoint.animateFromSdoXToY(m_sdoEye[i], m_sdoCenter[i], m_sdoUp[i],
                                               m_sdoEye[i], m_sdoCenter[i], m_sdoUp[i],
                                               m_srid, m_pauseMillis[i], false);
            }

            fadeOutMillis = m_fadeOutMillis[i]; 
            
            if (fadeOutMillis <= 0) {
                fadeOutMillis = 1000L;
            }
        }
    }

    /**
     * Returns a string representation of this animation.
     */
    public String toString() {
        return "Animation \'" + m_animationName + "\'";
    }
}
