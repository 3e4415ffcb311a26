package oracle.spatial.sdovis3d;

import javax.media.j3d.BoundingSphere;
import javax.media.j3d.DistanceLOD;
import javax.vecmath.Point3f;

/**
 * Switches a feature's Switch between its detail (child 0, viewer nearer than the distance) and
 * the feature itself (child 1). While textured detail features wait for their textures the
 * distance is reduced to 0, so the feature itself stays shown; each reduction is undone by one
 * revertDistance, and the distance comes back when the last one is undone.
 */
public class Vis3dThemeSubSubLOD
  extends DistanceLOD
{
  private int    m_numReductions = 0;
  private double m_revertedDistance;

  public Vis3dThemeSubSubLOD(Vis3dNavigation.Point3dJ3dLocal position, double distance)
  {
    super(new float[] { (float) distance }, new Point3f(position));
    setSchedulingBounds(new BoundingSphere(new Vis3dNavigation.Point3dJ3dLocal(0.0, 0.0, 0.0), 1.0e12));
    // the feature stays shown until its detail is inserted (LoadDetailBehavior reverts this)
    temporarilyReduceDistance();
  }

  public synchronized void temporarilyReduceDistance()
  {
    if (m_numReductions == 0)
    {
      m_revertedDistance = getDistance(0);
      setDistance(0, 0.0);
    }
    ++m_numReductions;
  }

  public synchronized void revertDistance()
  {
    if (m_numReductions > 0)
    {
      --m_numReductions;
      if (m_numReductions == 0)
      {
        setDistance(0, m_revertedDistance);
      }
    }
  }
}
