/*
 * Declares an empty public class with no fields or methods.
 */
package oracle.spatial.sdovis3d;

public class SceneGraphDeserializer
{
  
}
