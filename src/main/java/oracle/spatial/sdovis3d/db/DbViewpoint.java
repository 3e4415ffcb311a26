package oracle.spatial.sdovis3d.db;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;

import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleStatement;
import oracle.spatial.sdovis3d.Vis3dNavigation;
import oracle.spatial.sdovis3d.Vis3dNavigation.Point3dJ3dGlobal;
import oracle.spatial.sdovis3d.Vis3dNavigation.Point3dSdo;
import oracle.spatial.sdovis3d.Vis3dNavigation.Vector3dJ3dGlobal;
import oracle.spatial.sdovis3d.Vis3dNavigation.Vector3dSdo;
import oracle.spatial.sdovis3d.Vis3dXPaths;
import oracle.spatial.sdovis3d.WrapVis3D;
import oracle.sql.CLOB;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLParseException;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * This class is a wrapper around a view frame as it is defined
 * in the Spatial Views database schema. It holds the view frame's
 * name, the scene it refers to, its eye, center and up point
 * and the SDO_SRID where they are expressed.
 */
public class DbViewpoint {
    // XML DOM document defining this viewpoint
    private final XMLDocument m_definition;
    // Scene this viewpoint refers to
    public final DbScene m_scene;
    // Eye point in J3D global CS
    public final Point3dJ3dGlobal m_eye;
    // Center point in J3D global CS
    public final Point3dJ3dGlobal m_center;
    // Up vector in J3D global CS
    public final Vector3dJ3dGlobal m_up;
    // Eye point in SDO CS
    public final Point3dSdo m_sdoEye;
    // Center point in SDO CS
    public final Point3dSdo m_sdoCenter;
    // Up vector in SDO CS
    public final Vector3dSdo m_sdoUp;
    // SRID these locations are expressed in
    public final DbSrid m_srid;
    // Name of the viewpoint as it is defined in the view frame schema
    public final String m_viewpointName;
    // Description of the viewpoint
    private final String m_description;
    // Duration [msecs] of the flight to this viewpoint
    private static final long ANIMATION_MILLIS = 1000L;
    // Map holding all viewpoints
    public static final HashMap<String, DbViewpoint> VIEWPOINTS = new HashMap<String, DbViewpoint>();

