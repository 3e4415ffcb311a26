/*
 * Builds a Swing panel that hosts a Java 3D canvas and fills it with a scene of axes, lights,
 * streamed themes and a camera animation behavior, starting from a database viewpoint. The
 * constructor runs in a fixed order: canvas, universe, scene graph (which also sets the shared
 * bounds), orbit navigation (which needs those bounds), view tuning, then attaching the compiled
 * graph and displaying the viewpoint. The static WRAPPER refers to the most recently built panel
 * and is what the nested animation behavior reads each frame. The animation keeps a queue of
 * camera moves in parallel vectors and plays the head entry until it completes. A helper prints
 * each distinct stack trace only once.
 */
package oracle.spatial.sdovis3d;

import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Behavior;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.media.j3d.WakeupOnElapsedFrames;
import javax.swing.JPanel;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3f;

import oracle.spatial.sdovis3d.db.DbTheme;
import oracle.spatial.sdovis3d.db.DbViewpoint;
import oracle.spatial.sdovis3d.db.Vis3DSchema;

public class WrapVis3D extends JPanel
{
  /**
   * Assigned in the constructor; Vis3dAnimation reaches the canvas through it, so a second panel
   * replaces the first for every animation.
   */
  public static WrapVis3D WRAPPER = null;



  /**
   * Near-white rather than full intensity, used for all three lights.
   */
  protected static final Color3f WHITE = new Color3f (0.9f, 0.9f, 0.9f);
  protected static final Color3f BLACK = new Color3f (0.0f, 0.0f, 0.0f);
  /**
   * Radius of the navigation and streaming bounds; the lights scale it by the navigation factor.
   */
  private static final int BOUNDSIZE = 10000;

  protected SimpleUniverse m_su;
  private BranchGroup m_sceneBGParent;
  private Transform3D m_sceneTGtfm;
  protected TransformGroup m_sceneTG;
  protected Vis3dSceneBG m_sceneBG;
  private BoundingSphere m_bounds;

  protected final Vis3DJFrame m_topLevel;
  protected Vis3dNavigation.Vis3dOrbitBehavior m_orbitBehavior;

  public final Vis3DCanvas3D m_canvas3d;

  private static final long MAX_FRAME_RATE = Long.MAX_VALUE;

  public WrapVis3D(final Vis3DJFrame top, final DbViewpoint dbViewpoint)
  {
    super();

    // Taken before any other setup and consumed once by addScene.
    final Iterator<DbTheme> dbThemes = dbViewpoint.m_scene.getDisplayedThemes();
    WRAPPER = this;
    m_topLevel = top;
    setLayout(new BorderLayout());
    setPreferredSize(new Dimension(1200, 900));
    final GraphicsConfiguration config = SimpleUniverse.getPreferredConfiguration();
    m_canvas3d = new Vis3DCanvas3D (config, 1200, 900);
    add("Center", m_canvas3d);
    m_canvas3d.setFocusable(true);
    // Focus must sit on the canvas for the key listener below to receive Q, Escape and M.
    m_canvas3d.requestFocus();
    m_canvas3d.addKeyListener(
      new KeyAdapter()
      {
        @Override
        public void keyPressed(KeyEvent e)
        {
          switch (e.getKeyCode())
          {
            case KeyEvent.VK_Q:
            case KeyEvent.VK_ESCAPE:
              m_topLevel.dispose();
              // Exits the JVM, so control never reaches the M case below.
              System.exit(0);
            case KeyEvent.VK_M:
              // Flips a flag shared by every canvas.
              Vis3DCanvas3D.DO_POST_RENDER = !Vis3DCanvas3D.DO_POST_RENDER;
          }
        }
      });
    m_su = new SimpleUniverse(m_canvas3d);
    // Must run before orbitControls, because it creates m_bounds, which orbitControls applies as
    // the scheduling bounds.
    createSceneGraph (dbThemes);
    orbitControls(m_canvas3d, dbViewpoint);
    final View j3dView = m_su.getViewer().getView();
    // With the scene scaled by 0.0001, a front clip distance 100 times smaller keeps nearby
    // geometry from being cut off.
    j3dView.setFrontClipDistance (j3dView.getFrontClipDistance () / 100.0);
    j3dView.setBackClipDistance (100000);
    // Behaviors are scheduled only when this small activation volume around the view platform
    // intersects their scheduling bounds.
    j3dView.getViewPlatform().setActivationRadius((float) 0.01);
    j3dView.setTransparencySortingPolicy (View.TRANSPARENCY_SORT_GEOMETRY);
    // The graph was compiled in createSceneGraph, so capabilities can no longer change; only the
    // ones set there stay writable while live.
    m_su.addBranchGraph(m_sceneBGParent);
    dbViewpoint.display();
  }



