/*
 * Extends the Java 3D canvas so that, after every frame, it reads the view platform transform back
 * into eye, up and center points held in local, global and SDO coordinates, and pushes them into
 * the navigation's orbit controls. When the static DO_POST_RENDER flag is set, it also paints an
 * overlay on top of the frame: a status bar, the mouse location, the feature under the mouse,
 * feature tags and the navigation widgets. This overlay is drawn into an offscreen ARGB image and
 * then flushed onto the canvas. Mouse pixels are turned into SDO points by casting a pick ray from
 * the current eye; if nothing is hit, the code falls back to a height-0 estimate. These picking
 * methods read m_currentViewpoints, so they depend on postRender having already filled it. The
 * class also ranks features by a distance ratio to choose the next one to stream in more detail.
 */
package oracle.spatial.sdovis3d;

import com.sun.j3d.utils.picking.PickResult;
import com.sun.j3d.utils.picking.PickTool;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Set;
import java.util.Vector;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.J3DGraphics2D;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point2d;

import oracle.spatial.sdovis3d.SdoIterator.Sdo3dTuple;
import oracle.spatial.sdovis3d.Vis3dNavigation.Point3dJ3dGlobal;
import oracle.spatial.sdovis3d.Vis3dNavigation.Point3dJ3dLocal;
import oracle.spatial.sdovis3d.Vis3dNavigation.Point3dSdo;
import oracle.spatial.sdovis3d.Vis3dNavigation.Vector3dJ3dLocal;
import oracle.spatial.sdovis3d.Vis3dNavigation.Vector3dSdo;
import oracle.spatial.sdovis3d.db.DbSrid;
import oracle.spatial.sdovis3d.db.Vis3DSchema;

public class Vis3DCanvas3D extends Canvas3D
{
    /**
     * The overlay is drawn into this image each frame and then copied onto the rendered scene in
     * one call; its transparent pixels let the 3D view show through.
     */
    private final BufferedImage m_drawImage;
    private final Graphics2D m_drawGraphics2d;
    /**
     * Canvas-bound 2D context used only to flush m_drawImage onto the frame during postRender.
     */
    private final J3DGraphics2D m_render2D;
    public final int m_panelWidth;
    public final int m_panelHeight; // do not include status bar
    private final Font m_msgsFont;
    /**
     * Tags are only ever appended here; each one is reprojected and redrawn on every overlay pass.
     */
    private final Vector<Vis3dTag> m_tags;
    public static final
    Color TEXT_COLOR = new Color(128, 0, 0),
          BACKGROUND_COLOR = new Color(255, 255, 128),
          SHADOW_COLOR = new Color(128, 128, 128, 128);
    public Vis3dNavigation.Viewpoints m_currentViewpoints = new Vis3dNavigation.Viewpoints(),
                                      m_targetViewpoints = new Vis3dNavigation.Viewpoints();
    public boolean m_animationActive = false;
    protected Point2d m_mousePixelLocation = new Point2d(0, 0);
    /**
     * Shown in the top bar with x and y rounded to three decimals; z is not displayed.
     */
    public Vis3dNavigation.Point3dSdo m_mouseSdoLocation = new Vis3dNavigation.Point3dSdo(0, 0, 0);
    /**
     * Set by convertPixelScreenLocationToVirtual to the picked shape's user data, or to null when
     * the ray hits nothing, in which case the overlay prints "None".
     */
    public Sdo3dTuple m_tupleCurrentlyUnderMouse = null;
    /**
     * The view platform looks along -Z with +Y up in its own frame, so transforming these two
     * points by the platform transform yields the world up tip and a look-at point one unit ahead.
     */
    private static final Point3dJ3dLocal originalUpVector = new Point3dJ3dLocal(0, 1, 0);
    private static final Point3dJ3dLocal originalLookAtPoint = new Point3dJ3dLocal(0, 0, -1);

