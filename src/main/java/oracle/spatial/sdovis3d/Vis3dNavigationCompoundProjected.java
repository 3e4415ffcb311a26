/*
 * Declares no members of its own and inherits every navigation behaviour from Vis3dNavigationXY.
 */
package oracle.spatial.sdovis3d;

public class Vis3dNavigationCompoundProjected       extends Vis3dNavigationXY
{
}
