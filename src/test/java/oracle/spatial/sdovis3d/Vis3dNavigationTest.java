/*
 * Exercises the two navigation objects held in DbSrid's per-kind array against values worked out
 * by hand: one for projected and one for geographic 3D coordinates. The helpers local and
 * assertTuple turn an SDO point into a fresh three-element array of J3D local coordinates and
 * compare such arrays entry by entry. The pan and tilt tests measure distances and angles in that
 * local space, where both kinds use metres. The two navigation objects are static and shared, but
 * no test changes them, so the tests do not depend on their order.
 */
package oracle.spatial.sdovis3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import oracle.spatial.sdovis3d.Vis3dNavigation.Point3dJ3dGlobal;
import oracle.spatial.sdovis3d.Vis3dNavigation.Point3dJ3dLocal;
import oracle.spatial.sdovis3d.Vis3dNavigation.Point3dSdo;
import oracle.spatial.sdovis3d.Vis3dNavigation.Vector3dJ3dGlobal;
import oracle.spatial.sdovis3d.Vis3dNavigation.Vector3dSdo;
import oracle.spatial.sdovis3d.db.DbSrid;

import org.junit.Test;

/**
 * The navigation objects DbSrid hands out for a projected and a geographic 3D SRID: transforms
 * there and back, the height-0 intersection, panning and tilting.
 */
public class Vis3dNavigationTest
{
    /**
     * Both fields index DbSrid's navigation array by CRS kind; the last test checks which class
     * each slot of that array holds.
     */
    private static final Vis3dNavigation XY     = DbSrid.CRS_KIND_DEPENDENT_NAVIGATION[DbSrid.CRS_KIND_PROJECTED];
    private static final Vis3dNavigation LONLAT = DbSrid.CRS_KIND_DEPENDENT_NAVIGATION[DbSrid.CRS_KIND_GEOGRAPHIC3D];

    /**
     * Copies the point's three ordinates into a new array and converts that array in place at
     * offset 0, so the argument stays untouched.
     */
    private static double[] local(Vis3dNavigation p_navigation, Point3dSdo p_sdo)
    {
        double[] coords = new double[3];
        p_sdo.get(coords);
        p_navigation.tfmSdoToJ3dLocalCS(coords, 0);
        return coords;
    }

    private static void assertTuple(double x, double y, double z, double[] p_actual, double p_delta)
    {
        assertEquals(x, p_actual[0], p_delta);
        assertEquals(y, p_actual[1], p_delta);
        assertEquals(z, p_actual[2], p_delta);
    }

    /**
     * For XY the local transform leaves coordinates unchanged in both directions, while the global
     * transform divides by getFactor(). Because the eye (500000, 4100000, 1000) must become (50,
     * 410, 0.1), the factor is 500000 / 50 = 10000. The up vector is scaled by the same factor and
     * is not normalised.
     */
    @Test
    public void xyTransformsAreTheIdentityScaledToGlobal()
    {
        double[] coords = {500000.0, 4100000.0, 250.0};
        XY.tfmSdoToJ3dLocalCS(coords, 0);
        assertTuple(500000.0, 4100000.0, 250.0, coords, 0.0);
        XY.tfmJ3dLocalCSToSdo(coords, 0);
        assertTuple(500000.0, 4100000.0, 250.0, coords, 0.0);

        Point3dJ3dGlobal    eye     = new Point3dJ3dGlobal();
        Point3dJ3dGlobal    center  = new Point3dJ3dGlobal();
        Vector3dJ3dGlobal   up      = new Vector3dJ3dGlobal();
        XY.tfmSdoToJ3dGlobalCS(new Point3dSdo(500000.0, 4100000.0, 1000.0), new Point3dSdo(500000.0, 4101000.0, 0.0), new Vector3dSdo(0.0, 1.0, 0.0), eye, center, up);
        assertEquals(new Point3dJ3dGlobal(50.0, 410.0, 0.1).distance(eye), 0.0, 1e-9);
        // The center lies 1000 m north of the eye at height 0, so y grows by 1000 / 10000 = 0.1 to
        // 410.1.
        assertEquals(new Point3dJ3dGlobal(50.0, 410.1, 0.0).distance(center), 0.0, 1e-9);
        assertEquals(0.0, up.x, 1e-12);
        assertEquals(1.0 / Vis3dNavigation.getFactor(), up.y, 1e-12);
        assertEquals(0.0, up.z, 1e-12);
        Point3dSdo back = XY.tfmJ3dGlobalCSToSdo(eye);
        assertEquals(0.0, back.distance(new Point3dSdo(500000.0, 4100000.0, 1000.0)), 1e-6);
    }

