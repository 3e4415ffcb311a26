/*
 * Navigation for longitude and latitude in degrees with height in metres (geographic kinds): the
 * J3D-local coordinates are Earth-centred Cartesian metres on the WGS 84 ellipsoid (x toward
 * longitude 0 on the equator, y toward longitude 90 east, z toward the north pole), height 0 is the
 * ellipsoid and north is the direction of growing latitude. One instance serves every SRID of its
 * kind, so it holds no state.
 */
package oracle.spatial.sdovis3d;

import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;

import java.awt.Point;


import oracle.spatial.sdovis3d.db.DbViewpoint;

public class Vis3dNavigationLonLat extends Vis3dNavigation
{
    // WGS 84 semi-major axis, flattening, semi-minor axis and first eccentricity squared
    private static final double A   = 6378137.0;
    private static final double F   = 1.0 / 298.257223563;
    private static final double B   = A * (1.0 - F);
    private static final double E2  = F * (2.0 - F);

    public void tfmSdoToJ3dLocalCS(double[] p_tuple, int p_offset)
    {
        double lon      = Math.toRadians(p_tuple[p_offset + 0]);
        double lat      = Math.toRadians(p_tuple[p_offset + 1]);
        double height   = p_tuple[p_offset + 2];
        double sinLat   = Math.sin(lat);
        double n        = A / Math.sqrt(1.0 - E2 * sinLat * sinLat);  // prime vertical radius
        p_tuple[p_offset + 0] = (n + height) * Math.cos(lat) * Math.cos(lon);
        p_tuple[p_offset + 1] = (n + height) * Math.cos(lat) * Math.sin(lon);
        p_tuple[p_offset + 2] = (n * (1.0 - E2) + height) * sinLat;
    }
    public void tfmJ3dLocalCSToSdo(double[] p_tuple, int p_offset)
    {
        double x        = p_tuple[p_offset + 0];
        double y        = p_tuple[p_offset + 1];
        double z        = p_tuple[p_offset + 2];
        double p        = Math.sqrt(x * x + y * y);
        double lat      = Math.atan2(z, p * (1.0 - E2));
        double sinLat;
        for (int i = 0; i < 10; i++)
        {
            sinLat = Math.sin(lat);
            double previous = lat;
            lat = Math.atan2(z + E2 * A / Math.sqrt(1.0 - E2 * sinLat * sinLat) * sinLat, p);
            if (Math.abs(lat - previous) < 1e-15)
            {
                break;
            }
        }
        sinLat = Math.sin(lat);
        p_tuple[p_offset + 0] = Math.toDegrees(Math.atan2(y, x));
        p_tuple[p_offset + 1] = Math.toDegrees(lat);
        p_tuple[p_offset + 2] = p * Math.cos(lat) + z * sinLat - A * Math.sqrt(1.0 - E2 * sinLat * sinLat);
    }

    /**
     * Intersects the ray from the eye through the mouse location with the ellipsoid (the nearer
     * intersection). A ray that misses it gives the point of the ellipsoid below the mouse location.
     */
    public Point3dSdo tfmMouseLocationToSdoAssumingHeight0(Point3dJ3dLocal p_eye, Point3dJ3dLocal p_mouse)
    {
        // In coordinates scaled by 1/A, 1/A, 1/B the ellipsoid is the unit sphere
        Vector3dJ3dLocal    origin      = new Vector3dJ3dLocal(p_eye.x / A, p_eye.y / A, p_eye.z / B);
        Vector3dJ3dLocal    direction   = new Vector3dJ3dLocal((p_mouse.x - p_eye.x) / A, (p_mouse.y - p_eye.y) / A, (p_mouse.z - p_eye.z) / B);
        double              a           = direction.dot(direction);
        double              b           = origin.dot(direction);
        double              c           = origin.dot(origin) - 1.0;
        double              discriminant = b * b - a * c;
        double              t           = discriminant >= 0.0 && a > 0.0 ? (-b - Math.sqrt(discriminant)) / a : -1.0;
        double[]            coords;
        if (t <= 0.0)
        {
            coords = new double[] {p_mouse.x, p_mouse.y, p_mouse.z};
        }
        else
        {
            coords = new double[] {p_eye.x + t * (p_mouse.x - p_eye.x), p_eye.y + t * (p_mouse.y - p_eye.y), p_eye.z + t * (p_mouse.z - p_eye.z)};
        }
        tfmJ3dLocalCSToSdo(coords, 0);
        return new Point3dSdo(coords[0], coords[1], 0.0);
    }

