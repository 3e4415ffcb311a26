package oracle.spatial.sdovis3d;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.media.j3d.Behavior;
import javax.media.j3d.WakeupCondition;
import javax.media.j3d.WakeupOnElapsedTime;

import oracle.spatial.sdovis3d.db.DbTheme;
import oracle.spatial.sdovis3d.db.SharedDbTextures;

public class StreamingClient extends Behavior {

   public StreamingClient() {
      System.out.println("Added time behavior.");
   }

   /**
    * How long it takes before waking up.
    */
   private final int DELAY_IN_MS = 50;

   /**
    * How long it takes before waking up.
    */
   private final WakeupCondition m_timeOut = new WakeupOnElapsedTime(
           DELAY_IN_MS);

   /**
    * Add a theme to the streaming queue for streaming with the thread.
    * 
    * @param theme the StreamingTheme to be placed in the queue.
    */
   public synchronized void addTheme(final ClientTheme theme) {
      m_themesQueuedForStreaming.add(theme);
      m_allThemes.put(theme.m_dbTheme.getName(), theme);
   }

   public ClientTheme lookupTheme(final DbTheme dbTheme) {
      if (!m_allThemes.containsKey(dbTheme.getName())) {
         m_allThemes.put(dbTheme.getName(), new ClientTheme(dbTheme, null));
      }
      return m_allThemes.get(dbTheme.getName());
   }

   /**
    * Remove (and return) the next Theme from the streaming queue.
    * Synchronized because may not be streamed and removed simultaneously.
    * 
    * @return the object from the first position within the queue, or
    *         <code>null</code> if the queue is empty.
    */
   protected synchronized ClientTheme removeTheme() {
      ClientTheme theme = null;
      try {
         theme = m_themesQueuedForStreaming.remove(0);
      }
      catch (final ArrayIndexOutOfBoundsException ex) {
         theme = null;
      }
      // theme can be null, needs handled by other method.
      return theme;
   }

   /**
    * Start the streaming thread and schedule the first wakeup.
    * 
    * @see javax.media.j3d.Behavior#initialize()
    */
   public void initialize() {
      m_streamingThread = new StreamingThread();
      m_streamingThread.start();
      wakeupOn(m_timeOut);
   }

   /**
    * How many geometries shall be loaded per stimulus. With introducing a
    * buffer this one is not used anymore.
    */
   protected static int GEOMS_LOADED_PER_STIMULUS = 2000;

   protected static long m_lastStimulusProcessingEnded = 0;

   protected static long m_stimulusProcessingInMillis = 100L;

   /**
    * Stimulus is caused by a timeout, besides that, by manually waking up the
    * behavior. Inserts loaded themes into the scene graph or, if there were
    * none, streams more detail.
    * 
    * @see javax.media.j3d.Behavior#processStimulus(java.util.Enumeration)
    */
   public void processStimulus(
           @SuppressWarnings("unused") final Enumeration enumeration) {
      m_lastStimulusProcessingEnded = System.currentTimeMillis();

      if (!streamInitialThemes()) {
         streamMoreDetail();
      }
      m_lastStimulusProcessingEnded = System.currentTimeMillis();

      wakeupOn(m_timeOut);
   }

   /**
    * Stream initial version of themes, which are (currently) located in the
    * queue: Only add new scene graph for those themes.
    * 
    * @return whether or not new theme nodes were added.
    */
   private boolean streamInitialThemes() {
      ClientTheme theme = null;
      boolean hadThemes = false;
      while (m_themesQueuedForSceneGraphInsertion.size() > 0) {
         theme = m_themesQueuedForSceneGraphInsertion.remove(0);
         theme.addThemeBGToParent(WrapVis3D.WRAPPER.m_sceneBG);
         theme.addNodesToSceneGraph(m_expandableLeafFeatures);
         m_themesFinished.add(theme);
         hadThemes = true;
      }

      final ClientTheme currentTheme = m_currentTheme;
      if (currentTheme != null) {
         currentTheme.addThemeBGToParent(WrapVis3D.WRAPPER.m_sceneBG);
         currentTheme.addNodesToSceneGraph(m_expandableLeafFeatures);
         hadThemes = true;
      }

      return hadThemes;
   }

   public double m_streamingProgress = 1.0;

   private int m_roundRobinCounter = 0;

