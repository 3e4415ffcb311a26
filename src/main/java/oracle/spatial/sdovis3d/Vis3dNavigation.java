/*
 * Abstract camera navigation for a Java 3D scene whose data lives in SDO coordinates. Subclasses
 * supply the point transform from SDO to J3D local coordinates; this class adds J3D global
 * coordinates, which are local coordinates divided by a fixed factor. Zoom, pan and tilt each
 * compute a target eye, center and up in SDO. They then pass these to interpolateSdoAnimation,
 * which records the target viewpoints on WrapVis3D.WRAPPER.m_canvas3d and hands direction vectors
 * to WrapVis3D.WRAPPER.m_animation. interpolateSingleSdoLocation builds one camera pose from those
 * vectors and lookAt applies it to the view platform.
 */
package oracle.spatial.sdovis3d;

import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Iterator;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import oracle.spatial.sdovis3d.db.DbTheme;
import oracle.spatial.sdovis3d.db.DbViewpoint;
import oracle.spatial.sdovis3d.db.Vis3DSchema;

public abstract class Vis3dNavigation
{
    /**
     * Scale between J3D local and J3D global coordinates: global = local / 10000, so a local x of
     * 25000 becomes 2.5 in global.
     */
    private static final double s_FACTOR = 10000.0;
    
    public static double getFactor()
    {
        return s_FACTOR;
    }
    
    /**
     * Passes the viewpoint's stored eye, center and up straight to the three-argument lookAt, so
     * those fields are taken as J3D global coordinates with no conversion.
     */
    public void lookAt(DbViewpoint p_viewpoint)
    {
        lookAt(p_viewpoint.m_eye, p_viewpoint.m_center, p_viewpoint.m_up);
    }
    
    public abstract void tfmSdoToJ3dLocalCS(double[] p_tuple, int p_offset);
    public abstract void tfmJ3dLocalCSToSdo(double[] p_tuple, int p_offset);
    /**
     * Converts in place: the subclass transform runs first, then each of the three components is
     * divided by the factor. A local result of (50000, -20000, 300) ends as (5, -2, 0.03).
     */
    public final    void tfmSdoToJ3dGlobalCS(double[] p_tuple, int p_offset)
    {
        tfmSdoToJ3dLocalCS(p_tuple, p_offset);
        p_tuple[p_offset + 0]   /= getFactor();
        p_tuple[p_offset + 1]   /= getFactor();
        p_tuple[p_offset + 2]   /= getFactor();
    }
    /**
     * Exact reverse of the method above: it multiplies by the factor first and only then applies
     * the subclass inverse, so the two calls round-trip.
     */
    public final    void tfmJ3dGlobalCSToSdo(double[] p_tuple, int p_offset)
    {
        p_tuple[p_offset + 0] *= getFactor();
        p_tuple[p_offset + 1] *= getFactor();
        p_tuple[p_offset + 2] *= getFactor();
        tfmJ3dLocalCSToSdo(p_tuple, p_offset);
    }
    public abstract Point3dSdo tfmMouseLocationToSdoAssumingHeight0(Point3dJ3dLocal p_aMousePressed, Point3dJ3dLocal p_aMouseDragged);
    public abstract Point tfmSdoToJ2dPixelCS(Point3dSdo p_sdo);
    public final Point3dJ3dGlobal tfmSdoToJ3dGlobalCS(Point3dSdo p_source)
    {
        Point3dJ3dGlobal destination = new Point3dJ3dGlobal();
        tfmSdoToJ3dGlobalCS(p_source, destination);
        return destination;
    }
    /**
     * The up vector is not transformed directly, because the subclass transform works on points.
     * Instead eye+up is transformed as a point and the transformed eye is subtracted. For example,
     * eye (10,20,0) with up (0,1,0) gives the point (10,21,0), and the J3D up is its image minus
     * the image of the eye.
     */
    public final void tfmSdoToJ3dGlobalCS(Point3dSdo p_sdoEye, Point3dSdo p_sdoCenter, Vector3dSdo p_sdoUp, Point3dJ3dGlobal p_j3dEye, Point3dJ3dGlobal p_j3dCenter, Vector3dJ3dGlobal p_j3dUp)
    {
        tfmSdoToJ3dGlobalCS(p_sdoEye, p_j3dEye);
        tfmSdoToJ3dGlobalCS(p_sdoCenter, p_j3dCenter);
        Point3dSdo          sdoEyePlusUp = new Point3dSdo();
        Point3dJ3dGlobal    j3dEyePlusUp = new Point3dJ3dGlobal();
        
        sdoEyePlusUp.add(p_sdoEye, p_sdoUp);
        tfmSdoToJ3dGlobalCS(sdoEyePlusUp, j3dEyePlusUp);
        
        p_j3dUp.sub(j3dEyePlusUp, p_j3dEye);
    }
    /**
     * Copies the source into a three-element buffer, transforms the buffer and writes it to the
     * destination, so the source is left unchanged even when it is a different object.
     */
    public final void tfmSdoToJ3dGlobalCS(Point3dSdo p_source, Point3dJ3dGlobal p_destination)
    {
        double[] buffer = new double[3];
        p_source.get(buffer);
        tfmSdoToJ3dGlobalCS(buffer, 0);
        p_destination.set(buffer);
    }
    public final Point3dSdo tfmJ3dGlobalCSToSdo(Point3dJ3dGlobal p_source)
    {
        Point3dSdo destination = new Point3dSdo();
        tfmJ3dGlobalCSToSdo(p_source, destination);
        return destination;
    }
    public final void tfmJ3dGlobalCSToSdo(Point3dJ3dGlobal p_source, Point3dSdo p_destination)
    {
        double[] buffer = new double[3];
        p_source.get(buffer);
        tfmJ3dGlobalCSToSdo(buffer, 0);
        p_destination.set(buffer);
    }

