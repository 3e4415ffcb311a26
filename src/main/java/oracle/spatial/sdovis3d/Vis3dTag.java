package oracle.spatial.sdovis3d;

/**
 * A label attached to a feature in the scene; Vis3DCanvas3D draws it at the feature's label point.
 */
public class Vis3dTag
{
  public final SdoIterator.Sdo3dTuple m_tuple;

  public Vis3dTag(SdoIterator.Sdo3dTuple tuple)
  {
    m_tuple = tuple;
  }

  public String[] toStrings()
  {
    return m_tuple.toStrings();
  }
}