    /**
     * The three single points place lon 0 / lat 0 on the x axis at 6378137, lat 90 on the z axis
     * at 6356752.314245, and lon 90 on the y axis at 6378137 plus the 1000 m height.
     */
    @Test
    public void lonLatTransformsToEarthCentredMetresAndBack()
    {
        double[] coords = {0.0, 0.0, 0.0};
        LONLAT.tfmSdoToJ3dLocalCS(coords, 0);
        assertTuple(6378137.0, 0.0, 0.0, coords, 1e-6);
        coords = new double[] {0.0, 90.0, 0.0};
        LONLAT.tfmSdoToJ3dLocalCS(coords, 0);
        assertTuple(0.0, 0.0, 6356752.314245, coords, 1e-5);
        coords = new double[] {90.0, 0.0, 1000.0};
        LONLAT.tfmSdoToJ3dLocalCS(coords, 0);
        assertTuple(0.0, 6379137.0, 0.0, coords, 1e-6);

        // There and back, at an offset in a longer array
        double[] tuples = {7.0, -155.5, 19.6, 4205.0, 8.0};
        // Offset 1 makes entries 1 to 3 the lon, lat and height being converted; entries 0 and 4
        // act as guards that must stay unchanged.
        LONLAT.tfmSdoToJ3dLocalCS(tuples, 1);
        assertEquals(7.0, tuples[0], 0.0);
        assertEquals(8.0, tuples[4], 0.0);
        // The tolerance 25000 covers the gap between the two radii, 6378137 - 6356752 ≈ 21385 m,
        // so the length can be checked at latitude 19.6 without computing the exact radius there.
        assertEquals(6378137.0 + 4205.0, Math.sqrt(tuples[1] * tuples[1] + tuples[2] * tuples[2] + tuples[3] * tuples[3]), 25000.0);
        LONLAT.tfmJ3dLocalCSToSdo(tuples, 1);
        assertEquals(-155.5, tuples[1], 1e-10);
        assertEquals(19.6, tuples[2], 1e-10);
        assertEquals(4205.0, tuples[3], 1e-6);

        // A vector: the SDO up vector (0, 0, 1) at lon 0, lat 0 is the global x axis, 1 m long
        Point3dJ3dGlobal    eye     = new Point3dJ3dGlobal();
        Point3dJ3dGlobal    center  = new Point3dJ3dGlobal();
        Vector3dJ3dGlobal   up      = new Vector3dJ3dGlobal();
        // The eye 10000 m up and the center on the ellipsoid, both at lon 0 / lat 0, land on the
        // global x axis at (6378137 + 10000) / factor and 6378137 / factor.
        LONLAT.tfmSdoToJ3dGlobalCS(new Point3dSdo(0.0, 0.0, 10000.0), new Point3dSdo(0.0, 0.0, 0.0), new Vector3dSdo(0.0, 0.0, 1.0), eye, center, up);
        assertEquals((6378137.0 + 10000.0) / Vis3dNavigation.getFactor(), eye.x, 1e-9);
        assertEquals(6378137.0 / Vis3dNavigation.getFactor(), center.x, 1e-9);
        assertEquals(1.0 / Vis3dNavigation.getFactor(), up.x, 1e-9);
        assertEquals(0.0, up.y, 1e-12);
        assertEquals(0.0, up.z, 1e-12);
        Point3dSdo back = LONLAT.tfmJ3dGlobalCSToSdo(LONLAT.tfmSdoToJ3dGlobalCS(new Point3dSdo(-155.5, 19.6, 4205.0)));
        assertEquals(-155.5, back.x, 1e-10);
        assertEquals(19.6, back.y, 1e-10);
        assertEquals(4205.0, back.z, 1e-6);
    }