    public static class ViewpointSdo
    {
        public Point3dSdo           m_eye    = new Point3dSdo(0.0, 0.0, 0.0);
        public Point3dSdo           m_center = new Point3dSdo(0.0, 0.0, 0.0);
        public Vector3dSdo          m_up     = new Vector3dSdo(0.0, 0.0, 0.0);
        
        /**
         * Copies each tuple into fresh instances, so changing the clone never changes this
         * viewpoint.
         */
        public ViewpointSdo cloneViewpoint()
        {
            ViewpointSdo    res = new ViewpointSdo();
            res.m_eye.set(this.m_eye);
            res.m_center.set(this.m_center);
            res.m_up.set(this.m_up);
            return res;
        }
    }

    public static class ViewpointJ3dGlobal
    {
        public Point3dJ3dGlobal     m_eye    = new Point3dJ3dGlobal(0.0, 0.0, 0.0);
        public Point3dJ3dGlobal     m_center = new Point3dJ3dGlobal(0.0, 0.0, 0.0);
        public Vector3dJ3dGlobal    m_up     = new Vector3dJ3dGlobal(0.0, 0.0, 0.0);
    }

    public static class ViewpointJ3dLocal
    {
        public Point3dJ3dLocal      m_eye    = new Point3dJ3dLocal(0.0, 0.0, 0.0);
        public Point3dJ3dLocal      m_center = new Point3dJ3dLocal(0.0, 0.0, 0.0);
        public Vector3dJ3dLocal     m_up     = new Vector3dJ3dLocal(0.0, 0.0, 0.0);
    }

    /**
     * The same viewpoint held in all three coordinate systems; the canvas keeps one set for the
     * current view and one for the animation target.
     */
    public static class Viewpoints
    {
        public ViewpointSdo         m_sdo       = new ViewpointSdo();
        public ViewpointJ3dGlobal   m_j3dGlobal = new ViewpointJ3dGlobal();
        public ViewpointJ3dLocal    m_j3dLocal  = new ViewpointJ3dLocal();
    }

