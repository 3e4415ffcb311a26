/*
 * An empty subclass: each method comes from Vis3dNavigationXY without any override.
 */
package oracle.spatial.sdovis3d;

public class Vis3dNavigationEngineering            extends Vis3dNavigationXY
{
}