    public Point tfmSdoToJ2dPixelCS(Point3dSdo p_sdo)
    {
        return Vis3dNavigationXY.tfmSdoToJ2dPixelCS(this, p_sdo);
    }

    /** Moves the eye north or south by half its height, measured on the ellipsoid. */
    public Point3dSdo panNS(Point3dSdo p_start, boolean p_isNorth)
    {
        double sinLat   = Math.sin(Math.toRadians(p_start.y));
        double w        = 1.0 - E2 * sinLat * sinLat;
        double m        = A * (1.0 - E2) / (w * Math.sqrt(w));  // meridian radius of curvature
        double d        = (p_isNorth ? 0.5 : -0.5) * p_start.z;
        return new Point3dSdo(p_start.x, p_start.y + Math.toDegrees(d / m), p_start.z);
    }
    /** Moves the eye east or west by half its height, measured on the ellipsoid. */
    public Point3dSdo panEW(Point3dSdo p_start, boolean p_isEast)
    {
        double lat      = Math.toRadians(p_start.y);
        double sinLat   = Math.sin(lat);
        double n        = A / Math.sqrt(1.0 - E2 * sinLat * sinLat);  // prime vertical radius
        double d        = (p_isEast ? 0.5 : -0.5) * p_start.z;
        return new Point3dSdo(p_start.x + Math.toDegrees(d / (n * Math.cos(lat))), p_start.y, p_start.z);
    }

    /**
     * Turns the view direction by p_alphaX about the horizontal axis to the right of the view
     * (positive: up toward the horizon) and then by p_alphaY about the ellipsoid normal at the eye
     * (positive: to the left), keeping the center's distance from the eye.
     */
    public Point3dSdo tiltCenter(Point3dSdo p_eye, Point3dSdo p_center, double p_alphaX, double p_alphaY)
    {
        double              lon         = Math.toRadians(p_eye.x);
        double              lat         = Math.toRadians(p_eye.y);
        Vector3dJ3dLocal    vertical    = new Vector3dJ3dLocal(Math.cos(lat) * Math.cos(lon), Math.cos(lat) * Math.sin(lon), Math.sin(lat));
        Vector3dJ3dLocal    north       = new Vector3dJ3dLocal(-Math.sin(lat) * Math.cos(lon), -Math.sin(lat) * Math.sin(lon), Math.cos(lat));
        double[]            eye         = new double[3];
        double[]            center      = new double[3];
        p_eye.get(eye);
        p_center.get(center);
        tfmSdoToJ3dLocalCS(eye, 0);
        tfmSdoToJ3dLocalCS(center, 0);
        Vector3dJ3dLocal    direction   = new Vector3dJ3dLocal(center[0] - eye[0], center[1] - eye[1], center[2] - eye[2]);
        Vis3dNavigationXY.tilt(direction, vertical, north, p_alphaX, p_alphaY);
        center[0] = eye[0] + direction.x;
        center[1] = eye[1] + direction.y;
        center[2] = eye[2] + direction.z;
        tfmJ3dLocalCSToSdo(center, 0);
        return new Point3dSdo(center);
    }

    /**
     * Rotates about the point of the ellipsoid the view looks at; translating and zooming go the
     * faster the higher the eye.
     */
    public void updateOrbitControls(OrbitBehavior p_orbit, DbViewpoint p_viewpoint, Point3dSdo p_sdoEye, Point3dSdo p_sdoCenter)
    {
        Vis3dNavigationXY.updateOrbitControls(this, p_orbit, p_sdoEye, p_sdoCenter);
    }
}