    /**
     * Subclasses of Point3d and Vector3d carry no conversion logic; they only tag which coordinate
     * system a tuple belongs to so overloads can tell them apart.
     */
    public static class Point3dSdo      extends Point3d
    {
        public Point3dSdo()
        {
        }
        public Point3dSdo(double x, double y, double z)
        {
            super(x,y,z);
        }
        public Point3dSdo(double[] p1)
        {
            super(p1);
        }
        public Point3dSdo(Tuple3d t1)
        {
            super(t1);
        }
        public double getSdoX()
        {
            return this.x;
        }
        public double getSdoY()
        {
            return this.y;
        }
        public double getSdoZ()
        {
            return this.z;
        }
        public void setSdoX(double x)
        {
            this.x = x;
        }
        public void setSdoY(double y)
        {
            this.y = y;
        }
        public void setSdoZ(double z)
        {
            this.z = z;
        }
    }
    public static class Point3dJ3dGlobal  extends Point3d
    {
        public Point3dJ3dGlobal()
        {
        }
        public Point3dJ3dGlobal(double x, double y, double z)
        {
            super(x,y,z);
        }
        public Point3dJ3dGlobal(Tuple3d t1)
        {
            super(t1);
        }
        /**
         * Returns the raw x field as stored; no conversion to SDO is applied.
         */
        public double getSdoX()
        {
            return this.x;
        }
        public double getSdoY()
        {
            return this.y;
        }
        public double getSdoZ()
        {
            return this.z;
        }
    }
    public static class Point3dJ3dLocal   extends Point3d
    {
        public Point3dJ3dLocal()
        {
        }
        public Point3dJ3dLocal(double x, double y, double z)
        {
            super(x,y,z);
        }
        public Point3dJ3dLocal(Tuple3d t1)
        {
            super(t1);
        }
    }
    public static class Vector3dSdo     extends Vector3d
    {
        public Vector3dSdo(double x, double y, double z)
        {
            super(x,y,z);
        }
        public Vector3dSdo(double[] p1)
        {
            super(p1);
        }
        public Vector3dSdo(Tuple3d t1)
        {
            super(t1);
        }
        public Vector3dSdo()
        {
        }
        public double getSdoX()
        {
            return this.x;
        }
        public double getSdoY()
        {
            return this.y;
        }
        public double getSdoZ()
        {
            return this.z;
        }
        public void setSdoX(double x)
        {
            this.x = x;
        }
        public void setSdoY(double y)
        {
            this.y = y;
        }
        public void setSdoZ(double z)
        {
            this.z = z;
        }
    }
    public static class Vector3dJ3dGlobal extends Vector3d
    {
        public Vector3dJ3dGlobal(double x, double y, double z)
        {
            super(x,y,z);
        }
        public Vector3dJ3dGlobal()
        {
        }
    }
    public static class Vector3dJ3dLocal  extends Vector3d
    {
        public Vector3dJ3dLocal(double x, double y, double z)
        {
            super(x,y,z);
        }
        public Vector3dJ3dLocal()
        {
        }
        public Vector3dJ3dLocal(Tuple3d t1)
        {
            super(t1);
        }
        public double getSdoX()
        {
            return this.x;
        }
        public double getSdoY()
        {
            return this.y;
        }
        public double getSdoZ()
        {
            return this.z;
        }
    }
    
    protected static final Point3dJ3dGlobal ORIGIN     = new Point3dJ3dGlobal(0.0, 0.0, 0.0);
    
    public static class Vis3dOrbitBehavior extends OrbitBehavior
    {
        private int     mouseX = 0;
        private int     mouseY = 0;

        /**
         * The flags passed in are forwarded unchanged to OrbitBehavior; the behaviour is then made
         * pickable.
         */
        public Vis3dOrbitBehavior(Canvas3D p_canvas3D, int p_flags)
        {
            super(p_canvas3D, p_flags);
            setPickable(true);
        }
        
