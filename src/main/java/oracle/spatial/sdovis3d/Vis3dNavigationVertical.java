/*
 * Behaves exactly as Vis3dNavigationXY: coordinate transforms change nothing, ground is z = 0, and
 * north is +y.
 */
package oracle.spatial.sdovis3d;

public class Vis3dNavigationVertical                extends Vis3dNavigationXY
{
}