   /**
    * Stream more detail for the next picked feature. While an animation is
    * active, picking alternates between the current and the target viewpoint.
    */
   private synchronized void streamMoreDetail() {
      if (!LoadDetailBehavior.LOAD_DETAIL_THREAD.isBusy()) {
         if (WrapVis3D.WRAPPER.m_canvas3d.m_animationActive) {
            switch (m_roundRobinCounter++ % 2) {
               case 0:
                  streamMoreDetail(WrapVis3D.WRAPPER.m_canvas3d.pickNextFeatureForStreamingMoreDetail(
                          m_expandableLeafFeatures,
                          WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_j3dGlobal.m_eye,
                          WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo.m_eye));
                  break;
               case 1:
                  streamMoreDetail(WrapVis3D.WRAPPER.m_canvas3d.pickNextFeatureForStreamingMoreDetail(
                          m_expandableLeafFeatures,
                          WrapVis3D.WRAPPER.m_canvas3d.m_targetViewpoints.m_j3dGlobal.m_eye,
                          WrapVis3D.WRAPPER.m_canvas3d.m_targetViewpoints.m_sdo.m_eye));
                  break;
               default:
                  break;
            }
         }
         else {
            streamMoreDetail(WrapVis3D.WRAPPER.m_canvas3d.pickNextFeatureForStreamingMoreDetail(
                    m_expandableLeafFeatures,
                    WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_j3dGlobal.m_eye,
                    WrapVis3D.WRAPPER.m_canvas3d.m_currentViewpoints.m_sdo.m_eye));
         }
      }
   }

   private void streamMoreDetail(final Vis3dFeatureBG feature) {
      if (feature != null) {
         LoadDetailBehavior.loadDetail(feature, m_expandableLeafFeatures);
      }
   }

   private volatile ClientTheme m_currentTheme = null;

   /**
    * All themes this streaming client knows, by name.
    */
   private HashMap<String, ClientTheme> m_allThemes = new HashMap<String, ClientTheme>();

   /**
    * Leaf features that can still be refined with more detail.
    */
   private Set<Vis3dFeatureBG> m_expandableLeafFeatures = new HashSet<Vis3dFeatureBG>();

   protected class StreamingThread extends Thread {

      StreamingThread() {
         super();
         // respect this priority!
         setPriority(Thread.MAX_PRIORITY);
         System.out.println("Streaming Thread priority (1 - 10): "
                 + getPriority());
      }

      public void run() {
         System.out.println("Streaming Client Thread starts...");
         final long timeBeforeProcessingStarted = System.currentTimeMillis();

         boolean noMoreModels = false;

         try {
            while (!noMoreModels) {
               if (m_currentTheme == null) {
                  m_currentTheme = removeTheme();
                  if (m_currentTheme == null) {
                     System.out.println("All themes loaded:");
                     noMoreModels = true;
                  }
                  else {
                     m_currentTheme.queryTheme(WrapVis3D.WRAPPER.m_topLevel.m_rootServletUrl != null);
                  }
               }

               if (!noMoreModels) {
                  if (m_currentTheme.hasNextNode()) {
                     m_currentTheme.loadNextNode(null);
                  }
                  else {
                     m_themesQueuedForSceneGraphInsertion.add(m_currentTheme);
                     m_currentTheme = null;
                  }
               }
            }
            System.out.println("Streaming Client Thread goes into loop... "
                    + (System.currentTimeMillis() - timeBeforeProcessingStarted));
            while (true) {
               final long currentTime = System.currentTimeMillis();
               SharedDbTextures.streamTexturesFromDB();
               while (SharedDbTextures.m_cacheTextureRequests.size() > 0)
                  SharedDbTextures.m_cacheTextureRequests.remove(0).execute();
               final long newCurrentTime = System.currentTimeMillis();
               if (newCurrentTime - currentTime > 0)
                  System.out.println("Streaming took "
                          + (newCurrentTime - currentTime) + ".");
               Thread.sleep(500);
            }
         }
         catch (final Exception ex) {
            throw new RuntimeException(ex);
         }
      }

   }

   protected StreamingThread m_streamingThread;

   /**
    * Shared instance of the behavior.
    */
   public static final StreamingClient STREAMING_CLIENT = new StreamingClient();

   /**
    * Queue of themes still to be streamed and processed.
    */
   private Vector<ClientTheme> m_themesQueuedForStreaming = new Vector<ClientTheme>();

   /**
    * Queue only for nodes to add to scene graph. Must be tracked separately, as
    * otherwise nodes from earlier themes might get added at latest.
    */
   private Vector<ClientTheme> m_themesQueuedForSceneGraphInsertion = new Vector<ClientTheme>();

   /**
    * All themes already inserted into the scene graph.
    */
   private Vector<ClientTheme> m_themesFinished = new Vector<ClientTheme>();

}
