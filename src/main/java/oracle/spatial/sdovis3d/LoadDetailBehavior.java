/*
 * Runs detail loading for generalized features on one background thread started when the class
 * loads. loadDetail removes the feature from the expandable set and posts it to the thread, which
 * loads its detail tuples into nodes. A caller polling isBusy then inserts those nodes into the
 * scene graph and adjusts the parent LOD, with state passed between the threads through the
 * LoadDetailThread fields.
 */
package oracle.spatial.sdovis3d;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Set;
import java.util.Vector;

import javax.media.j3d.Switch;

import oracle.spatial.sdovis3d.db.DbTheme;

/**
 * Loads the detailed tuples of a generalized feature in a background thread
 * and adds them to the scene next to the generalized feature.
 */
public class LoadDetailBehavior {
  protected static final LoadDetailThread 
  LOAD_DETAIL_THREAD  
  = 
  new LoadDetailThread("Vis3d Load Detail Thread");
  static {
    LOAD_DETAIL_THREAD.start();
  }
  
  static class LoadDetailThread extends Thread {
    public Vis3dFeatureBG m_generalizedNode = null;


    public Vector<Vis3dFeatureBG>
    m_detailedNodes
    = 
    new Vector<Vis3dFeatureBG>();
    
    public Set<Vis3dFeatureBG> m_expandableLeafFeatures = null;

    /**
     * True while a request is pending or loading; it starts true, so isBusy reports busy until the
     * thread first waits.
     */
    private boolean m_isBusy = true;


    /**
     * Set once a batch is ready; isBusy inserts it only after m_isBusy has gone false.
     */
    private boolean m_nodesToInsertIntoSceneGraph = false;
    private Vis3dThemeSubBG m_detailBG = null;

    private int m_numDetailRecordsFound = 0;

    public LoadDetailThread(String name) {
      super(name);
    }

    /**
     * Clearing m_isBusy marks the previous batch finished before the thread sleeps; wait()
     * releases the monitor until requestLoadingOfDetail sets m_isBusy and notifies.
     */
    public synchronized void waitForTask() {
      try {
        m_isBusy = false;
        while (!m_isBusy)
          wait();
      } catch (InterruptedException ie) {
        throw new RuntimeException(ie);
      }
    }

    public void run() {
      while (true) {
        waitForTask();
        m_numDetailRecordsFound = 0;
        // Detail nodes go into child 0 of the Switch that holds the generalized node.
        m_detailBG = (Vis3dThemeSubBG)((Switch)(m_generalizedNode.getParent())).getChild(0);
        SdoIterator subtrees = m_generalizedNode.getTuple().getDetail();
        if (subtrees != null) {
          // The copy of the generalized node is added at once from this thread, not deferred to
          // isBusy like the detail nodes.
          if (m_generalizedNode.getTuple().getTheme().retainGeneralizationWhenLoadingDetail()) {
            Vis3dFeatureBG generalizedCopy = new Vis3dFeatureBG(m_generalizedNode,
                                                                                     m_generalizedNode);
            m_detailBG.addFeature(generalizedCopy, null);
          }
          while (subtrees.hasNext()) {
            // Counts every record, including those whose loading fails and is skipped.
            ++m_numDetailRecordsFound;
            SdoIterator.Sdo3dTuple detailTuple = (SdoIterator.Sdo3dTuple)subtrees.next();
            ClientTheme clientTheme 
            = 
            StreamingClient.STREAMING_CLIENT.lookupTheme(detailTuple.getTheme());
            try {
            Vis3dFeatureBG featureBG2Add 
            =
            clientTheme.loadObject(
                                 detailTuple, 
                                 clientTheme.m_showColors, 
                                 clientTheme.m_showTextures, 
                                 m_detailBG.m_parentLOD, 
                                 m_generalizedNode);
            m_detailedNodes.add(featureBG2Add);
            }
            catch (java.sql.SQLException se) {
              // Tuples that fail to load are skipped.
            }
            catch (IOException io) {
              // Tuples that fail to load are skipped.
            }
          }
        }
        // Set before waitForTask clears m_isBusy, so once isBusy sees not busy the batch is
        // complete.
        m_nodesToInsertIntoSceneGraph = true;
      }
    }

    // Polled to insert the loaded detail nodes into the scene graph:
    public synchronized boolean isBusy() {
      if (m_isBusy) {
        return true;
      } else {
        if (m_nodesToInsertIntoSceneGraph) {
          for (int i=0; i < m_detailedNodes.size(); i++) {
            m_detailBG.addFeature(m_detailedNodes.get(i), m_expandableLeafFeatures);
          }
          if (m_detailBG.m_parentLOD != null) {
            m_detailBG.m_parentLOD.revertDistance ();
          }
          // With no detail records, or no detail iterator at all, distance 0 of the parent LOD is
          // set to 0.0 after the revert.
          if (m_numDetailRecordsFound == 0) {
            if (m_detailBG.m_parentLOD != null) {
              m_detailBG.m_parentLOD.setDistance (0, 0.0);
            }
          }
          m_generalizedNode = null;
          m_detailedNodes.clear();
          m_detailBG = null;
          m_numDetailRecordsFound = 0;
          m_nodesToInsertIntoSceneGraph = false;
        }
        return false;
      }
    }

    public synchronized void requestLoadingOfDetail(
                    Vis3dFeatureBG featureBG,
                    Set<Vis3dFeatureBG> expandableLeafFeatures) {
      m_generalizedNode = featureBG;
      // Clearing here drops any batch that isBusy has not yet inserted.
      m_detailedNodes.clear();
      m_expandableLeafFeatures = expandableLeafFeatures;
      m_isBusy = true;
      notify();
    }
  }

  /**
   * Hands a message over to the LoadDetailThread 
   * which performs the time-consuming database query.
   *
   * @param genFeatureBG generalized feature whose detail is to be loaded.
   * @param expandableLeafFeatureBGs set of expandable leaf features, which
   * must contain genFeatureBG.
   */
  public static void loadDetail (
                         Vis3dFeatureBG genFeatureBG, 
                         Set<Vis3dFeatureBG> expandableLeafFeatureBGs) {
    // The set is locked while the feature is removed, and a feature not in the set throws.
    synchronized (expandableLeafFeatureBGs) {
      if (!expandableLeafFeatureBGs.remove(genFeatureBG)) {
        throw new RuntimeException("Expanded feature should have been in set.");
      }
    }
    LOAD_DETAIL_THREAD.requestLoadingOfDetail (
                       genFeatureBG, 
                       expandableLeafFeatureBGs);
  }
}