        /**
         * Records the latest pixel position and its SDO equivalent on the shared canvas before the
         * orbit handling runs. The click handlers below use these stored values rather than the
         * click event's own position.
         */
        public void     mouseMoved(MouseEvent e)
        {
            mouseX = e.getX();
            mouseY = e.getY();
            WrapVis3D.WRAPPER.m_canvas3d.m_mousePixelLocation = new Point2d(e.getX(), e.getY());
            WrapVis3D.WRAPPER.m_canvas3d.m_mouseSdoLocation   = WrapVis3D.WRAPPER.m_canvas3d.convertPixelScreenLocationToVirtual(WrapVis3D.WRAPPER.m_canvas3d.m_mousePixelLocation);
            super.mouseMoved(e);
        }
        /**
         * Goes through the navigation object of the current viewpoint's SRID, because this static
         * nested class has no enclosing navigation instance. It zooms toward the SDO location
         * stored by the last mouseMoved.
         */
        public void     mouseClickedLeft()
        {
            Vis3DSchema.SCHEMA.m_viewpoint.m_srid.m_navigation.decreaseElevation(WrapVis3D.WRAPPER.m_canvas3d.m_mouseSdoLocation);
        }
        /**
         * For every pickable theme, queries the nearest neighbours of the last mouse SDO location
         * and adds one tag to the canvas for each tuple returned.
         */
        public void     mouseClickedRight()
        {
            SdoIterator.Sdo3dTuple      nearestNeighbour;
            Iterator                    iteratorThemes = Vis3DSchema.SCHEMA.m_viewpoint.m_scene.getPickableThemes();
            while (iteratorThemes.hasNext())
            {
                DbTheme             theme               = (DbTheme)iteratorThemes.next();
                SdoIterator         sdoIterator         = theme.getNNFromDb(WrapVis3D.WRAPPER.m_canvas3d.m_mouseSdoLocation);
                while (sdoIterator.hasNext())
                {
                    nearestNeighbour = (SdoIterator.Sdo3dTuple)sdoIterator.next();
                    WrapVis3D.WRAPPER.m_canvas3d.addTag(new Vis3dTag(nearestNeighbour));
                }
            }
        }
        /**
         * The left button zooms only if the navigation UI overlay did not take the click at the
         * last moved position. The middle button does nothing and the right button tags nearest
         * neighbours. The superclass still sees every click, so orbit handling is unaffected.
         */
        public void     mouseClicked(MouseEvent e)
        {
            switch (e.getButton())
            {
                case MouseEvent.BUTTON1:
                {
                    if (false == Vis3dNavUI.leftMouseClickOnUI(mouseX, mouseY))
                    {
                        mouseClickedLeft();
                    }
                    break;
                }
                case MouseEvent.BUTTON2:
                {
                    break;
                }
                case MouseEvent.BUTTON3:
                {
                    mouseClickedRight();
                    break;
                }
                
            }
            super.mouseClicked(e);
        }
        /**
         * The remaining overrides only delegate to OrbitBehavior.
         */
        public void     mousePressed(MouseEvent e)
        {
            super.mousePressed(e);
        }
        public void     mouseReleased(MouseEvent e)
        {
            super.mouseReleased(e);
        }
        public void     mouseDragged(MouseEvent e)
        {
            super.mouseDragged(e);
        }
        public void     mouseEntered(MouseEvent e)
        {
            super.mouseEntered(e);
        }
        public void     mouseExited(MouseEvent e)
        {
            super.mouseExited(e);
        }
        public void     processMouseEvent(MouseEvent e)
        {
            super.processMouseEvent(e);
        }
    }
    
