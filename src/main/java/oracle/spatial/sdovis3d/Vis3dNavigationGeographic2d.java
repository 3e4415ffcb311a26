/*
 * Empty subclass whose behaviour is entirely that of Vis3dNavigationLonLat.
 */
package oracle.spatial.sdovis3d;

public class Vis3dNavigationGeographic2d           extends Vis3dNavigationLonLat
{
}
