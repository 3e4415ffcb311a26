/*
 * Navigation for coordinates that are already in metres (projected, engineering, geocentric and
 * vertical kinds): SDO and J3D-local coordinates are the same, height 0 is the plane z = 0, north
 * is +y and east is +x. One instance serves every SRID of its kind, so it holds no state.
 */
package oracle.spatial.sdovis3d;

import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;

import java.awt.Point;

import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import oracle.spatial.sdovis3d.db.DbViewpoint;

public class Vis3dNavigationXY extends Vis3dNavigation
{
    private static final Vector3dJ3dLocal NORTH    = new Vector3dJ3dLocal(0.0, 1.0, 0.0);
    private static final Vector3dJ3dLocal VERTICAL = new Vector3dJ3dLocal(0.0, 0.0, 1.0);

    public void tfmSdoToJ3dLocalCS(double[] p_tuple, int p_offset)
    {
    }
    public void tfmJ3dLocalCSToSdo(double[] p_tuple, int p_offset)
    {
    }

    /**
     * Intersects the ray from the eye through the mouse location with the plane z = 0. A ray that
     * does not go down to the plane gives the point of the plane below the mouse location.
     */
    public Point3dSdo tfmMouseLocationToSdoAssumingHeight0(Point3dJ3dLocal p_eye, Point3dJ3dLocal p_mouse)
    {
        double dz = p_mouse.z - p_eye.z;
        double t  = dz != 0.0 ? -p_eye.z / dz : -1.0;
        if (t <= 0.0)
        {
            return new Point3dSdo(p_mouse.x, p_mouse.y, 0.0);
        }
        return new Point3dSdo(p_eye.x + t * (p_mouse.x - p_eye.x), p_eye.y + t * (p_mouse.y - p_eye.y), 0.0);
    }

    public Point tfmSdoToJ2dPixelCS(Point3dSdo p_sdo)
    {
        return tfmSdoToJ2dPixelCS(this, p_sdo);
    }

    /**
     * SDO to J3D global to image plate, then the central projection through the eye onto the
     * image plate (z = 0) and its pixel; for any kind of navigation.
     */
    static Point tfmSdoToJ2dPixelCS(Vis3dNavigation p_navigation, Point3dSdo p_sdo)
    {
        Vis3DCanvas3D       canvas          = WrapVis3D.WRAPPER.m_canvas3d;
        Point3dJ3dGlobal    point           = p_navigation.tfmSdoToJ3dGlobalCS(p_sdo);
        Transform3D         vworldToPlate   = new Transform3D();
        Point3d             eye             = new Point3d();
        Point2d             pixel           = new Point2d();
        canvas.getImagePlateToVworld(vworldToPlate);
        vworldToPlate.invert();
        vworldToPlate.transform(point);
        canvas.getCenterEyeInImagePlate(eye);
        double s = eye.z / (eye.z - point.z);
        point.set(eye.x + s * (point.x - eye.x), eye.y + s * (point.y - eye.y), 0.0);
        canvas.getPixelLocationFromImagePlate(point, pixel);
        return new Point((int)Math.round(pixel.x), (int)Math.round(pixel.y));
    }

    /** Moves the eye north or south by half its height. */
    public Point3dSdo panNS(Point3dSdo p_start, boolean p_isNorth)
    {
        double d = (p_isNorth ? 0.5 : -0.5) * p_start.z;
        return new Point3dSdo(p_start.x, p_start.y + d, p_start.z);
    }
    /** Moves the eye east or west by half its height. */
    public Point3dSdo panEW(Point3dSdo p_start, boolean p_isEast)
    {
        double d = (p_isEast ? 0.5 : -0.5) * p_start.z;
        return new Point3dSdo(p_start.x + d, p_start.y, p_start.z);
    }

    /**
     * Turns the view direction by p_alphaX about the horizontal axis to the right of the view
     * (positive: up toward the horizon) and then by p_alphaY about the vertical (positive: to the
     * left), keeping the center's distance from the eye.
     */
    public Point3dSdo tiltCenter(Point3dSdo p_eye, Point3dSdo p_center, double p_alphaX, double p_alphaY)
    {
        Vector3dJ3dLocal    direction   = new Vector3dJ3dLocal();
        direction.sub(p_center, p_eye);
        tilt(direction, VERTICAL, NORTH, p_alphaX, p_alphaY);
        Point3dSdo center = new Point3dSdo();
        center.add(p_eye, direction);
        return center;
    }

    /**
     * Turns a view direction by p_alphaX about the horizontal axis to its right and then by
     * p_alphaY about the vertical; straight up or down, the screen's up is north.
     */
    static void tilt(Vector3dJ3dLocal p_direction, Vector3dJ3dLocal p_vertical, Vector3dJ3dLocal p_north, double p_alphaX, double p_alphaY)
    {
        Vector3dJ3dLocal    right       = new Vector3dJ3dLocal();
        Matrix3d            rotation    = new Matrix3d();
        right.cross(p_direction, p_vertical);
        if (right.length() < 1e-9 * p_direction.length())
        {
            right.cross(p_direction, p_north);
        }
        rotation.set(new AxisAngle4d(right, p_alphaX));
        rotation.transform(p_direction);
        rotation.set(new AxisAngle4d(p_vertical, p_alphaY));
        rotation.transform(p_direction);
    }

    /**
     * Rotates about the point of the plane z = 0 the view looks at; translating and zooming go the
     * faster the higher the eye.
     */
    public void updateOrbitControls(OrbitBehavior p_orbit, DbViewpoint p_viewpoint, Point3dSdo p_sdoEye, Point3dSdo p_sdoCenter)
    {
        updateOrbitControls(this, p_orbit, p_sdoEye, p_sdoCenter);
    }

    /**
     * Rotates around the ground point looked at; translation and zoom grow with the eye's height.
     */
    static void updateOrbitControls(Vis3dNavigation p_navigation, OrbitBehavior p_orbit, Point3dSdo p_sdoEye, Point3dSdo p_sdoCenter)
    {
        double[] eye    = new double[3];
        double[] center = new double[3];
        p_sdoEye.get(eye);
        p_sdoCenter.get(center);
        p_navigation.tfmSdoToJ3dLocalCS(eye, 0);
        p_navigation.tfmSdoToJ3dLocalCS(center, 0);
        Point3dSdo ground = p_navigation.tfmMouseLocationToSdoAssumingHeight0(new Point3dJ3dLocal(eye[0], eye[1], eye[2]), new Point3dJ3dLocal(center[0], center[1], center[2]));
        p_orbit.setRotationCenter(p_navigation.tfmSdoToJ3dGlobalCS(ground));
        double height = Math.max(Math.abs(p_sdoEye.z), 1.0) / getFactor();
        p_orbit.setTransFactors(height / 10.0, height / 10.0);
        p_orbit.setZoomFactor(height / 2.0);
    }
}