    /**
     * Zooms in by multiplying the eye and center heights by ZOOM_FACTOR, for example eye z 1000
     * becomes 500. With no focus, x, y and up are kept; with a focus, up becomes (0,1,0). The
     * start values are the live current-viewpoint tuples, and the move is animated over 1000 ms.
     */
    public void  decreaseElevation(Point3dSdo p_focus)
    {
        Point3dSdo      sdoEye      = WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo.m_eye;
        Point3dSdo      sdoCenter   = WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo.m_center;
        Vector3dSdo     sdoUp       = WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo.m_up;
        Point3dSdo      sdoEye1;
        Point3dSdo      sdoCenter1;
        Vector3dSdo     sdoUp1;
        if (p_focus == null)
        {
            // Only z is scaled, so a center at height 0 stays at 0 while the eye drops toward it.
            sdoEye1     = new Point3dSdo(sdoEye.x, sdoEye.y, sdoEye.z * ZOOM_FACTOR);
            sdoCenter1  = new Point3dSdo(sdoCenter.x, sdoCenter.y, sdoCenter.z * ZOOM_FACTOR);
            sdoUp1      = new Vector3dSdo(sdoUp);
        }
        else
        {
            // Move above the focus point, looking straight down
            sdoEye1     = new Point3dSdo(p_focus.x, p_focus.y, sdoEye.z * ZOOM_FACTOR);
            sdoCenter1  = new Point3dSdo(p_focus.x, p_focus.y, sdoCenter.z * ZOOM_FACTOR);
            sdoUp1      = new Vector3dSdo(0.0, 1.0, 0.0);
        }
        interpolateSdoAnimation(sdoEye, sdoCenter, sdoUp, sdoEye1, sdoCenter1, sdoUp1, 1000L, false);
    }
    public void  decreaseElevation()
    {
        decreaseElevation(null);
    }
    /**
     * Zooms out by dividing the heights by ZOOM_FACTOR, so eye z 500 becomes 1000. Up is copied,
     * so the target does not share the current up tuple.
     */
    public void  increaseElevation()
    {
        Point3dSdo      sdoEye      = WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo.m_eye;
        Point3dSdo      sdoCenter   = WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo.m_center;
        Point3dSdo      sdoEye1     = new Point3dSdo(sdoEye.x, sdoEye.y, sdoEye.z / ZOOM_FACTOR);
        Point3dSdo      sdoCenter1  = new Point3dSdo(sdoCenter.x, sdoCenter.y, sdoCenter.z / ZOOM_FACTOR);
        Vector3dSdo     sdoUp       = WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo.m_up;
        interpolateSdoAnimation(sdoEye, sdoCenter, sdoUp, sdoEye1, sdoCenter1, new Vector3dSdo(sdoUp), 1000L, false);
    }
    /**
     * Placeholder: only prints a message and moves no camera.
     */
    public void  pan(double theta)
    {
        System.out.println("Panning toward azimuth " + theta + " not yet implemented for this CRS kind.");
    }
    /**
     * The subclass decides the new eye position. The new center lies directly below it at half its
     * height, so an eye at z 800 looks at z 400, and up is reset to (0,1,0).
     */
    public void  panNS(boolean p_isNorth)
    {
        Point3dSdo      sdoEye      = WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo.m_eye;
        Point3dSdo      sdoCenter   = WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo.m_center;
        Vector3dSdo     sdoUp       = WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo.m_up;
        Point3dSdo      sdoEye1     = panNS(sdoEye, p_isNorth);
        interpolateSdoAnimation(sdoEye, sdoCenter, sdoUp, sdoEye1, new Point3dSdo(sdoEye1.x, sdoEye1.y, sdoEye1.z / 2.0)
                                , new Vector3dSdo(0.0, 1.0, 0.0), 1000L, false);
    }
    public abstract Point3dSdo panNS(Point3dSdo p_start, boolean p_isNorth);
    /**
     * Same scheme as panNS, with the east-west step supplied by the subclass.
     */
    public void  panEW(boolean p_isEast)
    {
        Point3dSdo      sdoEye      = WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo.m_eye;
        Point3dSdo      sdoCenter   = WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo.m_center;
        Vector3dSdo     sdoUp       = WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo.m_up;
        Point3dSdo      sdoEye1     = panEW(sdoEye, p_isEast);
        interpolateSdoAnimation(sdoEye, sdoCenter, sdoUp, sdoEye1, new Point3dSdo(sdoEye1.x, sdoEye1.y, sdoEye1.z / 2.0)
                                , new Vector3dSdo(0.0, 1.0, 0.0), 1000L, false);
    }
    public abstract Point3dSdo panEW(Point3dSdo p_start, boolean p_isEast);
    /**
     * Uses the four-point overload, so up defaults to (0,1,0) at both ends. The eye is copied and
     * kept fixed, and only the center moves to the point returned by tiltCenter.
     */
    public void  tilt(double p_alphaX, double p_alphaY)
    {
        Point3dSdo      sdoEye      = WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo.m_eye;
        Point3dSdo      sdoCenter   = WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo.m_center;
        interpolateSdoAnimation(sdoEye, sdoCenter, new Point3dSdo(sdoEye), tiltCenter(sdoEye, sdoCenter, p_alphaX, p_alphaY)
                                , 1000L, false);
    }
    public abstract Point3dSdo  tiltCenter(Point3dSdo p_start, Point3dSdo p_center, double p_alphaX, double p_alphaY);
    /**
     * Each tilt step is PI/8 (22.5 degrees). Forward and backward set the sign of alphaX; left and
     * right set the sign of alphaY.
     */
    public void  tiltForward()
    {
        tilt(Math.PI / 8, 0.0);
    }
    public void  tiltBackward()
    {
        tilt(-Math.PI / 8, 0.0);
    }
    public void  tiltLeft()
    {
        tilt(0.0, Math.PI / 8);
    }
    public void  tiltRight()
    {
        tilt(0.0, -Math.PI / 8);
    }
    /**
     * The base version interpolates linearly: fraction 0.25 between (0,0,0) and (8,4,0) gives
     * (2,1,0). It can be overridden for coordinate systems where a straight line is not wanted.
     */
    public void  interpolateSingleSdoPointConsideringPoles(Point3dSdo p_sdoLocation0, Point3dSdo p_sdoLocation1, double p_fraction, Point3dSdo p_result)
    {
        p_result.interpolate(p_sdoLocation0, p_sdoLocation1, p_fraction);
    }
    /**
     * Hook that may adjust an eye position in place before direction vectors are built; the base
     * version does nothing.
     */
    public void fixCoordinatesBeyondPoles(Point3dSdo p_sdoLocation)
    {
    }