    // Static initializer - reads all saved view frames from the Spatial Views schema
    static {
        final String QUERY = 
            "select\n" +
            "  name,\n" +
            "  description,\n" +
            "  definition\n" +
            "from\n" +
            "  user_sdo_viewframes";

        try {
            OracleStatement oStatement = (OracleStatement) Vis3DSchema.getSchema().getConnection().createStatement();
            OracleResultSet oResultSet = (OracleResultSet) oStatement.executeQuery(QUERY);

            while (oResultSet.next()) {
                final String viewpointName = oResultSet.getString(1);
                final String description = oResultSet.getString(2);

                // Read view frame definition XML document and create DOM
                final CLOB  xmlCLOB = oResultSet.getCLOB(3);
                xmlCLOB.open(CLOB.MODE_READONLY); // "0" denotes read-only

                final InputStream xmlASCIIStream = xmlCLOB.getAsciiStream();
                final DOMParser xmlParser = new DOMParser();
                xmlParser.parse(xmlASCIIStream);

                // Add viewpoint to cache
                VIEWPOINTS.put(viewpointName, 
                               new DbViewpoint(viewpointName, description, xmlParser.getDocument()));

                xmlASCIIStream.close();
                xmlCLOB.close();
            }

            oResultSet.close();
            oStatement.close();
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
     * Returns the viewpoint with the given name or null if no such viewpoint exists
     * (also for a null name).
     * @param viewpointName Name of the viewpoint to be returned
     */
    public static DbViewpoint getViewpoint(final String viewpointName) {
        return VIEWPOINTS.get(viewpointName);
    }

    /**
     * Creates a new viewpoint with the given name.
     * @param viewpointName Name of the viewpoint
     * @param description Description of the viewpoint
     * @param definition XML definition of the viewpoint
     */
    protected DbViewpoint(final String viewpointName,
                          final String description,
                          final XMLDocument definition) throws XSLException {
        m_viewpointName = viewpointName;
        m_description = description;
        m_definition = definition;

        final XMLElement root = (XMLElement) m_definition.getDocumentElement();

        final Node sceneNameNode = 
            root.selectSingleNode(Vis3dXPaths.XPATH_VIEWFRAME_SCENE_NAME, Vis3dXPaths.Vis3dResolver.RESOLVER);

        m_scene = Vis3DSchema.getSchema().getSceneManager().lookupScene(sceneNameNode.getNodeValue());

        final Node viewPointNode = 
            root.selectSingleNode(Vis3dXPaths.XPATH_VIEWFRAME_VIEWPOINT, Vis3dXPaths.Vis3dResolver.RESOLVER);

        m_srid = m_scene.getSRID();

        // Check for agreement of SRIDs of this viewpoint and its scene. 
        // SRID for viewpoint is optional (checking is skipped if not provided).
        if (viewPointNode.getAttributes().getNamedItem(Vis3dXPaths.XPATH_VIEWPOINT_SRID) != null &&
            DbSrid.findSRID(viewPointNode) != m_srid) {
            throw new RuntimeException("Viewpoint " + m_viewpointName + 
                                       " (SRID " + DbSrid.findSRID(viewPointNode) + 
                                       ") refers to scene " + m_scene.m_sceneName + 
                                       " with different SRID " + m_srid + ".");
        }

        final Node eyeNode = 
            root.selectSingleNode(Vis3dXPaths.XPATH_VIEWFRAME_EYE, Vis3dXPaths.Vis3dResolver.RESOLVER);
        final Node centerNode = 
            root.selectSingleNode(Vis3dXPaths.XPATH_VIEWFRAME_CENTER, Vis3dXPaths.Vis3dResolver.RESOLVER);
        final Node upNode = 
            root.selectSingleNode(Vis3dXPaths.XPATH_VIEWFRAME_UP, Vis3dXPaths.Vis3dResolver.RESOLVER);

        m_eye       = new Point3dJ3dGlobal();
        m_center    = new Point3dJ3dGlobal();
        m_up        = new Vector3dJ3dGlobal();
        m_sdoEye    = new Point3dSdo(getCoordinate(eyeNode, Vis3dXPaths.ATTRIBUTE_NAME_X),
                                     getCoordinate(eyeNode, Vis3dXPaths.ATTRIBUTE_NAME_Y),
                                     getCoordinate(eyeNode, Vis3dXPaths.ATTRIBUTE_NAME_Z));
        m_sdoCenter = new Point3dSdo(getCoordinate(centerNode, Vis3dXPaths.ATTRIBUTE_NAME_X),
                                     getCoordinate(centerNode, Vis3dXPaths.ATTRIBUTE_NAME_Y),
                                     getCoordinate(centerNode, Vis3dXPaths.ATTRIBUTE_NAME_Z));
        m_sdoUp     = new Vector3dSdo(getCoordinate(upNode, Vis3dXPaths.ATTRIBUTE_NAME_X), // This is a vector, not a point
                                      getCoordinate(upNode, Vis3dXPaths.ATTRIBUTE_NAME_Y), // but the transformation methods deal the same with it.
                                      getCoordinate(upNode, Vis3dXPaths.ATTRIBUTE_NAME_Z));
        m_srid.m_navigation.tfmSdoToJ3dGlobalCS(m_sdoEye,      // SDO -->
                                                m_sdoCenter,   // J3D global CS
                                                m_sdoUp,
                                                m_eye,
                                                m_center,
                                                m_up);
    }

    /**
     * Returns the value of the given coordinate attribute of a node.
     */
    private static double getCoordinate(final Node node, final String attributeName) {
        return Double.parseDouble(node.getAttributes().getNamedItem(attributeName).getNodeValue());
    }

    /**
     * Prints this viewpoint to standard output and places the camera there.
     */
    public void display() {
        System.out.println("Display " + toString());
        m_srid.m_navigation.lookAt(this);
    }

    /**
     * Flies from the current location to this viewpoint.
     */
    public void animate() {
        animateFromSdoCurrentToY(m_sdoEye, m_sdoCenter, m_sdoUp, m_srid, ANIMATION_MILLIS, false);
    }

    /**
     * Queues a flight from the current location to the given one.
     */
    public static void animateFromSdoCurrentToY(final Point3dSdo eye,
                                                final Point3dSdo center,
                                                final Vector3dSdo up,
                                                final DbSrid srid,
                                                final long millis,
                                                final boolean accelerateFocussingOnTarget) {
        final Vis3dNavigation.ViewpointSdo current = WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo;

        srid.m_navigation.interpolateSdoAnimation(current.m_eye, current.m_center, current.m_up,
                                                  eye, center, up,
                                                  millis, accelerateFocussingOnTarget);
    }

    /**
     * Queues a flight from the first given location to the second one.
     */
    public static void animateFromSdoXToY(final Point3dSdo eye0,
                                          final Point3dSdo center0,
                                          final Vector3dSdo up0,
                                          final Point3dSdo eye1,
                                          final Point3dSdo center1,
                                          final Vector3dSdo up1,
                                          final DbSrid srid,
                                          final long millis,
                                          final boolean accelerateFocussingOnTarget) {
        srid.m_navigation.interpolateSdoAnimation(eye0, center0, up0,
                                                  eye1, center1, up1,
                                                  millis, accelerateFocussingOnTarget);
    }

    /**
     * Returns a string representation of this viewpoint.
     */
    public String toString() {
        return "Viewpoint \'" + m_viewpointName + "\' (" + m_description + ")";
    }
}
