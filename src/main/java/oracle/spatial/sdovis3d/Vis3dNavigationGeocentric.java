/*
 * Reuses Vis3dNavigationXY completely, with no fields or methods of its own.
 */
package oracle.spatial.sdovis3d;

public class Vis3dNavigationGeocentric             extends Vis3dNavigationXY
{
}