    public void interpolateSdoAnimation(Point3dSdo p_sdoLocation0, Point3dSdo p_sdoLookingAt0
                                      , Point3dSdo p_sdoLocation1, Point3dSdo p_sdoLookingAt1
                                      , long p_duration, boolean p_continue)
    {
        interpolateSdoAnimation(p_sdoLocation0, p_sdoLookingAt0, new Vector3dSdo(0.0, 1.0, 0.0)
                                , p_sdoLocation1, p_sdoLookingAt1, new Vector3dSdo(0.0, 1.0, 0.0)
                                , p_duration, p_continue);
    }

    /**
     * Turns an eye, a looking-at point and an up vector into SDO offsets from the eye. Both
     * offsets correspond to exactly one global unit along the view and up directions, so they keep
     * direction but not the eye-to-center distance. The eye and looking-at point must differ, and
     * up must be non-zero, or the normalizations divide by zero.
     */
    private void determineUpAndCenterVectors(Point3dSdo sdoLocation, Point3dSdo sdoLookingAt, Vector3dSdo sdoUp, Vector3dSdo upDirection, Vector3dSdo centerDirection)
    {
        // Determine center coordinates
        Point3dJ3dGlobal    j3dLocation             = new Point3dJ3dGlobal();
        Point3dJ3dGlobal    j3dLookingAt            = new Point3dJ3dGlobal();
        Vector3dJ3dGlobal   j3dUp;
        Point3dJ3dGlobal    j3dCenter               = new Point3dJ3dGlobal();
        Point3dSdo          sdoCenter               = new Point3dSdo();
        Vector3dJ3dGlobal   j3dDirection            = new Vector3dJ3dGlobal();
        
        // Determine center vector
        j3dUp = new Vector3dJ3dGlobal();
        tfmSdoToJ3dGlobalCS(sdoLocation, sdoLookingAt, sdoUp, j3dLocation, j3dLookingAt, j3dUp);
        // The subtraction is done in global coordinates, then normalized, so the step below is one
        // global unit long.
        j3dDirection.sub(j3dLookingAt, j3dLocation); // Unit length viewing direction
        j3dDirection.normalize();  
        // Steps from the eye along the direction and maps that point back. The SDO offset is then
        // the image of that unit step, which also works when the subclass transform is not linear.
        j3dCenter.add(j3dLocation, j3dDirection);
        tfmJ3dGlobalCSToSdo(j3dCenter, sdoCenter);
        centerDirection.sub(sdoCenter, sdoLocation);

        // Determine up vector
        Point3dJ3dGlobal    j3dUpPoint              = new Point3dJ3dGlobal();
        Point3dSdo          sdoUpPoint              = new Point3dSdo();
          
        j3dUp.normalize();  // Determine up and center vectors by using a point on the up line.
        j3dUpPoint.add(j3dLocation, j3dUp);
        tfmJ3dGlobalCSToSdo(j3dUpPoint, sdoUpPoint);
        upDirection.sub(sdoUpPoint, sdoLocation);  
    }
    
