package oracle.spatial.sdovis3d;

import javax.media.j3d.BranchGroup;

/**
 * The root group of the scene: it holds the lights, the axes and one Vis3dThemeBG per theme.
 * WrapVis3D sets the capabilities it needs.
 */
public class Vis3dSceneBG
  extends BranchGroup
{
}
