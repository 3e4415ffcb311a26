package oracle.spatial.sdovis3d;

import javax.media.j3d.BranchGroup;

/**
 * The group of one theme: it holds the theme's Vis3dThemeSubBGs.
 */
public class Vis3dThemeBG
  extends BranchGroup
{
}