    /**
     * Stores the end pose as the canvas target before animating. The target is kept in SDO, in
     * global coordinates, and in local coordinates (global times the factor); only the SDO target
     * keeps the up vector. The start and end poses are then reduced to direction vectors and
     * handed to the animation.
     */
    public void interpolateSdoAnimation(Point3dSdo p_sdoLocation0, Point3dSdo p_sdoLookingAt0, Vector3dSdo p_sdoUp0
                                      , Point3dSdo p_sdoLocation1, Point3dSdo p_sdoLookingAt1, Vector3dSdo p_sdoUp1
                                      , long p_duration, boolean p_continue)
    {
        WrapVis3D.WRAPPER.m_canvas3d.m_targetViewpoints.m_sdo.m_eye.set(p_sdoLocation1);
        WrapVis3D.WRAPPER.m_canvas3d.m_targetViewpoints.m_sdo.m_center.set(p_sdoLookingAt1);
        WrapVis3D.WRAPPER.m_canvas3d.m_targetViewpoints.m_sdo.m_up.set(p_sdoUp1);
        Point3dJ3dGlobal    j3dGlobalLocation1              = new Point3dJ3dGlobal();
        Point3dJ3dGlobal    j3dGlobalLookingAt1             = new Point3dJ3dGlobal();
        tfmSdoToJ3dGlobalCS(p_sdoLocation1, p_sdoLookingAt1, p_sdoUp1, j3dGlobalLocation1, j3dGlobalLookingAt1, new Vector3dJ3dGlobal());
        WrapVis3D.WRAPPER.m_canvas3d.m_targetViewpoints.m_j3dGlobal.m_eye.set(j3dGlobalLocation1);
        WrapVis3D.WRAPPER.m_canvas3d.m_targetViewpoints.m_j3dGlobal.m_center.set(j3dGlobalLookingAt1);
        WrapVis3D.WRAPPER.m_canvas3d.m_targetViewpoints.m_j3dLocal.m_eye.scale(getFactor(), j3dGlobalLocation1);
        WrapVis3D.WRAPPER.m_canvas3d.m_targetViewpoints.m_j3dLocal.m_center.scale(getFactor(), j3dGlobalLookingAt1);

        // This runs after the targets are recorded, so any pole fix is not reflected in the stored
        // target. It may also modify the caller's start eye, which is often the live current
        // viewpoint.
        fixCoordinatesBeyondPoles(p_sdoLocation0);
        fixCoordinatesBeyondPoles(p_sdoLocation1);

        Vector3dSdo     upDirection0              = new Vector3dSdo();
        Vector3dSdo     upDirection1              = new Vector3dSdo();
        Vector3dSdo     centerDirection0        = new Vector3dSdo();
        Vector3dSdo     centerDirection1        = new Vector3dSdo();
        
        determineUpAndCenterVectors(p_sdoLocation0, p_sdoLookingAt0, p_sdoUp0, upDirection0, centerDirection0);
        determineUpAndCenterVectors(p_sdoLocation1, p_sdoLookingAt1, p_sdoUp1, upDirection1, centerDirection1);
        // Passing Vector3dSdo center directions selects the private overload below, not this
        // method again.
        interpolateSdoAnimation(p_sdoLocation0, centerDirection0, upDirection0, p_sdoLocation1, centerDirection1, upDirection1, p_duration, p_continue);
    }