    /**
     * The method returns where the ray from the eye through the mouse point, both given in local
     * coordinates, meets height 0. For XY the direction (1, 0, -1) needs 1000 steps to fall from z
     * 1000, so it lands at x 100 + 1000 = 1100.
     */
    @Test
    public void mouseRayMeetsHeight0()
    {
        // XY: from 1000 m up, 45 degrees down toward +x
        Point3dSdo hit = XY.tfmMouseLocationToSdoAssumingHeight0(new Point3dJ3dLocal(100.0, 200.0, 1000.0), new Point3dJ3dLocal(101.0, 200.0, 999.0));
        assertEquals(0.0, hit.distance(new Point3dSdo(1100.0, 200.0, 0.0)), 1e-6);

        // LonLat: a ray from an eye 20 km up through a point of the ellipsoid 0.1 degree away
        Point3dSdo  target  = new Point3dSdo(-155.4, 19.7, 0.0);
        double[]    eye     = local(LONLAT, new Point3dSdo(-155.5, 19.6, 20000.0));
        double[]    ground  = local(LONLAT, target);
        // The mouse point sits a thousandth of the way from the eye toward the ground point, so
        // the ray must continue to that point. The result must give back the target's lon and lat,
        // with a height of exactly 0.
        Point3dJ3dLocal mouse = new Point3dJ3dLocal(eye[0] + 0.001 * (ground[0] - eye[0]), eye[1] + 0.001 * (ground[1] - eye[1]), eye[2] + 0.001 * (ground[2] - eye[2]));
        hit = LONLAT.tfmMouseLocationToSdoAssumingHeight0(new Point3dJ3dLocal(eye[0], eye[1], eye[2]), mouse);
        assertEquals(-155.4, hit.x, 1e-8);
        assertEquals(19.7, hit.y, 1e-8);
        assertEquals(0.0, hit.z, 0.0);
    }

    /**
     * North/south keeps x and the height exactly, and east/west keeps y exactly; the boolean picks
     * the positive or the negative direction.
     */
    @Test
    public void panMovesTheEyeNorthSouthEastWest()
    {
        Point3dSdo start = new Point3dSdo(500000.0, 4100000.0, 2000.0);
        Point3dSdo moved = XY.panNS(start, true);
        assertEquals(500000.0, moved.x, 0.0);
        assertTrue(moved.y > 4100000.0);
        assertEquals(2000.0, moved.z, 0.0);
        assertTrue(XY.panNS(start, false).y < 4100000.0);
        moved = XY.panEW(start, true);
        assertTrue(moved.x > 500000.0);
        assertEquals(4100000.0, moved.y, 0.0);
        assertTrue(XY.panEW(start, false).x < 500000.0);

        start = new Point3dSdo(-155.5, 19.6, 20000.0);
        moved = LONLAT.panNS(start, true);
        assertEquals(-155.5, moved.x, 0.0);
        assertTrue(moved.y > 19.6);
        assertEquals(20000.0, moved.z, 0.0);
        assertTrue(LONLAT.panNS(start, false).y < 19.6);
        moved = LONLAT.panEW(start, true);
        assertTrue(moved.x > -155.5);
        assertEquals(19.6, moved.y, 0.0);
        assertTrue(LONLAT.panEW(start, false).x < -155.5);
        // The step is in metres: as far east as north, a fraction of the height
        double[] from   = local(LONLAT, start);
        double[] north  = local(LONLAT, LONLAT.panNS(start, true));
        double[] east   = local(LONLAT, LONLAT.panEW(start, true));
        double dNorth   = new Point3dSdo(from).distance(new Point3dSdo(north));
        double dEast    = new Point3dSdo(from).distance(new Point3dSdo(east));
        assertEquals(dNorth, dEast, 1.0);
        assertTrue(dNorth > 2000.0 && dNorth < 20000.0);
    }