  private void createSceneGraph(final Iterator<DbTheme> dbThemes)
  {
    m_sceneBG = new Vis3dSceneBG();
    // These capabilities let themes add and remove children after the graph goes live; they must
    // be set before compile and attach.
    m_sceneBG.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
    m_sceneBG.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
    m_sceneBG.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
    m_bounds = new BoundingSphere(new Vis3dNavigation.Point3dJ3dGlobal(0.0, 0.0, 0.0), BOUNDSIZE);

    lightScene();
    addScene(dbThemes);
    // Scale the scene down by a factor of 10000
    m_sceneTGtfm = new Transform3D();
    // Scene coordinates are multiplied by 0.0001, so a point 10000 units from the origin ends up 1
    // unit away in view space.
    m_sceneTGtfm.setScale(0.0001);
    m_sceneTG = new TransformGroup(m_sceneTGtfm);
    m_sceneTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
    m_sceneTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    m_sceneTG.addChild(m_sceneBG);

    m_sceneBGParent = new BranchGroup();
    m_sceneBGParent.addChild(m_sceneTG);
    // The streaming client and the animation sit beside the scaled group, so the scale does not
    // apply to them.
    m_sceneBGParent.addChild(StreamingClient.STREAMING_CLIENT);
    // Field initializers run before the constructor body, so m_animation is already non-null here.
    m_sceneBGParent.addChild(m_animation);
    m_sceneBGParent.compile();
  }
  
  /**
   * Per-panel animation behavior, added to the scene graph root in createSceneGraph.
   */
  public final Vis3dAnimation m_animation = new Vis3dAnimation();

  /**
   * Queue of camera moves stored as eight parallel vectors, one entry per move; index 0 is the
   * move being played.
   */
  public static class Vis3dAnimation extends Behavior
  {

    /**
     * With zero elapsed frames the behavior wakes on every frame; processStimulus re-arms it at
     * its end.
     */
    private final WakeupOnElapsedFrames wakeupCondition = new WakeupOnElapsedFrames(0); // every frame
    private double m_heightStart;
    private double m_heightEnd;
    private double m_heightCurrent;
    private double m_logHeightStart;
    private double m_logHeightEnd;
    private double m_logHeightCurrent;
    private double m_progressTime;
    private double m_timeStart;
    private double m_progressHeight;
    
    private Vector<Vis3dNavigation.Point3dSdo> m_currentSdoEyeLocation = new Vector<Vis3dNavigation.Point3dSdo> ();
    private Vector<Vis3dNavigation.Point3dSdo> m_newSdoEyeLocation = new Vector<Vis3dNavigation.Point3dSdo> ();
    private Vector<Vis3dNavigation.Vector3dSdo> m_currentSdoCenterVector= new Vector<Vis3dNavigation.Vector3dSdo> ();
    private Vector<Vis3dNavigation.Vector3dSdo> m_currentSdoUpVectorNormalized= new Vector<Vis3dNavigation.Vector3dSdo> ();
    private Vector<Vis3dNavigation.Vector3dSdo> m_newSdoCenterVector= new Vector<Vis3dNavigation.Vector3dSdo> ();
    private Vector<Vis3dNavigation.Vector3dSdo> m_newSdoUpVectorNormalized= new Vector<Vis3dNavigation.Vector3dSdo> ();
    private Vector<Long> m_numMillis = new Vector<Long> ();
    private Vector<Boolean> m_accelerateFocussingOnTarget = new Vector<Boolean> ();
    
    protected Vis3dAnimation()
    {
      // A radius of 1e9 keeps the behavior scheduled wherever the view platform moves in the
      // scene.
      setSchedulingBounds (new BoundingSphere (new Vis3dNavigation.Point3dJ3dLocal (0.0, 0.0, 0.0), 1.0e9));
      setEnable(true); // can be turned off
    }

    @Override
    public void initialize()
    {
      wakeupOn(wakeupCondition);
    }

