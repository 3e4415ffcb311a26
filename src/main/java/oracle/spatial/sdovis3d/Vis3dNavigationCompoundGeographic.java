/*
 * Adds no members; all navigation is inherited unchanged from Vis3dNavigationLonLat.
 */
package oracle.spatial.sdovis3d;

public class Vis3dNavigationCompoundGeographic  extends Vis3dNavigationLonLat
{
}
