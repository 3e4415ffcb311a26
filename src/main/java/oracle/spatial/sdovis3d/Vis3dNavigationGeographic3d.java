/*
 * Defines nothing new; every navigation call resolves to Vis3dNavigationLonLat's implementation.
 */
package oracle.spatial.sdovis3d;

public class Vis3dNavigationGeographic3d                   extends Vis3dNavigationLonLat
{
}
