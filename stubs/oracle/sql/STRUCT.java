// Stand-in for Oracle's oracle.sql.STRUCT: the value of an Oracle object type, i.e. its SQL type
// name and its named attributes (null, String, BigDecimal, BigDecimal[] or a nested STRUCT).
package oracle.sql;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class STRUCT implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String m_sqlTypeName;
  private final LinkedHashMap<String, Object> m_attributes = new LinkedHashMap<String, Object>();

  public STRUCT(String sqlTypeName, Map<String, Object> attributes) {
    m_sqlTypeName = sqlTypeName;
    if (attributes != null)
      for (Map.Entry<String, Object> e : attributes.entrySet())
        m_attributes.put(e.getKey().toUpperCase(), e.getValue());
  }

  public String getSQLTypeName() {
    return m_sqlTypeName;
  }

  public Object getAttribute(String name) {
    return m_attributes.get(name.toUpperCase());
  }

  public Map<String, Object> getAttributeMap() {
    return Collections.unmodifiableMap(m_attributes);
  }
}