    @Override
    public synchronized void processStimulus(Enumeration criteria)
    {
      // Starts the head move only when none is running and the queue is not empty; heights come
      // from the z components of the eye points.
      if (!WRAPPER.m_canvas3d.m_animationActive && m_currentSdoEyeLocation.size() > 0)
      {
        WRAPPER.m_canvas3d.m_animationActive = true;
        m_heightStart = m_currentSdoEyeLocation.elementAt (0).z;
        m_heightEnd = m_newSdoEyeLocation.elementAt (0).z;
        m_heightCurrent = m_heightStart;
        // Heights are interpolated in log space, so they need to be positive for the logarithm to
        // be finite.
        m_logHeightStart = Math.log (m_heightStart);
        m_logHeightEnd = Math.log (m_heightEnd);
        m_logHeightCurrent = m_logHeightStart;

        m_progressTime = 0;
        m_timeStart = System.currentTimeMillis ();
        m_progressHeight = 0.0;
      }

      if (WRAPPER.m_canvas3d.m_animationActive)
      {
        m_progressTime = Math.min ((System.currentTimeMillis () - m_timeStart) / m_numMillis.firstElement ().longValue (), 1.0);
        // interpolate the height logarithmically
        m_logHeightCurrent = m_logHeightStart + (m_logHeightEnd - m_logHeightStart) * m_progressTime;
        m_heightCurrent = Math.exp (m_logHeightCurrent);
        // These clamps keep exp() rounding from pushing the height past either endpoint.
        if (m_heightCurrent > Math.max (m_heightStart, m_heightEnd))
          m_heightCurrent = Math.max (m_heightStart, m_heightEnd);
        if (m_heightCurrent < Math.min (m_heightStart, m_heightEnd))
          m_heightCurrent = Math.min (m_heightStart, m_heightEnd);
        // For a height change under 1000, time progress is used directly. Otherwise the height
        // fraction is used: from 100 to 10000 at time progress 0.5, the log height gives 1000 and
        // progress (1000-100)/9900 ≈ 0.091.
        m_progressHeight = Math.abs (m_heightEnd - m_heightStart) < 1000 ? m_progressTime : (m_heightCurrent - m_heightStart) / (m_heightEnd - m_heightStart);

        Vis3DSchema.SCHEMA.m_viewpoint.m_srid.m_navigation.interpolateSingleSdoLocation(m_currentSdoEyeLocation.elementAt (0),
                                    m_currentSdoCenterVector.elementAt (0),
                                    m_currentSdoUpVectorNormalized.elementAt (0),
                                    m_newSdoEyeLocation.elementAt (0),
                                    m_newSdoCenterVector.elementAt (0),
                                    m_newSdoUpVectorNormalized.elementAt (0),
                                    m_progressHeight,
                                    m_progressTime);

        // On completion the head entry is removed from all eight vectors together so the queues
        // stay aligned, and the next call starts the following move.
        if (m_progressTime >= 1.0)
        {
          WRAPPER.m_canvas3d.m_animationActive = false;
          WRAPPER.m_canvas3d.m_targetViewpoints.m_j3dGlobal.m_eye.set (0.0, 0.0, 0.0);
          WRAPPER.m_canvas3d.m_targetViewpoints.m_j3dGlobal.m_center.set (0.0, 0.0, 0.0);
          WRAPPER.m_canvas3d.m_targetViewpoints.m_j3dLocal.m_eye.set (0.0, 0.0, 0.0);
          WRAPPER.m_canvas3d.m_targetViewpoints.m_j3dLocal.m_center.set (0.0, 0.0, 0.0);

          m_currentSdoEyeLocation.removeElementAt (0);
          m_currentSdoCenterVector.removeElementAt (0);
          m_currentSdoUpVectorNormalized.removeElementAt (0);
          
          m_newSdoEyeLocation.removeElementAt (0);
          m_newSdoCenterVector.removeElementAt (0);
          m_newSdoUpVectorNormalized.removeElementAt (0);
          
          m_numMillis.removeElementAt (0);
          m_accelerateFocussingOnTarget.removeElementAt (0);
        }
      }


      // Without re-arming, the behavior would never wake again.
      wakeupOn(wakeupCondition);
    }
        
    /**
     * Appends one move to the queue. It is synchronized with processStimulus, so an append never
     * interleaves with the removal of the head.
     */
    public synchronized void interpolateSdoAnimation (final Vis3dNavigation.Point3dSdo currentEyeLocation,
                                                         final Vis3dNavigation.Vector3dSdo currentCenterVector,
                                                         final Vis3dNavigation.Vector3dSdo currentUpVectorNormalized,
                                                         final Vis3dNavigation.Point3dSdo newEyeLocation,
                                                         final Vis3dNavigation.Vector3dSdo newCenterVector,
                                                         final Vis3dNavigation.Vector3dSdo newUpVectorNormalized,
                                                         final long numMillis,
                                                         final boolean accelerateFocussingOnTarget)
    {
      m_currentSdoEyeLocation.add (currentEyeLocation);
      m_currentSdoCenterVector.add (currentCenterVector);
      m_currentSdoUpVectorNormalized.add (currentUpVectorNormalized);
      
      m_newSdoEyeLocation.add (newEyeLocation);
      m_newSdoCenterVector.add (newCenterVector);
      m_newSdoUpVectorNormalized.add (newUpVectorNormalized);
      
      m_numMillis.add (numMillis);
      m_accelerateFocussingOnTarget.add (accelerateFocussingOnTarget);
    }
   
  }