    /**
     * Returns the angle in radians between the view directions from the eye to the two centers. It
     * also asserts that both centers lie at the same distance from the eye, so a tilt must not
     * change that distance.
     */
    private static double angle(Vis3dNavigation p_navigation, Point3dSdo p_eye, Point3dSdo p_center0, Point3dSdo p_center1)
    {
        double[] eye = local(p_navigation, p_eye);
        double[] c0  = local(p_navigation, p_center0);
        double[] c1  = local(p_navigation, p_center1);
        Vector3dSdo d0 = new Vector3dSdo(c0[0] - eye[0], c0[1] - eye[1], c0[2] - eye[2]);
        Vector3dSdo d1 = new Vector3dSdo(c1[0] - eye[0], c1[1] - eye[1], c1[2] - eye[2]);
        assertEquals(d0.length(), d1.length(), 1e-6);
        return d0.angle(d1);
    }

    /**
     * tiltCenter returns a new center; its third angle tilts the view forward and its fourth turns
     * it left. Looking straight down, a forward tilt of π/8 must move the center toward positive y
     * with x still 0, at exactly π/8 from the old direction.
     */
    @Test
    public void tiltTurnsTheViewDirection()
    {
        // XY, looking straight down: forward tilts toward north (the screen's up)
        Point3dSdo eye    = new Point3dSdo(0.0, 0.0, 1000.0);
        Point3dSdo center = XY.tiltCenter(eye, new Point3dSdo(0.0, 0.0, 0.0), Math.PI / 8, 0.0);
        assertEquals(Math.PI / 8, angle(XY, eye, new Point3dSdo(0.0, 0.0, 0.0), center), 1e-9);
        assertEquals(0.0, center.x, 1e-9);
        assertTrue(center.y > 0.0);
        // XY, looking north level: forward raises the view, left turns it west
        center = XY.tiltCenter(eye, new Point3dSdo(0.0, 1000.0, 1000.0), Math.PI / 8, 0.0);
        assertTrue(center.z > 1000.0);
        // A pure left turn from a level view north keeps the center at height 1000 and moves it to
        // negative x.
        center = XY.tiltCenter(eye, new Point3dSdo(0.0, 1000.0, 1000.0), 0.0, Math.PI / 8);
        assertTrue(center.x < 0.0);
        assertEquals(1000.0, center.z, 1e-9);

        // LonLat, looking straight down: forward tilts toward north
        eye    = new Point3dSdo(-155.5, 19.6, 10000.0);
        Point3dSdo below = new Point3dSdo(-155.5, 19.6, 0.0);
        center = LONLAT.tiltCenter(eye, below, Math.PI / 8, 0.0);
        assertEquals(Math.PI / 8, angle(LONLAT, eye, below, center), 1e-9);
        assertEquals(-155.5, center.x, 1e-9);
        assertTrue(center.y > 19.6);
        // LonLat, looking down toward the east: left turns the view north
        Point3dSdo east = new Point3dSdo(-155.4, 19.6, 0.0);
        center = LONLAT.tiltCenter(eye, east, 0.0, Math.PI / 8);
        assertTrue(angle(LONLAT, eye, east, center) > 0.1);
        assertTrue(center.y > 19.6);
        assertEquals(0.0, center.z, 100.0);
    }

    /**
     * Walks every slot of the array: the three kinds in lonLat must hold a Vis3dNavigationLonLat
     * and each other kind a Vis3dNavigationXY. The kind's name is used as the failure message.
     */
    @Test
    public void eachCrsKindGetsItsNavigation()
    {
        int[] lonLat = {DbSrid.CRS_KIND_GEOGRAPHIC2D, DbSrid.CRS_KIND_GEOGRAPHIC3D, DbSrid.CRS_KIND_COMPOUND_GEOG};
        for (int kind = 0; kind < DbSrid.CRS_KIND_DEPENDENT_NAVIGATION.length; kind++)
        {
            boolean geographic = kind == lonLat[0] || kind == lonLat[1] || kind == lonLat[2];
            assertEquals(DbSrid.CRS_KIND_NAMES[kind], geographic, DbSrid.CRS_KIND_DEPENDENT_NAVIGATION[kind] instanceof Vis3dNavigationLonLat);
            assertEquals(DbSrid.CRS_KIND_NAMES[kind], !geographic, DbSrid.CRS_KIND_DEPENDENT_NAVIGATION[kind] instanceof Vis3dNavigationXY);
        }
    }
}