    /**
     * Constructor of the custom Canvas3D
     * @param configuration Graphical configuration to be used for the Canvas3D instance
     * @param panelWidth Desired Canvas3D width, in pixels
     * @param panelHeight Desired Canvas3D height, in pixels
     */
    public Vis3DCanvas3D(GraphicsConfiguration configuration, int panelWidth, int panelHeight)
    {
        // Constructor of Canvas3D
        super(configuration);
        m_panelWidth = panelWidth;
        // The stored height excludes 23 pixels; for example, a 600-pixel panel gives 577, and both
        // the overlay image and the status text positions use this reduced height.
        m_panelHeight = panelHeight - 23;
        // Replaces the static navigation UI block each time a canvas is constructed, so the most
        // recently built canvas determines it.
        Vis3dNavUI.BLOCK = new Vis3dNavUIBlock(2, 24);
        // Initialize offscreen buffer used to draw additional graphics
        // on the scene
        m_drawImage = new BufferedImage(m_panelWidth, m_panelHeight, BufferedImage.TYPE_4BYTE_ABGR);
        // This context is kept for the canvas's lifetime; clearSurface resets its composite and
        // color at the start of each overlay pass.
        m_drawGraphics2d = m_drawImage.createGraphics();
        // Get a Graphics2D object from the J3D Canvas
        m_render2D = getGraphics2D();
        // Message log font
        m_msgsFont = new Font("Courier New", Font.PLAIN, 12);
        // list of tags used to annotate features in the scene
        m_tags = new Vector<Vis3dTag>();
    }

    /**
     * Adds a tag that will be displayed in the scene
     * @param tag Tag to be added
     */
    public void addTag(Vis3dTag tag)
    {
        m_tags.add(tag);
    }

