package oracle.spatial.sdovis3d;

import java.util.Set;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Switch;

/**
 * A group of features of one theme. Each feature gets its own BranchGroup holding a Switch and a
 * Vis3dThemeSubSubLOD on that Switch: child 0 of the Switch is an (initially empty)
 * Vis3dThemeSubBG for the feature's detail, child 1 the feature. For a feature with detail the
 * LOD shows the detail when the viewer is nearer than the feature's distance triggering more
 * detail. Each feature also gets its submenu under its theme's menu.
 */
public class Vis3dThemeSubBG
  extends BranchGroup
{
  private final int                   m_detailLevel;
  protected final Vis3dThemeSubSubLOD m_parentLOD;  // switches the Switch this group is detail of (null for the top groups)

  public Vis3dThemeSubBG(int detailLevel, Vis3dThemeSubSubLOD parentLOD)
  {
    m_detailLevel = detailLevel;
    m_parentLOD = parentLOD;
    setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
    setCapability(BranchGroup.ALLOW_CHILDREN_READ);
  }

  public void addFeature(Vis3dFeatureBG feature, Set<Vis3dFeatureBG> expandable)
  {
    final Switch featureSwitch = new Switch(1);
    featureSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
    featureSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
    featureSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
    featureSwitch.setCapability(Switch.ALLOW_PARENT_READ);
    feature.setCapability(BranchGroup.ALLOW_PARENT_READ);

    // a feature without detail is never switched to its (empty) detail
    final Vis3dThemeSubSubLOD lod = new Vis3dThemeSubSubLOD(feature.getJ3DLocalCenter(),
      feature.getTuple().hasDetail() ? feature.getJ3DLocalDistanceTriggeringMoreDetail() : -1.0);
    lod.addSwitch(featureSwitch);
    featureSwitch.addChild(new Vis3dThemeSubBG(m_detailLevel + 1, lod));
    featureSwitch.addChild(feature);

    final BranchGroup group = new BranchGroup();
    group.setCapability(BranchGroup.ALLOW_PARENT_READ);
    group.addChild(featureSwitch);
    group.addChild(lod);
    addChild(group);

    if (expandable != null && feature.getTuple().hasDetail())
    {
      synchronized (expandable)
      {
        expandable.add(feature);
      }
    }
    // detail themes are not streamed themselves, so they get their theme menu with their first feature
    final ClientTheme theme = StreamingClient.STREAMING_CLIENT.lookupTheme(feature.getTuple().getTheme());
    if (theme.m_assignedMenu == null)
    {
      theme.m_assignedMenu = WrapVis3D.WRAPPER.m_topLevel.createDbThemeInfoMenu(theme.m_dbTheme);
    }
    WrapVis3D.WRAPPER.m_topLevel.createFeatureInfoMenu(feature, theme);
  }
}
