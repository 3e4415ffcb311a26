/*
 * Builds the viewer's main window. It holds the 3D wrapper component, or a notice label when the
 * Java 3D classes cannot be loaded, and carries Navigation, Edit and Features menus. The menu
 * builders read the current viewpoint and scene from the shared schema singleton and enable only
 * items that belong to the current scene. Nested listener classes handle menu picks: viewpoint and
 * animation items call animate, while the creation items print SQL insert statements built from
 * the shared wrapper's current camera state. The three animation-recording listeners share one
 * static list of via points and toggle each other's items, so Start, Add and Finalize run in that
 * order.
 */
package oracle.spatial.sdovis3d;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingConstants;

import oracle.spatial.sdovis3d.db.DbAnimation;
import oracle.spatial.sdovis3d.db.DbScene;
import oracle.spatial.sdovis3d.db.DbTheme;
import oracle.spatial.sdovis3d.db.DbViewpoint;
import oracle.spatial.sdovis3d.db.Vis3DSchema;

/**
 * This class creates a JFrame (swing) and builds the menus needed
 * for the VIS3D instance.
 */
public class Vis3DJFrame extends JFrame
        {
    
    /**
     * Set once in the constructor. It is null when the Java 3D classes cannot be found, so any use
     * must allow for that case.
     */
    protected final WrapVis3D m_wrapVis3d;
    /**
     * Holds the URL passed to the two-argument constructor; it is null when the frame comes from
     * the one-argument constructor.
     */
    protected final URL m_rootServletUrl;

    /**
     * Delegates to the full constructor with a null root servlet URL, so the window is built and
     * shown in the same way.
     */
    public Vis3DJFrame(DbViewpoint viewpoint)
            {
        this(viewpoint,null);
            }
    
    /**
     * Builds the Scenes submenu with one radio item per scene. It also fills m_featureMenu with
     * every scene's feature submenu and puts a Scene Info entry at the top of the current scene's
     * submenu. It is reached only through addLevel1MenuNavigation, which addMenuBar calls before
     * addLevel1MenuFeatures puts m_featureMenu on the bar.
     */
    private JMenu addLevel2MenuScenes() {

      JMenu            subMenu = new JMenu("Scenes");
      subMenu.setMnemonic(KeyEvent.VK_S);
      subMenu.setIcon( new ImageIcon("SceneSubMenuIcon.gif") );      
      
      JMenuItem mySceneInfo = new JMenuItem("Scene Info");
      JMenu currentSceneSubMenu = Vis3DSchema.SCHEMA.m_viewpoint.m_scene.m_sceneSubMenuUnderFeatureMenu;
      // Inserting at index 0 and the separator at index 1 keeps Scene Info ahead of any entries
      // already in the current scene's submenu; later appends land below the separator.
      currentSceneSubMenu.insert(mySceneInfo, 0);
      currentSceneSubMenu.insertSeparator(1);
      System.out.println("Create separator");
      // The count and the name iterator come from separate calls. The loop trusts the count,
      // throws RuntimeException if the iterator runs out first, and ignores any names beyond the
      // count.
      final int numberOfScenes = Vis3DSchema.getSchema().getSceneManager().getNumScenes();
      final Iterator<String> sceneNames = Vis3DSchema.getSchema().getSceneManager().getSceneNames();

      JRadioButtonMenuItem[] scenes = new JRadioButtonMenuItem[numberOfScenes];

      // The ButtonGroup allows at most one selected radio item; only the item whose name matches
      // the current scene starts selected.
      final ButtonGroup group = new ButtonGroup();
      for (int i=0;i<numberOfScenes;i++) {

              if (!sceneNames.hasNext())
                  throw new RuntimeException();
          
             String nextSceneName = sceneNames.next();
             scenes[i] = new JRadioButtonMenuItem(nextSceneName,new ImageIcon("SceneIcon.gif"));

             // compareTo returning 0 means an exact, case-sensitive string match with the current
             // scene's name.
             if (Vis3DSchema.SCHEMA.m_viewpoint.m_scene.m_sceneName.compareTo(nextSceneName)==0) {
                 
                 scenes[i].setSelected(true);
                 
              }
             // Every scene item, including the selected one, is disabled, so the group only shows
             // which scene is current.
             scenes[i].setEnabled(false);
             group.add(scenes[i]);
             // The listener receives the DbScene looked up by this name, not the name string
             // itself.
             scenes[i].addActionListener( new MenuListenerForSceneSelection(Vis3DSchema.getSchema().getSceneManager().lookupScene(nextSceneName)));
             subMenu.add(scenes[i]);
             
             DbScene curScene = Vis3DSchema.getSchema().getSceneManager().lookupScene(nextSceneName);
             
             // Each scene adds its own feature submenu to Features, so all scenes appear there.
             // The branch below enables only the current scene's submenu.
             m_featureMenu.add(curScene.m_sceneSubMenuUnderFeatureMenu);
             System.out.println("Add scene " + nextSceneName);
             
             // Enable currently selected scene m_sceneSubMenuUnderFeatureMenu
             if (Vis3DSchema.SCHEMA.m_viewpoint.m_scene.m_sceneName.compareTo(nextSceneName)==0) {
                 curScene.m_sceneSubMenuUnderFeatureMenu.setEnabled(true);
             } else {
                 curScene.m_sceneSubMenuUnderFeatureMenu.setEnabled(false);
             }
      }

      return (subMenu);
      }   
    
    /**
     * Builds one item per entry of DbViewpoint.VIEWPOINTS, labelled as "viewpoint name (scene
     * name)" and ordered by the map's values() iteration. Items whose scene is not the current
     * scene object are disabled.
     */
    private JMenu addLevel2MenuViewframes() {
      JMenu            subMenu = new JMenu("Viewframes");
      subMenu.setMnemonic(KeyEvent.VK_V);
      subMenu.setIcon( new ImageIcon("ViewframeSubMenuIcon.gif") );
      
      
       int currentIndex = 0;
        // The array is sized from the map before the loop, and currentIndex walks it in step with
        // values(), so the map must not change while the loop runs.
        JMenuItem []    viewFrames = new JMenuItem[DbViewpoint.VIEWPOINTS.size()];
       for (DbViewpoint vp : DbViewpoint.VIEWPOINTS.values())
       {
           viewFrames[currentIndex] = new JMenuItem(vp.m_viewpointName + " (" + vp.m_scene.m_sceneName + ")",new ImageIcon("ViewframeIcon.gif"));
           viewFrames[currentIndex].addActionListener(new MenuListenerForViewpointSelection(vp));
           // This is a reference comparison of scene objects, not of scene names, so two distinct
           // objects with the same name still count as different scenes.
           if (Vis3DSchema.SCHEMA.m_viewpoint.m_scene != vp.m_scene) 
               viewFrames[currentIndex].setEnabled(false);
           subMenu.add(viewFrames[currentIndex]);
           currentIndex++;
       }
       

      return (subMenu);
      }  
    
     
    /**
     * Follows the same pattern as the Viewframes submenu over DbAnimation.ANIMATIONS. Animations
     * of other scenes are listed but disabled.
     */
    private JMenu addLevel2MenuAnimations() {
      JMenu            subMenu = new JMenu("Animations");
      subMenu.setMnemonic(KeyEvent.VK_A);
      subMenu.setIcon( new ImageIcon("AnimationSubMenuIcon.gif") );
      

       int currentIndex = 0;
        // The array length equals the map size; the loop fills exactly that many slots because it
        // visits each value once.
        JMenuItem []    animations = new JMenuItem[DbAnimation.ANIMATIONS.size()];
       for (DbAnimation an : DbAnimation.ANIMATIONS.values())
       {
           animations[currentIndex] = new JMenuItem(an.m_animationName + " (" + an.m_scene.m_sceneName + ")",new ImageIcon("AnimationIcon.gif"));
           animations[currentIndex].addActionListener(new MenuListenerForAnimationSelection(an));
           if (Vis3DSchema.SCHEMA.m_viewpoint.m_scene != an.m_scene) 
               animations[currentIndex].setEnabled(false);
           subMenu.add(animations[currentIndex]);
           currentIndex++;
       } 

      return (subMenu);
      } 
    
    /**
     * Groups the Scenes, Viewframes and Animations submenus under Navigation and appends it to the
     * bar. Because it runs first, Navigation is the leftmost menu.
     */
    private JMenu addLevel1MenuNavigation(JMenuBar menuBar) {

      JMenu    mainMenu = new JMenu("Navigation");
      mainMenu.setMnemonic(KeyEvent.VK_N);
      mainMenu.getAccessibleContext().setAccessibleDescription(
              "Navigate via viewframes or animations");
      mainMenu.setIcon( new ImageIcon("NavigationMenuIcon.gif") );

      // This call fills m_featureMenu as a side effect, so it must run before the Features menu is
      // placed on the bar.
      mainMenu.add(addLevel2MenuScenes());
      mainMenu.add(addLevel2MenuViewframes());
      mainMenu.add(addLevel2MenuAnimations());


      menuBar.add(mainMenu);
      return mainMenu;
      }                               
    
    /**
     * Builds the Edit menu with Create Viewframe and a Create Animation submenu. Each of the three
     * animation items gets a listener holding all three items, so each click can switch the others
     * on or off. For example, Start disables itself and enables Add; Add enables Finalize;
     * Finalize re-enables Start and disables Add and Finalize.
     */
    private JMenu addLevel1MenuEdit(JMenuBar menuBar) {
    
      JMenu    mainMenu = new JMenu("Edit");
      JMenu    makeAnimation = new JMenu("Create Animation");

      JMenuItem    createViewFrame = new JMenuItem("Create Viewframe", new ImageIcon("CreateViewframeIcon.gif") );
      JMenuItem    startAnimation = new JMenuItem("Start Animation", new ImageIcon("StartAnimationIcon.gif") );
      JMenuItem    addToAnimation    = new JMenuItem("Add to Animation", new ImageIcon("AddToAnimationIcon.gif") );
      JMenuItem    finalizeAnimation    = new JMenuItem("Finalize Animation", new ImageIcon("FinalizeAnimationIcon.gif") );
      
      mainMenu.setMnemonic(KeyEvent.VK_E);
      mainMenu.getAccessibleContext().setAccessibleDescription(
              "Create viewframes or animations");
      mainMenu.setIcon( new ImageIcon("EditMenuIcon.gif") );

      menuBar.add(mainMenu);

      
       createViewFrame.addActionListener(new MenuListenerForViewpointCreation());
       createViewFrame.setMnemonic(KeyEvent.VK_V);
       makeAnimation.setMnemonic(KeyEvent.VK_A);
       makeAnimation.setIcon( new ImageIcon("CreateAnimationSubMenuIcon.gif") );

       mainMenu.add(createViewFrame);
       mainMenu.add(makeAnimation);

      
       // The same three item objects are given to all three listeners. That shared reference is
       // what lets the enabled states change together.
       startAnimation.addActionListener(new MenuListenerForAnimationStart(startAnimation, addToAnimation, finalizeAnimation));
       addToAnimation.addActionListener(new MenuListenerForAnimationAddOn(startAnimation, addToAnimation, finalizeAnimation));
       finalizeAnimation.addActionListener(new MenuListenerForAnimationEnd(startAnimation, addToAnimation, finalizeAnimation));
       
       makeAnimation.add(startAnimation);
       // Add and Finalize start disabled, so a recording can only begin with Start.
       addToAnimation.setEnabled(false);
       makeAnimation.add(addToAnimation);
       finalizeAnimation.setEnabled(false);
       makeAnimation.add(finalizeAnimation);
      
      return (mainMenu);
      }
    
    
    
    /**
     * Appends a theme submenu to the feature submenu of whichever scene is current at call time.
     * The submenu is returned so the caller can add feature entries under it.
     */
    public DbThemeInfoMenu createDbThemeInfoMenu(DbTheme theme)
    {
        DbThemeInfoMenu   themeMenu = new DbThemeInfoMenu(theme.getName(),theme);
        System.out.println("Add " + theme.getName() + " to m_currentSceneSubMenuUnderFeatureMenu");
        Vis3DSchema.SCHEMA.m_viewpoint.m_scene.m_sceneSubMenuUnderFeatureMenu.add(themeMenu);
        return themeMenu;
    }
    
    /**
     * Builds a feature submenu labelled from the tuple's id and appends it to the theme's
     * m_assignedMenu rather than to a scene submenu.
     */
    public FeatureInfoMenu createFeatureInfoMenu(Vis3dFeatureBG _featureBG,ClientTheme theme)
    {
        FeatureInfoMenu   featureMenu = new FeatureInfoMenu(_featureBG.getTuple().getId().toString(16),_featureBG);
        theme.m_assignedMenu.add(featureMenu);
        return featureMenu;
    }
    
    /**
     * Field initializers run before the constructor body, so both menus exist by the time
     * addMenuBar uses them, even though these fields are declared below the methods.
     */
    private final JMenuBar  m_menuBar = new JMenuBar();
    /**
     * Shared between addLevel2MenuScenes, which fills it with scene submenus, and
     * addLevel1MenuFeatures, which sets it up and adds it to the bar.
     */
    private final JMenu     m_featureMenu = new JMenu("Features");
    
    private JMenu addLevel1MenuFeatures(JMenuBar menuBar) {
    
      m_featureMenu.setMnemonic(KeyEvent.VK_F);
      m_featureMenu.getAccessibleContext().setAccessibleDescription(
              "Access features");
      m_featureMenu.setIcon( new ImageIcon("EditMenuIcon.gif") );

      menuBar.add(m_featureMenu);
      return (m_featureMenu);
      }
    
    /**
     * The call order fixes the bar order as Navigation, Edit, Features. It also ensures the scene
     * submenus are already inside m_featureMenu when Features is attached.
     */
    private void addMenuBar()
    {       
 
      addLevel1MenuNavigation(m_menuBar);
      addLevel1MenuEdit(m_menuBar);
      addLevel1MenuFeatures(m_menuBar);

      setJMenuBar(m_menuBar);
    }
    /**
     * Constructs a <code>Vis3DJFrame</code>.<br>
     * If there is a problem during construction, a JLabel
     * with explanation replaces the Java 3D canvas, which cannot
     * be created. 
     */
    public Vis3DJFrame(DbViewpoint viewpoint,URL _rootServletUrl)
            {
        
        // Builds the content first, then sizes, centers and locks the frame, and adds the menu bar
        // before showing the window.
        super ("Oracle SDO Vis3D");

        // Turns on heavyweight popups for every popup created afterwards. Lightweight popups would
        // be painted underneath a heavyweight component such as a 3D canvas.
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);


        m_rootServletUrl = _rootServletUrl;
        
        Container container = getContentPane();
        container.setLayout (new BorderLayout());

        // The wrapper is only created when the Java 3D class lookup succeeds; otherwise the field
        // is set to null and a notice label takes the center area.
        if (hasJ3D())
            {

            m_wrapVis3d = new WrapVis3D(this, viewpoint);
            container.add(m_wrapVis3d, BorderLayout.CENTER);
            }
        else
            {
            m_wrapVis3d = null;
            
            reportProblem (container);
            }
        
                
        // The handler only logs and requests a garbage collection; the frame's default close
        // operation still decides what happens to the window.
        addWindowListener (new WindowAdapter () {
          public void windowClosing (WindowEvent e) {
            System.out.println("Garbage collector in action!!!!!!");
            System.gc();
          }
        });
                
        // pack() must run before getSize() so the size reflects preferred sizes. The offset halves
        // the spare space: for a 1920x1080 screen and an 800x600 window, x = 560 and y = 240.
        pack();
        setResizable (false);
        Dimension scrDim = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension winDim = getSize();
        int x = (scrDim.width - winDim.width) / 2;
        int y = (scrDim.height - winDim.height) / 2;
        setLocation (x, y);

        // The menu builders dereference the schema's current viewpoint and its scene, so these
        // must be set before this point.
        addMenuBar();        
        
        // The frame is shown only after content, position and menus are in place.
        setVisible (true);
        }

    /**
     * Tests whether Java 3D is installed.
     * @return true if the Java 3D classes can be loaded
     */
    private boolean hasJ3D ()
        {
        // Looks up a core Java 3D class by name. ClassNotFoundException prints a note to stderr
        // and returns false; other linkage errors from Class.forName are not caught.
        try
            {
            Class.forName("com.sun.j3d.utils.universe.SimpleUniverse");
            return (true);
            }
        catch (ClassNotFoundException e)
            {
            System.err.println("Java 3D not installed");                
            return (false);
            }
        }

    /**
     * This method replaces the Java 3D canvas in the content pane
     * with a label telling that Java 3D is not installed.
     * @param container the content pane of the JFrame
     */
    private void reportProblem (Container container)
        {
        // Fills the center region with a vertical box holding one centered HTML label, in place of
        // the 3D component.
        JPanel panel = new JPanel();
        
        panel.setLayout (new BoxLayout(panel, BoxLayout.Y_AXIS));
        
        container.add(panel, BorderLayout.CENTER);

        panel.add (new JLabel
                   ("<html>" +
                    "<font size=+2>" +
                    "Java 3D " +
                    "<font color=red>not</font> " +
                    "installed" +
                    "</font>" +
                    "</html>",
                    SwingConstants.CENTER));                 
        }
    
    /**
     * Base listener whose handlers only log to stdout. Subclasses override actionPerformed, and
     * itemStateChanged always keeps this logging behaviour.
     */
    public static class MenuListener  implements  ActionListener,ItemListener {


        public void actionPerformed( ActionEvent e)
        {
            System.out.println ("actionPerformed");
        }
        
        public void itemStateChanged( ItemEvent e)
        {
            System.out.println ("itemStateChanged");
        }        
    }

    /**
     * Keeps the scene chosen at menu-build time; clicking only logs it.
     */
    public static class MenuListenerForSceneSelection  extends MenuListener {

        private final DbScene   m_scene;
        public MenuListenerForSceneSelection(DbScene  scene)
        {
            m_scene = scene;
        }

        public void actionPerformed( ActionEvent e)
        {
        
            System.out.println ("Switch to scene " + m_scene);
        }
    }
    
    /**
     * On click, prints an INSERT statement for a viewframe row to stdout, with placeholders for
     * name and description. It fills in the current scene name, its SRID and the eye, center and
     * up coordinates of the shared wrapper's current viewpoint at click time. It relies on
     * WrapVis3D.WRAPPER and the schema's current viewpoint being set.
     */
    public static class MenuListenerForViewpointCreation  extends MenuListener {

        public MenuListenerForViewpointCreation()
        {
            
        }

        public void actionPerformed( ActionEvent e)
        {
            // The scene name appears twice, as the scene_name column value and inside the XML
            // sceneName element, so both always match.
            System.out.println ("Create Viewpoint:\n" + 
                    "\ninsert into user_sdo_viewframes (\n" +
                    "  name,\n" +
                    "  description,\n" +
                    "  scene_name,\n" +
                    "  definition)\n" +
                    "values (\n" +
                    "  '...name...',\n" +
                    "  '...description...',\n" +
                    "  '"+Vis3DSchema.SCHEMA.m_viewpoint.m_scene.m_sceneName +"',\n" +
                    "'<viewFrame3d xmlns=\"http://xmlns.oracle.com/spatial/vis3d/2011/sdovis3d.xsd\">\n"+
                    "  <sceneName>" + Vis3DSchema.SCHEMA.m_viewpoint.m_scene.m_sceneName + "</sceneName>\n"+
                    "  <viewPoint3d srid=\"" +Vis3DSchema.SCHEMA.m_viewpoint.m_scene.getSRID().m_srid +"\">\n" +
                    "    <eye\n" +
                    "      x=\"" + WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo.m_eye.getSdoX()+ "\"\n" +
                    "      y=\"" + WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo.m_eye.getSdoY()+ "\"\n" +
                    "      z=\"" + WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo.m_eye.getSdoZ()+ "\"/>\n" +
                    "    <center\n" +
                    "      x=\"" + WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo.m_center.getSdoX()+ "\"\n" +
                    "      y=\"" + WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo.m_center.getSdoY()+ "\"\n" +
                    "      z=\"" + WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo.m_center.getSdoZ()+ "\"/>\n" +
                    "    <up\n" +
                    "      x=\"" + WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo.m_up.getSdoX()+ "\"\n" +
                    "      y=\"" + WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo.m_up.getSdoY()+ "\"\n" +
                    "      z=\"" + WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo.m_up.getSdoZ()+ "\"/>\n" +
                    "  </viewPoint3d>\n" +
                 "  <defaultStyle/>\n" +
                 "</viewFrame3d>');\n\n"
                    );
        }
    }     
    
    /**
     * Begins a recording. It holds the three Edit items so it can switch them, and owns the
     * via-point list that the Add and Finalize listeners read.
     */
    public static class MenuListenerForAnimationStart  extends MenuListener {

        private final JMenuItem m_startAnimationMenuItem;
        private final JMenuItem m_addToAnimationMenuItem;
        private final JMenuItem m_endAnimationMenuItem;
        /**
         * Static, so there is one list shared by all instances and read directly by
         * MenuListenerForAnimationAddOn and MenuListenerForAnimationEnd.
         */
        protected static Vector<Vis3dNavigation.ViewpointSdo> VIA_POINTS = new Vector<Vis3dNavigation.ViewpointSdo>();
        
        public MenuListenerForAnimationStart(JMenuItem startItem,JMenuItem addItem,JMenuItem endItem)
        {
            m_startAnimationMenuItem=startItem;
            m_addToAnimationMenuItem=addItem;
            m_endAnimationMenuItem=endItem;
        }

        public void actionPerformed( ActionEvent e)
        {
        
            System.out.println ("Start animation.");
            m_startAnimationMenuItem.setEnabled(false);
            m_addToAnimationMenuItem.setEnabled(true);
            // Clearing here drops the previous recording's points, since Finalize leaves the list
            // untouched.
            VIA_POINTS.clear();
        }
    }    
    
    /**
     * Adds the camera's current viewpoint as the next via point. It enables Finalize once at least
     * one point exists.
     */
    public static class MenuListenerForAnimationAddOn  extends MenuListener {

        private final JMenuItem m_startAnimationMenuItem;
        private final JMenuItem m_addToAnimationMenuItem;
        private final JMenuItem m_endAnimationMenuItem;
        
        public MenuListenerForAnimationAddOn(JMenuItem startItem,JMenuItem addItem,JMenuItem endItem)
        {
            m_startAnimationMenuItem=startItem;
            m_addToAnimationMenuItem=addItem;
            m_endAnimationMenuItem=endItem;
        }

        public void actionPerformed( ActionEvent e)
        {
        
            System.out.println ("Add to animation.");
            m_endAnimationMenuItem.setEnabled(true);
            // Points are appended in click order, which becomes their order in the printed
            // animation.
            MenuListenerForAnimationStart.VIA_POINTS.add(WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo.cloneViewpoint());
        }
    }   
    
    /**
     * Prints the recorded animation as an INSERT statement and then returns the items to their
     * initial state.
     */
    public static class MenuListenerForAnimationEnd  extends MenuListener {

        private final JMenuItem m_startAnimationMenuItem;
        private final JMenuItem m_addToAnimationMenuItem;
        private final JMenuItem m_endAnimationMenuItem;
        
        public MenuListenerForAnimationEnd(JMenuItem startItem,JMenuItem addItem,JMenuItem endItem)
        {
            m_startAnimationMenuItem=startItem;
            m_addToAnimationMenuItem=addItem;
            m_endAnimationMenuItem=endItem;
        }

        public void actionPerformed( ActionEvent e)
        {
        
            // For example, after three Add clicks this prints "End animation (3 via points)." and
            // the loop below emits three viewPoint3d elements.
            System.out.printf ("End animation (%d via points).\n",MenuListenerForAnimationStart.VIA_POINTS.size());
            
            System.out.printf("\ninsert into user_sdo_animations (\n" +
                    "  name,\n" +
                    "  description,\n" +
                    "  definition)\n" +
                    "values (\n" +
                    "  '...name...',\n" +
                    "  '...description...',\n" +
                    "'<animation3d>\n" +
                    "  <sceneName>%s</sceneName>\n", Vis3DSchema.SCHEMA.m_viewpoint.m_scene.m_sceneName);
                    

            // Every via point gets the same fadeIn 1000, pause 0 and fadeOut 1000 attributes,
            // followed by its eye, center and up coordinates.
            for (int i=0;i<MenuListenerForAnimationStart.VIA_POINTS.size();i++ ) {

                System.out.printf("  <viewPoint3d\n" +
                    "    fadeIn=\"1000\"\n" +
                    "    pause=\"0\"\n" +
                    "    fadeOut=\"1000\">\n" +
                    "    <eye\n" +
                    "      x=\"" + MenuListenerForAnimationStart.VIA_POINTS.get(i).m_eye.getSdoX()+ "\"\n" +
                    "      y=\"" + MenuListenerForAnimationStart.VIA_POINTS.get(i).m_eye.getSdoY()+ "\"\n" +
                    "      z=\"" + MenuListenerForAnimationStart.VIA_POINTS.get(i).m_eye.getSdoZ()+ "\"/>\n" +
                    "    <center\n" +
                    "      x=\"" + MenuListenerForAnimationStart.VIA_POINTS.get(i).m_center.getSdoX()+ "\"\n" +
                    "      y=\"" + MenuListenerForAnimationStart.VIA_POINTS.get(i).m_center.getSdoY()+ "\"\n" +
                    "      z=\"" + MenuListenerForAnimationStart.VIA_POINTS.get(i).m_center.getSdoZ()+ "\"/>\n" +
                    "    <up\n" +
                    "      x=\"" + MenuListenerForAnimationStart.VIA_POINTS.get(i).m_up.getSdoX()+ "\"\n" +
                    "      y=\"" + MenuListenerForAnimationStart.VIA_POINTS.get(i).m_up.getSdoY()+ "\"\n" +
                    "      z=\"" + MenuListenerForAnimationStart.VIA_POINTS.get(i).m_up.getSdoZ()+ "\"/>\n" +
                    "  </viewPoint3d>\n" );
                
                }
                
                System.out.printf("</animation3d>');\n");
                
            // This restores the build-time state: only Start is enabled, so a new recording must
            // begin with Start.
            m_startAnimationMenuItem.setEnabled(true);
            m_addToAnimationMenuItem.setEnabled(false);
            m_endAnimationMenuItem.setEnabled(false);
        }
    }        
    
    /**
     * Replays the viewpoint fixed at menu-build time by calling its animate method.
     */
    public static class MenuListenerForViewpointSelection  extends MenuListener {

        private final DbViewpoint   m_viewpoint;
   

        
        public MenuListenerForViewpointSelection( DbViewpoint   viewpoint)
        {
            m_viewpoint = viewpoint;
        }

        public void actionPerformed( ActionEvent e)
        {
        
            m_viewpoint.animate();
        }
    }    
    
    /**
     * Replays the animation fixed at menu-build time by calling its animate method.
     */
    public static class MenuListenerForAnimationSelection  extends MenuListener {

        private final  DbAnimation   m_animation;
   

        
        public MenuListenerForAnimationSelection( DbAnimation   animation)
        {
            m_animation = animation;
        }

        public void actionPerformed( ActionEvent e)
        {
        
            m_animation.animate();
        }
    }    
    
    /**
     * Prints the chain from the clicked feature up through its parent feature groups. Each line
     * shows the theme name and id, and marks lines whose group passes isDisplayed.
     */
    public static class MenuListenerForFeatureInfo extends MenuListener {
    
            private final Vis3dFeatureBG  m_featureBG;
            public MenuListenerForFeatureInfo(Vis3dFeatureBG  featureBG) {
                     m_featureBG = featureBG;
}

            // The feature itself must be shown by switch child 1, every ancestor by switch child 0.
            private boolean isDisplayed(Vis3dFeatureBG candidate)
            {
                // The walk runs from the candidate to the root. For example, a candidate whose
                // switch shows child 1, under a parent whose switch shows 0, with no grandparent,
                // returns true. If the parent showed 1, or any switch showed another value, the
                // result is false.
                Vis3dFeatureBG    p = candidate;
                while (p!=null) {
                  switch (p.getParentSwitch().getWhichChild())
                    {
                        case 0:
                            if (p == candidate) {
                                return false;
                            }
                            break;
                        case 1:
                            if (p != candidate) {
                                return false;
                            }
                            break;
                        default:
                            return(false);
                    }
                  p = p.getParentFeatureBG();
                }
                return true;
            }

            public void actionPerformed( ActionEvent e) {

                    System.out.println("----------------");


                    // Each ancestor is tested as its own candidate, so a parent is marked
                    // displayed when its own switch shows child 1 and all switches above it show
                    // 0.
                    Vis3dFeatureBG    p = m_featureBG;
                    while (p!=null) {
                    System.out.println( (p == m_featureBG ? "Feature: " : "Parent:  ") + p.getTuple().getTheme().getName() + ": ID " + p.getTuple().getId().toString()+  (isDisplayed(p)? " (displayed)" : ""));
                       p = p.getParentFeatureBG();
                    }

                    System.out.println("----------------");
                    }        
    }

    /**
     * A subclass of JMenu with a property to keep track of the menu's theme.
     */
    public static class DbThemeInfoMenu extends JMenu
    {

        public final DbTheme   m_theme;

        /**
         * The menu opens with a Theme Info entry and a separator, so feature entries added later
         * appear below them.
         */
        public DbThemeInfoMenu(String str,DbTheme _theme)
        {
            super(str);
            m_theme = _theme;
            JMenuItem   themeInfo = new JMenuItem("Theme Info");
            this.add(themeInfo);
            this.addSeparator();
        }
            
    }
    
    /**
     * A feature submenu that keeps the feature's tuple and opens with a Feature Info entry, which
     * prints the feature's ancestry.
     */
    public static class FeatureInfoMenu extends JMenu
    {

        public final SdoIterator.Sdo3dTuple   m_tuple;

        public FeatureInfoMenu(String str,Vis3dFeatureBG _featureBG)
        {
            super(str);
            m_tuple = _featureBG.getTuple();
            JMenuItem   featureInfo     = new JMenuItem("Feature Info");
            // The listener is bound to the same feature group whose tuple is stored, so the info
            // always describes this menu's feature.
            featureInfo.addActionListener( new MenuListenerForFeatureInfo(_featureBG));
            this.add(featureInfo);
            this.addSeparator();
        }
            
    }
        }