    /**
     * Displays tags
     */
    private void displayTags()
    {
        // Tags are reprojected from their SDO label point to pixels on every frame, so they follow
        // the scene as the view moves.
        for (int tagIndex = 0; tagIndex < m_tags.size(); tagIndex++)
        {
            Vis3dTag tag = m_tags.get(tagIndex);
            // Compute the pixel location at which the tag must be displayed
            final Vis3dNavigation.Point3dSdo sdo = new Vis3dNavigation.Point3dSdo(tag.m_tuple.getLabelPoint());
            final Point point = Vis3DSchema.SCHEMA.m_viewpoint.m_srid.m_navigation.tfmSdoToJ2dPixelCS(sdo);
            // Determine the number of characters of the longest line
            final String[] lines = tag.toStrings();
            // The box size is based on the longest line at about 7 pixels per character; for
            // example, a longest line of 10 characters with 3 lines gives a width of 3+70=73 and a
            // height of 10+2*10+1=31.
            int maxLength = 0;
            for (int k = 0; k < lines.length; k++)
                if (lines[k].length() > maxLength)
                    maxLength = lines[k].length();
            final int
                boxWidth = 3 + maxLength * 7,
                boxHeight = TEXT_FIELD_FIRST_LINE_OFFSET_Y + (lines.length - 1) * TEXT_FIELD_LINE_SPACING + 1;
            // Draw the tag's shadow
            m_drawGraphics2d.setColor(SHADOW_COLOR);
            m_drawGraphics2d.setStroke(STROKE_1);
            // The shadow sits 10 pixels up and left of the box and is widened by 9 pixels so it
            // also covers the close-button column; its left edge is point.x+50-10-9 = point.x+31.
            m_drawGraphics2d.fillRect(
                point.x + TEXT_FIELD_OFFSET_X + TEXT_FIELD_SHADOW_OFFSET_X - (int) STROKE_9.getLineWidth(),
                point.y + TEXT_FIELD_OFFSET_Y + TEXT_FIELD_SHADOW_OFFSET_Y,
                boxWidth + (int) STROKE_9.getLineWidth(),
                boxHeight
            );
            // Draw the tag line
            m_drawGraphics2d.setStroke(STROKE_3);
            // Shadow copy of the leader line, running from the anchor pixel to about (point.x+29,
            // point.y+1), just inside the shadow's top-left corner.
            m_drawGraphics2d.drawLine(
                point.x, point.y,
                point.x + TEXT_FIELD_OFFSET_X + TEXT_FIELD_SHADOW_OFFSET_X - (int) Math.floor(STROKE_3.getLineWidth() / 2.0) - (int) STROKE_9.getLineWidth() - 1,
                point.y + TEXT_FIELD_OFFSET_Y + TEXT_FIELD_SHADOW_OFFSET_Y + 1
            );
            m_drawGraphics2d.setColor(TEXT_COLOR);
            m_drawGraphics2d.setStroke(STROKE_3);
            // Leader line in the text color, running from the anchor to (point.x+39, point.y+11),
            // which stops just left of the 9-pixel close-button column.
            m_drawGraphics2d.drawLine(
                point.x, point.y,
                point.x + TEXT_FIELD_OFFSET_X - (int) Math.floor(STROKE_3.getLineWidth() / 2.0) - (int) STROKE_9.getLineWidth() - 1,
                point.y + TEXT_FIELD_OFFSET_Y + 1
            );
            m_drawGraphics2d.setStroke(STROKE_9);
            // A 9-pixel-wide vertical stroke centred at x = point.x+45 paints a dark column from
            // point.x+41 to point.x+49, immediately left of the box, to hold the close button.
            m_drawGraphics2d.drawLine(
                point.x + TEXT_FIELD_OFFSET_X - (int) Math.floor(STROKE_9.getLineWidth() / 2.0) - 1,
                    point.y + TEXT_FIELD_OFFSET_Y + (int) Math.floor(STROKE_9.getLineWidth() / 2.0),
                point.x + TEXT_FIELD_OFFSET_X - (int) Math.floor(STROKE_9.getLineWidth() / 2.0) - 1,
                    point.y + TEXT_FIELD_OFFSET_Y - (int) Math.floor(STROKE_9.getLineWidth() / 2.0) + boxHeight
            );
            m_drawGraphics2d.setColor(BACKGROUND_COLOR);
            m_drawGraphics2d.setStroke(STROKE_7);
            // The start and end points of this line are identical.
            m_drawGraphics2d.drawLine(
                point.x + TEXT_FIELD_OFFSET_X - (int) Math.floor(STROKE_9.getLineWidth() / 2.0) - 1,
                    point.y + TEXT_FIELD_OFFSET_Y + (int) Math.floor(STROKE_9.getLineWidth() / 2.0),
                point.x + TEXT_FIELD_OFFSET_X - (int) Math.floor(STROKE_9.getLineWidth() / 2.0) - 1,
                    point.y + TEXT_FIELD_OFFSET_Y + (int) Math.floor(STROKE_9.getLineWidth() / 2.0)
            );
            // Draw a close button
            m_drawGraphics2d.setColor(TEXT_COLOR);
            m_drawGraphics2d.setStroke(STROKE_1);
            // Together with the next line, this draws an X across the 9-pixel column, from
            // (point.x+41, point.y+10) to (point.x+49, point.y+18) and mirrored.
            m_drawGraphics2d.drawLine(
                point.x + TEXT_FIELD_OFFSET_X - (int) STROKE_9.getLineWidth(),
                    point.y + TEXT_FIELD_OFFSET_Y,
                point.x + TEXT_FIELD_OFFSET_X - 1,
                    point.y + TEXT_FIELD_OFFSET_Y - 1 + (int) STROKE_9.getLineWidth()
            );
            m_drawGraphics2d.drawLine(
                point.x + TEXT_FIELD_OFFSET_X - 1,
                    point.y + TEXT_FIELD_OFFSET_Y,
                point.x + TEXT_FIELD_OFFSET_X - (int) STROKE_9.getLineWidth(),
                    point.y + TEXT_FIELD_OFFSET_Y - 1 + (int) STROKE_9.getLineWidth()
            );
            // Draw the tag's background
            m_drawGraphics2d.setColor(BACKGROUND_COLOR);
            m_drawGraphics2d.setStroke(STROKE_1);
            // The background is filled after the leader lines, so it covers any part of them that
            // falls inside the box.
            m_drawGraphics2d.fillRect(
                point.x + TEXT_FIELD_OFFSET_X,
                point.y + TEXT_FIELD_OFFSET_Y, boxWidth,
                boxHeight
            );
            // Draw the tag's border
            m_drawGraphics2d.setColor(TEXT_COLOR);
            m_drawGraphics2d.setStroke(STROKE_1);
            // drawRect outlines a rectangle one pixel wider and taller than the filled area, so
            // the border encloses the whole fill.
            m_drawGraphics2d.drawRect(
                point.x + TEXT_FIELD_OFFSET_X,
                point.y + TEXT_FIELD_OFFSET_Y,
                boxWidth,
                boxHeight
            );
            // Draw the tag's text
            m_drawGraphics2d.setColor(TEXT_COLOR);
            // Line i has its baseline at point.y+20+10*i; the first baseline lies 10 pixels below
            // the box top.
            for (int lineIndex = 0; lineIndex < lines.length; lineIndex++)
                m_drawGraphics2d.drawString(
                    lines[lineIndex],
                    point.x + TEXT_FIELD_OFFSET_X + TEXT_FIELD_FIRST_LINE_OFFSET_X,
                    point.y + TEXT_FIELD_OFFSET_Y + TEXT_FIELD_FIRST_LINE_OFFSET_Y + TEXT_FIELD_LINE_SPACING * lineIndex
                );
        }
    }

