package oracle.spatial.sdovis3d;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;
import javax.vecmath.Vector3d;

import oracle.spatial.sdovis3d.Vis3dNavigation.Point3dSdo;
import oracle.spatial.sdovis3d.db.DbViewpoint;
import oracle.spatial.sdovis3d.db.Vis3DSchema;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * In the running viewer on the projected demo viewframe Campus: the camera starts at the viewframe's eye
 * looking at its center, the point under the mouse maps back to the mouse's pixel, and a left
 * click flies down above the clicked point.
 */
public class Vis3dNavigationViewerTest
{
    @BeforeClass
    public static void startViewer() throws Exception
    {
        ViewerTestSupport.start("Campus");
    }

    private static double[] local(Point3dSdo p_sdo)
    {
        double[] coords = new double[3];
        p_sdo.get(coords);
        Vis3DSchema.SCHEMA.m_viewpoint.m_srid.m_navigation.tfmSdoToJ3dLocalCS(coords, 0);
        return coords;
    }

    private static void dispatch(final Component p_canvas, final int p_id, final int p_x, final int p_y, final int p_button) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> p_canvas.dispatchEvent(
            new MouseEvent(p_canvas, p_id, System.currentTimeMillis(), 0, p_x, p_y, p_id == MouseEvent.MOUSE_CLICKED ? 1 : 0, false, p_button)));
    }

    @Test
    public void cameraStartsAtViewframeAndLeftClickFliesToThePoint() throws Exception
    {
        Vis3DCanvas3D   canvas      = WrapVis3D.WRAPPER.m_canvas3d;
        Vis3dNavigation navigation  = Vis3DSchema.SCHEMA.m_viewpoint.m_srid.m_navigation;
        DbViewpoint     viewframe   = DbViewpoint.VIEWPOINTS.get("Campus");
        assertEquals(Vis3dNavigationProjected.class, navigation.getClass());

        // Eye at the viewframe's eye, looking toward its center
        ViewerTestSupport.waitForEye(viewframe.m_sdoEye, 10);
        double[] eye        = local(canvas.m_currentViewpoints.m_sdo.m_eye);
        double[] ahead      = local(canvas.m_currentViewpoints.m_sdo.m_center);
        double[] center     = local(viewframe.m_sdoCenter);
        Vector3d d0 = new Vector3d(ahead[0] - eye[0], ahead[1] - eye[1], ahead[2] - eye[2]);
        Vector3d d1 = new Vector3d(center[0] - eye[0], center[1] - eye[1], center[2] - eye[2]);
        assertEquals(0.0, d0.angle(d1), 1e-4);

        // The point under the mouse projects back onto the mouse's pixel
        dispatch(canvas, MouseEvent.MOUSE_MOVED, 600, 600, MouseEvent.NOBUTTON);
        Point3dSdo  focus   = new Point3dSdo(canvas.m_mouseSdoLocation);
        Point       pixel   = navigation.tfmSdoToJ2dPixelCS(focus);
        assertEquals(600, pixel.x, 2);
        assertEquals(600, pixel.y, 2);

        // A left click flies down to half the height, above the clicked point
        double height = canvas.m_currentViewpoints.m_sdo.m_eye.z;
        dispatch(canvas, MouseEvent.MOUSE_CLICKED, 600, 600, MouseEvent.BUTTON1);
        ViewerTestSupport.waitForEye(new Point3dSdo(focus.x, focus.y, height / 2.0), 10);
        Thread.sleep(1500);
        Point3dSdo landed = canvas.m_currentViewpoints.m_sdo.m_eye;
        assertEquals(focus.x, landed.x, 1e-6);
        assertEquals(focus.y, landed.y, 1e-6);
        assertEquals(height / 2.0, landed.z, 0.01);
    }
}