    /**
     * Forwards unchanged to the animation object shared through WrapVis3D.WRAPPER.
     */
    private void interpolateSdoAnimation(Point3dSdo p_sdoEye0, Vector3dSdo p_sdoCenter0, Vector3dSdo p_sdoUp0
                                       , Point3dSdo p_sdoEye1, Vector3dSdo p_sdoCenter1, Vector3dSdo p_sdoUp1
                                       , long p_duration, boolean p_continue)
    {
        WrapVis3D.WRAPPER.m_animation.interpolateSdoAnimation(p_sdoEye0, p_sdoCenter0, p_sdoUp0
                                , p_sdoEye1, p_sdoCenter1, p_sdoUp1
                                , p_duration, p_continue);
    }
    /**
     * Builds and applies one camera pose. The eye moves by p_fractionLocation through the
     * pole-aware hook, and the center offset moves by p_fractionLookingAt, so location and view
     * direction can progress at different rates. The looking-at point is eye plus offset. For
     * example, with fraction 0.5, eyes (0,0,1000) and (0,0,500) give (0,0,750).
     */
    public void interpolateSingleSdoLocation(Point3dSdo p_sdoEye0, Vector3dSdo p_sdoCenter0, Vector3dSdo p_sdoUp0
                                           , Point3dSdo p_sdoEye1, Vector3dSdo p_sdoCenter1, Vector3dSdo p_sdoUp1
                                           , double p_fractionLocation, double p_fractionLookingAt)
    {
        Point3dSdo          sdoLocation         = new Point3dSdo();
        Point3dSdo          sdoLookingAt        = new Point3dSdo();
        Point3dJ3dGlobal    j3dLocation         = new Point3dJ3dGlobal();
        Point3dJ3dGlobal    j3dLookingAt        = new Point3dJ3dGlobal();
        Vector3dJ3dGlobal   j3dUp               = new Vector3dJ3dGlobal();
        Vector3dSdo         sdoUp               = new Vector3dSdo();
        Vector3dSdo         sdoCenter           = new Vector3dSdo();

        interpolateSingleSdoPointConsideringPoles(p_sdoEye0, p_sdoEye1, p_fractionLocation, sdoLocation);
        sdoCenter.interpolate(p_sdoCenter0, p_sdoCenter1, p_fractionLookingAt);
        sdoLookingAt.add(sdoLocation, sdoCenter);
        
        // Up follows the location fraction, not the looking-at fraction.
        sdoUp.interpolate(p_sdoUp0, p_sdoUp1, p_fractionLocation);
        tfmSdoToJ3dGlobalCS(sdoLocation, sdoLookingAt, sdoUp, j3dLocation, j3dLookingAt, j3dUp);
        lookAt(j3dLocation, j3dLookingAt, j3dUp);
    }
    /**
     * Transform3D.lookAt builds the world-to-eye view matrix. The view platform transform needs
     * the platform's placement in the world, which is its inverse.
     */
    public void lookAt(Point3dJ3dGlobal p_eye, Point3dJ3dGlobal p_center, Vector3dJ3dGlobal p_up)
    {
        TransformGroup transformGroup = WrapVis3D.WRAPPER.m_su.getViewingPlatform().getViewPlatformTransform();
        Transform3D    transform      = new Transform3D();
        transform.lookAt(p_eye, p_center, p_up);
        transform.invert();
        transformGroup.setTransform(transform);
    }

    /**
     * Multiplier for heights: zooming in multiplies by it and zooming out divides by it.
     */
    protected static final double ZOOM_FACTOR    = 0.5;
    
    /**
     * Creates the behaviour with reversed rotate and translate and with zoom stopped, then lets
     * the subclass initialise it from the viewpoint's SDO eye and center.
     */
    public final Vis3dOrbitBehavior createOrbitControls(Canvas3D p_canvas3D, DbViewpoint p_viewpoint)
    {
        Vis3dOrbitBehavior        orbit = new Vis3dOrbitBehavior(p_canvas3D, OrbitBehavior.REVERSE_ROTATE | OrbitBehavior.REVERSE_TRANSLATE | OrbitBehavior.STOP_ZOOM);
        updateOrbitControls(orbit, p_viewpoint, p_viewpoint.m_sdoEye, p_viewpoint.m_sdoCenter);
        return orbit;
    }
    /**
     * Casts whatever behaviour is installed on the viewing platform, so it fails with a
     * ClassCastException unless that behaviour is an OrbitBehavior.
     */
    public final void updateOrbitControls(DbViewpoint p_viewpoint, Point3dSdo p_sdoEye, Point3dSdo p_sdoCenter)
    {
        OrbitBehavior                   orbit               = (OrbitBehavior)WrapVis3D.WRAPPER.m_su.getViewingPlatform().getViewPlatformBehavior();
        updateOrbitControls(orbit, p_viewpoint, p_sdoEye, p_sdoCenter);
    }
    public abstract void updateOrbitControls(OrbitBehavior p_orbit, DbViewpoint p_viewpoint, Point3dSdo p_sdoEye, Point3dSdo p_sdoCenter);
}