    // Strokes used to render the tags
    private static final BasicStroke
        STROKE_1 = new BasicStroke(1),
        STROKE_3 = new BasicStroke(3),
        STROKE_7 = new BasicStroke(7),
        STROKE_9 = new BasicStroke(9);
    // Dimensions of the text field used to display feature tags
    private static final int TEXT_FIELD_OFFSET_X = 50, TEXT_FIELD_OFFSET_Y = 10,
            TEXT_FIELD_SHADOW_OFFSET_X = -10, TEXT_FIELD_SHADOW_OFFSET_Y = -10,
            TEXT_FIELD_LINE_SPACING = 10,
            TEXT_FIELD_FIRST_LINE_OFFSET_X = 3, TEXT_FIELD_FIRST_LINE_OFFSET_Y = 10;

    /**
     * Clears the graphics surface before drawing
     */
    private void clearSurface()
    {
        // CLEAR resets every pixel, alpha included, to transparent; SRC_OVER is then restored,
        // because otherwise later drawing would also erase instead of painting.
        m_drawGraphics2d.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR, 0.0f));
        m_drawGraphics2d.fillRect(0, 0, m_panelWidth, m_panelHeight);
        m_drawGraphics2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
        m_drawGraphics2d.setColor(Color.BLACK);
    }

    /**
     * Derives the camera from a transform: the eye is its translation, the up vector is the
     * transformed (0,1,0) minus the eye, normalized, and the center is the transformed (0,0,-1).
     * For example, a pure translation of (0,0,10) gives eye (0,0,10), up (0,1,0) and center
     * (0,0,9).
     */
    protected void determineEC(final Transform3D vworldToVccs, final Point3dJ3dLocal _eye, final Vector3dJ3dLocal _up, final Point3dJ3dLocal _center)
    {
        // Eye = translation part of transform VWorld -> VCCS
        final Vector3dJ3dLocal eye = new Vector3dJ3dLocal();
        // Transform3D.get with a vector argument extracts only the translation component.
        vworldToVccs.get(eye);
        _eye.set(eye.getSdoX(), eye.getSdoY(), eye.getSdoZ());
        // Up = vector from eye to transformed originalUpVector
        final Point3dJ3dLocal up_point = new Point3dJ3dLocal();

        vworldToVccs.transform(originalUpVector, up_point);
        // Subtracting the eye, which was set just above, turns the transformed point into a
        // direction; this line must therefore come after the eye assignment.
        _up.x = up_point.x - _eye.x;
        _up.y = up_point.y - _eye.y;
        _up.z = up_point.z - _eye.z;
        _up.normalize();
        // Center = transformed originalLookAtPoint
        vworldToVccs.transform(originalLookAtPoint, _center);
    }

    private void postRender_Computation()
    {
        final Transform3D viewPlatformTransform = new Transform3D();
        // Reads the live view platform transform, so the result reflects whatever navigation moved
        // the camera to for this frame.
        WrapVis3D.WRAPPER.m_su.getViewingPlatform().getViewPlatformTransform().getTransform(viewPlatformTransform);
        determineEC(viewPlatformTransform, m_currentViewpoints.m_j3dLocal.m_eye, m_currentViewpoints.m_j3dLocal.m_up, m_currentViewpoints.m_j3dLocal.m_center);
        // The global copies are taken before the inverse scene transform is applied below, so they
        // keep virtual-world coordinates while the local fields are converted.
        m_currentViewpoints.m_j3dGlobal.m_eye = new Point3dJ3dGlobal(m_currentViewpoints.m_j3dLocal.m_eye.x, m_currentViewpoints.m_j3dLocal.m_eye.y, m_currentViewpoints.m_j3dLocal.m_eye.z);
        m_currentViewpoints.m_j3dGlobal.m_center = new Point3dJ3dGlobal(m_currentViewpoints.m_j3dLocal.m_center.x, m_currentViewpoints.m_j3dLocal.m_center.y, m_currentViewpoints.m_j3dLocal.m_center.z);
        final Transform3D sceneTransform = new Transform3D();
        WrapVis3D.WRAPPER.m_sceneTG.getTransform(sceneTransform);
        // Inverting the scene group's transform maps virtual-world points back into the scene's
        // local frame.
        sceneTransform.invert();
        sceneTransform.transform(m_currentViewpoints.m_j3dLocal.m_eye, m_currentViewpoints.m_j3dLocal.m_eye);
        sceneTransform.transform(m_currentViewpoints.m_j3dLocal.m_up, m_currentViewpoints.m_j3dLocal.m_up);
        sceneTransform.transform(m_currentViewpoints.m_j3dLocal.m_center, m_currentViewpoints.m_j3dLocal.m_center);

        // One buffer is reused for the three conversions, and tfmJ3dLocalCSToSdo overwrites it in
        // place starting at offset 0.
        double[] coords = new double[3];
        coords[0] = m_currentViewpoints.m_j3dLocal.m_eye.x;
        coords[1] = m_currentViewpoints.m_j3dLocal.m_eye.y;
        coords[2] = m_currentViewpoints.m_j3dLocal.m_eye.z;
        Vis3DSchema.SCHEMA.m_viewpoint.m_srid.m_navigation.tfmJ3dLocalCSToSdo(coords, 0);
        m_currentViewpoints.m_sdo.m_eye = new Point3dSdo(coords);

        coords[0] = m_currentViewpoints.m_j3dLocal.m_center.x;
        coords[1] = m_currentViewpoints.m_j3dLocal.m_center.y;
        coords[2] = m_currentViewpoints.m_j3dLocal.m_center.z;
        Vis3DSchema.SCHEMA.m_viewpoint.m_srid.m_navigation.tfmJ3dLocalCSToSdo(coords, 0);
        m_currentViewpoints.m_sdo.m_center = new Point3dSdo(coords);

        // A direction cannot be converted as if it were a point, so the tip eye+up is converted
        // and the converted eye is subtracted; the resulting SDO up vector is not renormalized.
        coords[0] = m_currentViewpoints.m_j3dLocal.m_eye.x + m_currentViewpoints.m_j3dLocal.m_up.x;
        coords[1] = m_currentViewpoints.m_j3dLocal.m_eye.y + m_currentViewpoints.m_j3dLocal.m_up.y;
        coords[2] = m_currentViewpoints.m_j3dLocal.m_eye.z + m_currentViewpoints.m_j3dLocal.m_up.z;
        Vis3DSchema.SCHEMA.m_viewpoint.m_srid.m_navigation.tfmJ3dLocalCSToSdo(coords, 0);
        coords[0] -= m_currentViewpoints.m_sdo.m_eye.x;
        coords[1] -= m_currentViewpoints.m_sdo.m_eye.y;
        coords[2] -= m_currentViewpoints.m_sdo.m_eye.z;
        m_currentViewpoints.m_sdo.m_up = new Vector3dSdo(coords);

        // Runs every frame, keeping the orbit controls centred on the viewpoint that was actually
        // rendered.
        Vis3DSchema.SCHEMA.m_viewpoint.m_srid.m_navigation.updateOrbitControls(Vis3DSchema.SCHEMA.m_viewpoint, m_currentViewpoints.m_sdo.m_eye, m_currentViewpoints.m_sdo.m_center);
    }

    private void postRender_Rendering()
    {
        // Clear the off-screen drawing buffer
        clearSurface();
        // Draw status bar background
        m_drawGraphics2d.setColor(BACKGROUND_COLOR);
        m_drawGraphics2d.setStroke(STROKE_1);
        // Status bar background, 60 pixels tall, covering the bottom of the overlay.
        m_drawGraphics2d.fillRect(
            2, m_panelHeight - 60 + 2,
            m_panelWidth,
            60
        );
        // Draw logo background
        m_drawGraphics2d.fillRect(
            2, 2,
            m_panelWidth,
            20 // logo field height
        );
        // Display status data                        
        int x = 5,
            baselineY = m_panelHeight - 5;
        // Logos
        if (Vis3DConfig.LOGOS != null)
            for (int logoIndex = 0; logoIndex < Vis3DConfig.LOGOS.length; logoIndex++)
            {
                // Logos are bottom-aligned on the shared baseline and laid out left to right with
                // 5-pixel gaps; the viewpoint text then starts after the last logo.
                m_drawGraphics2d.drawImage(Vis3DConfig.LOGOS[logoIndex], x, baselineY - Vis3DConfig.LOGOS[logoIndex].getHeight(), null);
                x += Vis3DConfig.LOGOS[logoIndex].getWidth() + 5;
            }
        // Current viewpoint data
        m_drawGraphics2d.setFont(m_msgsFont);
        m_drawGraphics2d.setColor(BACKGROUND_COLOR);
        m_drawGraphics2d.setColor(TEXT_COLOR);
        m_drawGraphics2d.setStroke(STROKE_1);
        // The eye, up and center lines use baselines 20 pixels apart, at panelHeight-46, -26 and
        // -6.
        m_drawGraphics2d.drawString("Eye:    " + m_currentViewpoints.m_sdo.m_eye.toString(),
            x + 1, m_panelHeight - 45 - 1);
        m_drawGraphics2d.drawString("Up:     " + m_currentViewpoints.m_sdo.m_up.toString(),
            x + 1, m_panelHeight - 25 - 1);
        m_drawGraphics2d.drawString("Center: " + m_currentViewpoints.m_sdo.m_center.toString(),
            x + 1, m_panelHeight - 5 - 1);
        // Current mouse location
        m_drawGraphics2d.drawString(
            "Mouse location: (" + Math.round(m_mouseSdoLocation.x * 1E3) / 1E3 + ", " + Math.round(m_mouseSdoLocation.y * 1E3) / 1E3 + ")",
            3 + 3, 18 - 4
        );
        // Info on feature under mouse
        if (m_tupleCurrentlyUnderMouse != null)
            m_drawGraphics2d.drawString(
                (
                    "Feature under mouse: Theme '" + m_tupleCurrentlyUnderMouse.getTheme() +
                        "', LOD " + m_tupleCurrentlyUnderMouse.getLodOnMapTileScale() +
                        ", ID " + m_tupleCurrentlyUnderMouse.getId().toString(10)
                ),
                360 + 40 + 1,
                18 - 4
            );
        else
            m_drawGraphics2d.drawString("Feature under mouse: None", 400 + 1, 18 - 4);
        // Tags
        displayTags();
        // Draw navigation components                             
        Vis3dNavUI.draw(m_drawGraphics2d);
        //! Draw the off-screen buffer
        m_render2D.drawAndFlushImage(m_drawImage, 0, 0, this);
    }

    private boolean initialRenderingPerformed = false;

    @Override
    public void preRender()
    {
        if (initialRenderingPerformed == false)
        {
            initialRenderingPerformed = true;
        }
        super.preRender();
    }

    /**
     * Java 3D calls this after rendering each frame; the viewpoint computation runs
     * unconditionally, so navigation state stays current even when the overlay is turned off.
     */
    @Override
    public void postRender()
    {
        // --------------------------------------------------------------------
        // (1): Determine current viewpoint in local and global CS
        // --------------------------------------------------------------------
        postRender_Computation();
        // The overlay is drawn only when the static flag is true, and it is false by default.
        if (DO_POST_RENDER)
            postRender_Rendering();
    }

    /**
     * Static, so a single switch applies to every instance of this canvas.
     */
    public static boolean DO_POST_RENDER = false;

    /**
     * Maps a pixel to its point on the image plate, carries that point into the virtual world with
     * the image-plate-to-vworld transform, and scales the result by the navigation factor to
     * produce the returned local point.
     */
    public Point3dJ3dLocal tfmMouseLocationToJ3dLocal(Point2d mouseLocation)
    {
        Point3dJ3dGlobal imagePlateLocation = new Point3dJ3dGlobal();
        Point3dJ3dGlobal vworldLocation = null;
        Point3dJ3dLocal curEyeLocation = new Point3dJ3dLocal();
        getPixelLocationInImagePlate(mouseLocation, imagePlateLocation);
        Transform3D t3d = new Transform3D();
        getImagePlateToVworld(t3d);
        vworldLocation = new Point3dJ3dGlobal(imagePlateLocation);
        t3d.transform(vworldLocation);
        Vis3dNavigation m_navigation = Vis3DSchema.SCHEMA.m_viewpoint.m_srid.m_navigation;
        // scale(s, p) sets this point to s*p, so the result is the virtual-world point multiplied
        // by the factor.
        curEyeLocation.scale(Vis3dNavigation.getFactor(), vworldLocation);
      	return curEyeLocation;
    }

    /**
     * The returned vector points from the current local eye (set in postRender) to the mouse
     * point, and it is used as the pick ray direction.
     */
    private Vector3dJ3dLocal getVectorFromEyeToMouse(final Point3dJ3dLocal mouseLocation)
    {
        Vector3dJ3dLocal vectorFromEyeToMouse = new Vector3dJ3dLocal();
        vectorFromEyeToMouse.sub(mouseLocation, m_currentViewpoints.m_j3dLocal.m_eye);
        return vectorFromEyeToMouse;
    }

    /**
     * Casts a ray through the scene branch graph from the global eye toward the mouse, and returns
     * the nearest hit or null when the ray hits nothing.
     */
    private PickResult pickClosestFeaturePointedAtByMouse(final Point3dJ3dLocal mouseLocation)
    {
        PickTool tool = new PickTool(WrapVis3D.WRAPPER.m_sceneBG);
        //! Set the tool picking mode
        tool.setMode(PickTool.GEOMETRY_INTERSECT_INFO);
        Vis3dNavigation.Vector3dJ3dLocal vectorFromEyeToMouse = getVectorFromEyeToMouse(mouseLocation);
        tool.setShapeRay(m_currentViewpoints.m_j3dGlobal.m_eye, vectorFromEyeToMouse);
        return tool.pickClosest();
    }

    /**
     * Eligibility is the feature's trigger distance divided by its mouse distance scaled by the
     * navigation factor, so 1.0 or more means the mouse is within range; for example, a trigger of
     * 500 gives 2.0 at distance 250 and 0.5 at distance 1000.
     */
    private double getEligibilityForStreamingMoreDetail(final Vis3dFeatureBG feature,
        final Point3dJ3dGlobal mouseLocation, final Point3dSdo sdoMouseLocation)
    {
        final Point3dJ3dGlobal j3DGlobalCenter = feature.getJ3DGlobalCenter();
        Sdo3dTuple tuple = feature.getTuple();
        // Eligibility is a function of distance between the feature and the mouse
        final double distance = mouseLocation.distance(j3DGlobalCenter) * Vis3dNavigation.getFactor();
        double eligibility = feature.getJ3DLocalDistanceTriggeringMoreDetail() / distance;
        // For a geographic 3D CRS, if the trigger is not reached yet, the feature gets an eligibility of 0
        if (Vis3DSchema.SCHEMA.m_viewpoint.m_srid.m_crsKind == DbSrid.CRS_KIND_GEOGRAPHIC3D)
            if (tuple.triggersDensification(sdoMouseLocation) == false)
                eligibility = 0;
        return eligibility;
    }

    /**
     * Returns the feature with the strictly highest ratio, keeping the first one found on ties, or
     * null if the set is empty or no ratio reaches 1.0.
     */
    private Vis3dFeatureBG pickMostEligibleFeatureForStreamingMoreDetail(
        final Set<Vis3dFeatureBG> features, final Point3dJ3dGlobal mouseLocation, final Point3dSdo sdoMouseLocation)
    {
        double maxEligibility = 0.0;
        Vis3dFeatureBG mostEligibleFeature = null;
        double eligibilityForStreamingMoreDetail = 0.0;
        int nbEligibleFeatures = 0;
        // Holds the set's lock for the whole scan, so code that modifies the set under the same
        // lock cannot change it mid-iteration.
        synchronized (features)
        {
            for (Vis3dFeatureBG feature : features)
            {
                eligibilityForStreamingMoreDetail = getEligibilityForStreamingMoreDetail(feature, mouseLocation, sdoMouseLocation);
                if (eligibilityForStreamingMoreDetail >= 1.0)
                    nbEligibleFeatures++;
                if (eligibilityForStreamingMoreDetail > maxEligibility)
                {
                    mostEligibleFeature = feature;
                    maxEligibility = eligibilityForStreamingMoreDetail;
                }
            }
        }
        // maxEligibility starts at 0, so a feature can be recorded with a ratio below 1.0; this
        // check discards that case.
        if (maxEligibility >= 1.0)
            return mostEligibleFeature;
        else
            return null;
    }

    /**
     * Public entry point for streaming more detail; it delegates to the eligibility ranking.
     */
    public Vis3dFeatureBG pickNextFeatureForStreamingMoreDetail(final Set<Vis3dFeatureBG> features, final Point3dJ3dGlobal mouseLocation, final Point3dSdo sdoMouseLocation)
    {
        return pickMostEligibleFeatureForStreamingMoreDetail(features, mouseLocation, sdoMouseLocation);
    }

    /**
     * Takes the first intersection of the pick result and converts its coordinates in place to
     * SDO.
     */
    private Point3dSdo getSdoIntersection(PickResult result)
    {
        double[] coords = new double[3];
        result.getIntersection(0).getPointCoordinates().get(coords);
        Vis3DSchema.SCHEMA.m_viewpoint.m_srid.m_navigation.tfmJ3dLocalCSToSdo(coords, 0);
        return new Point3dSdo(coords);
    }

    /**
     * Besides returning the SDO point under the pixel, this updates m_tupleCurrentlyUnderMouse; it
     * expects the picked shape's user data to be an Sdo3dTuple.
     */
    public Point3dSdo convertPixelScreenLocationToVirtual(Point2d mouseLocation)
    {        
        final Point3dJ3dLocal mouseLocation_j3dLocal = tfmMouseLocationToJ3dLocal(mouseLocation);        
        PickResult result = pickClosestFeaturePointedAtByMouse(mouseLocation_j3dLocal);
        if (result != null)
        {
            m_tupleCurrentlyUnderMouse = (Sdo3dTuple) result.getObject().getUserData();                
            return getSdoIntersection(result);
        }
        else
        {
            m_tupleCurrentlyUnderMouse = null;                
            // When the ray hits nothing, the navigation estimates the point where the eye-to-mouse
            // line reaches height 0.
            return Vis3DSchema.SCHEMA.m_viewpoint.m_srid.m_navigation.tfmMouseLocationToSdoAssumingHeight0(m_currentViewpoints.m_j3dLocal.m_eye, mouseLocation_j3dLocal);
        }
    }    
}
