/*
 * Adds nothing to Vis3dNavigationXY: coordinates pass through unchanged, and the ground is the
 * plane z = 0.
 */
package oracle.spatial.sdovis3d;

public class Vis3dNavigationProjected               extends Vis3dNavigationXY
{
}
