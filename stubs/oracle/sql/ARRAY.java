// Stand-in for Oracle's oracle.sql.ARRAY: the elements of a collection column.
package oracle.sql;

import java.sql.SQLException;

public class ARRAY {
  private final Object[] m_elems;

  public ARRAY(Object[] elems) {
    m_elems = elems;
  }

  public float[] getFloatArray() throws SQLException {
    float[] result = new float[m_elems.length];
    for (int i = 0; i < m_elems.length; i++)
      result[i] = ((Number) m_elems[i]).floatValue();
    return result;
  }
}
