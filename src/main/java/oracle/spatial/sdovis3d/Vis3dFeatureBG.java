/*
 * A Java 3D BranchGroup for one feature. It keeps the feature's tuple as user data and reaches its
 * shapes through a Link to a SharedGroup, so copies made with the copy constructor reuse the same
 * shapes. The main constructor works out a local center, a radius, a global center and a
 * more-detail distance, either from the geometry's MBR or, when there is no geometry, from values
 * the caller passes in. Only one shape group can be attached, and the shape getters need it to be
 * in place.
 */
package oracle.spatial.sdovis3d;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Link;
import javax.media.j3d.Shape3D;
import javax.media.j3d.SharedGroup;
import javax.media.j3d.Switch;

import oracle.spatial.sdovis3d.db.DbSrid;

public class Vis3dFeatureBG
  extends BranchGroup
{
  /**
   * Theme densification distance at the tuple's LOD plus the radius; copies get -1 instead.
   */
  private final double                     m_localDistanceTriggeringMoreDetail;
  private final double                     m_localRadius;
  protected Vis3dNavigation.Point3dJ3dLocal m_localCenter;
  private final Vis3dNavigation.Point3dJ3dGlobal m_globalCenter;
  private final Vis3dFeatureBG             m_parentFeatureBG;

  /**
   * The constructors store the tuple through super.setUserData, so the tuple can only be set
   * during construction.
   */
  public void setUserData(Object o)
  //throws an exception to prevent users from setting user data
  //and accidentally erasing the Sdo3dTuple object
  {
    throw new RuntimeException("Cannot set user data.");
  }

  public double getLocalRadius()
  {
    return m_localRadius;
  }

  /**
   * Links to the source's SharedGroup, so the source must already have a shape attached or
   * getShapeSharedGroup fails.
   */
  public Vis3dFeatureBG(Vis3dFeatureBG source, Vis3dFeatureBG parent)
  //copy constructor
  //shares the source's tuple and SharedGroup
  {
    m_parentFeatureBG = parent;
    super.setUserData(source.getUserData()); //set the tuple
    // ALLOW_DETACH must be set before the node becomes live so that it can later be detached from
    // the live scene graph.
    setCapability(BranchGroup.ALLOW_DETACH);
    m_localCenter = source.m_localCenter;
    m_localRadius = source.m_localRadius;
    m_globalCenter = source.m_globalCenter;
    m_localDistanceTriggeringMoreDetail = -1;
    setShapeSharedGroup(source.getShapeSharedGroup());
  }

  public Vis3dFeatureBG(SdoIterator.Sdo3dTuple tuple,
                        Vis3dNavigation.Point3dJ3dLocal localTranslate,
                        double[] localRadius, Vis3dFeatureBG parent)
  {
    m_parentFeatureBG = parent;
    super.setUserData(tuple);
    setCapability(BranchGroup.ALLOW_DETACH);
    // The tuple has already been stored as user data by this point, but everything below
    // dereferences it, so null is rejected here.
    if (tuple == null)
    {
      throw new RuntimeException("Null tuple.");
    }
    DbSrid srid = tuple.getTheme().getTargetSRID();
    if (tuple.getGeom() != null)
    {
      double[] mbr = tuple.getGeom().getMBR();
      // The MBR layout is min coordinates, then max coordinates. A 2D [0,0,10,20] becomes
      // [0,0,0,10,20,0], which gives center (5,10,0).
      if (mbr.length == 4)//for 2d
      {
        mbr = new double[] {
            mbr[0], mbr[1], 0, mbr[2], mbr[3], 0};
      }
      double[] localCenter = new double[]
          {
          (mbr[0] + mbr[3]) / 2,
          (mbr[1] + mbr[4]) / 2,
          (mbr[2] + mbr[5]) / 2};
      // Converts the center in place from SDO coordinates to the Java3D local system. The radius
      // below still uses the raw MBR values.
      srid.m_navigation.tfmSdoToJ3dLocalCS(localCenter, 0);
      m_localCenter = new Vis3dNavigation.Point3dJ3dLocal(localCenter[0],
                                                          localCenter[1],
                                                          localCenter[2]);
      // Example: MBR [0,0,0,3,4,0] gives a radius of 5.
      m_localRadius
          = Math.sqrt((mbr[3] - mbr[0]) * (mbr[3] - mbr[0])
                      + (mbr[4] - mbr[1]) * (mbr[4] - mbr[1])
                      + (mbr[5] - mbr[2]) * (mbr[5] - mbr[2])); //the full
      //MBR diagonal, not half of it
    }
    else
    {
      // Without geometry, the caller supplies the center, and only localRadius[0] is read.
      m_localCenter = localTranslate;
      m_localRadius = localRadius[0];
    }
    m_globalCenter = new Vis3dNavigation.Point3dJ3dGlobal();
    // The global center is the local center divided by the navigation factor.
    m_globalCenter.scale(1 / Vis3dNavigation.getFactor(), m_localCenter);
    {
      m_localDistanceTriggeringMoreDetail = tuple.getTheme().
          getThemeDensificationDistance(tuple.getLodOnMapTileScale())
          + m_localRadius;
    }
  }

  public SdoIterator.Sdo3dTuple getTuple()
  {
    return (SdoIterator.Sdo3dTuple) getUserData();
  }

  public double getJ3DLocalDistanceTriggeringMoreDetail()
  {
    return m_localDistanceTriggeringMoreDetail;
  }

  public Vis3dNavigation.Point3dJ3dLocal getJ3DLocalCenter()
  {
    return m_localCenter;
  }

  public double getJ3DLocalRadius()
  {
    return m_localRadius;
  }

  public Vis3dNavigation.Point3dJ3dGlobal getJ3DGlobalCenter()
  {
    return m_globalCenter;
  }

  /**
   * Any exception, for example a parent that is not a Switch, produces null.
   */
  public Switch getParentSwitch()
  {
    try
    {
      return (Switch) getParent();
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Expects the chain Switch, then a group, then a Vis3dThemeSubBG. A missing level or a different
   * type produces null.
   */
  public Vis3dThemeSubBG getParentSubBG()
  {
    try
    {
      return (Vis3dThemeSubBG) getParentSwitch().getParent().getParent();
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public Vis3dFeatureBG getParentFeatureBG()
  {
    return m_parentFeatureBG;
  }

  /**
   * Throws if any child already exists, so each instance holds exactly one Link.
   */
  public void setShapeSharedGroup(SharedGroup shapeSharedGroup)
  {
    if (numChildren() > 0)
    {
      throw new RuntimeException("Vis3dFeatureBG already has Shape3D child");
    }
    addChild(new Link(shapeSharedGroup));
  }

  public void setShape(Shape3D shape)
  {
    SharedGroup sharedGroup = new SharedGroup();
    sharedGroup.addChild(shape);
    setShapeSharedGroup(sharedGroup);
  }

  public void setShape(Shape3D[] shape)
  {
    SharedGroup sharedGroup = new SharedGroup();
    for (int i = 0; i < shape.length; i++)
    {
      sharedGroup.addChild(shape[i]);
    }
    setShapeSharedGroup(sharedGroup);
  }

  /**
   * Assumes child 0 is the Link added by setShapeSharedGroup.
   */
  public SharedGroup getShapeSharedGroup()
  {
    return ( (Link) getChild(0)).getSharedGroup();
  }

  /**
   * Returns only the first child, so after setShape(Shape3D[]) it returns shape[0].
   */
  public Shape3D getShape()
  {
    return (Shape3D) getShapeSharedGroup().getChild(0);
  }

  /**
   * When copies share the group, the result is whichever owner comes first in getLinks.
   */
  public static Vis3dFeatureBG getFirstParentFeatureBG(Shape3D shape)
  {
    return (Vis3dFeatureBG) ( ( (SharedGroup) shape.getParent()).getLinks()[0].
                             getParent());
  }
}