  private void lightScene()
  {
    AmbientLight light;
    Vector3f direc;
    DirectionalLight dlight;
    // the lights lie in the scaled scene group: their bounds are in J3D-local units
    final BoundingSphere bounds = new BoundingSphere(new Vis3dNavigation.Point3dJ3dLocal(0.0, 0.0, 0.0), BOUNDSIZE * Vis3dNavigation.getFactor());

    light = new AmbientLight(WHITE);
    light.setInfluencingBounds(bounds);
    m_sceneBG.addChild(light);

    direc = new Vector3f(-1f, 0f, 0f);
    dlight = new DirectionalLight(WHITE, direc);
    dlight.setInfluencingBounds(bounds);
    m_sceneBG.addChild(dlight);

    direc = new Vector3f(1f, 0f, 0f);
    dlight = new DirectionalLight(WHITE, direc);
    dlight.setInfluencingBounds(bounds);
    m_sceneBG.addChild(dlight);

    System.out.println("Light scene...");
  }

  private void orbitControls(final Canvas3D c, final DbViewpoint originViewpoint)
  {
    System.out.println ("Create orbit ctrl.");
    m_orbitBehavior = originViewpoint.m_srid.m_navigation.createOrbitControls (c, originViewpoint);
      // m_bounds must already exist, which is why the constructor calls this after
      // createSceneGraph.
      m_orbitBehavior.setSchedulingBounds (m_bounds);
      m_su.getViewingPlatform ().setViewPlatformBehavior (m_orbitBehavior);
  }

  private Node loadAxes()
  {
    // Draws three segments from the origin, 1000 units along x, y and z; each segment runs from a
    // red vertex at the origin to a blue one at its tip.
    LineArray la = new LineArray(18, GeometryArray.COORDINATES | GeometryArray.COLOR_3);
    double[] coords = {0.0, 0.0, 0.0,
      1000.0, 0.0, 0.0,
      0.0, 0.0, 0.0,
      0.0, 1000.0, 0.0,
      0.0, 0.0, 0.0,
      0.0, 0.0, 1000.0
    };
    la.setCoordinates(0, coords);
    byte[] colors = {127, 0, 0, 0, 0, 127, 127, 0, 0, 0, 0, 127, 127, 0, 0, 0, 0, 127};
    la.setColors(0, colors);
    return new Shape3D(la);
  }



  private void addScene(final Iterator<DbTheme> dbThemes)
  {
    final Node axesNode = loadAxes();
    if(axesNode != null) m_sceneBG.addChild(axesNode);
    // Uses the same 10000-radius bounds as the orbit behavior.
    StreamingClient.STREAMING_CLIENT.setSchedulingBounds(m_bounds);
    while(dbThemes.hasNext())
    {
      final DbTheme dbTheme = dbThemes.next();
      final ClientTheme newTheme;
      try {
        // The theme URL is the servlet root plus "?theme=" and the UTF-8 URL-encoded name, so "my
        // theme" becomes "my+theme"; a null root gives a null URL.
        newTheme = new ClientTheme(dbTheme, (m_topLevel.m_rootServletUrl == null) ? null : new java.net.URL(m_topLevel.m_rootServletUrl + "?theme=" + java.net.URLEncoder.encode(dbTheme.getName(), "UTF-8")));
      } catch (java.io.IOException e) {
        // A malformed URL or an encoding failure aborts panel construction.
        throw new RuntimeException(e);
      }
      StreamingClient.STREAMING_CLIENT.addTheme(newTheme);
    }
  }

public static class Vis3dExceptionHandler
{
  /**
   * Keys are the full stack trace text. The same exception type and message thrown from a
   * different call site prints again.
   */
  private static final HashSet<String> m_exceptions = new HashSet<> ();
  public static void raiseOnce(final Exception ex)
  {
    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ex.printStackTrace(new PrintStream(baos));
    // Decodes the captured trace with the platform default charset.
    final String message = new String(baos.toByteArray());
    if(!m_exceptions.contains(message))
    {
      m_exceptions.add(message);
      System.out.println(Vis3dExceptionHandler.class + ":");
      ex.printStackTrace(System.out);
    }
  }
}
}
