// Stand-in for Oracle's oracle.sql.CLOB: wraps the java.sql.Clob of a column.
package oracle.sql;

import java.io.InputStream;
import java.sql.Clob;
import java.sql.SQLException;

public class CLOB {
  /** Mode for open(int): 0 denotes read-only. */
  public static final int MODE_READONLY = 0;

  private final Clob m_clob;

  public CLOB(Clob clob) {
    m_clob = clob;
  }

  public void open(int mode) throws SQLException {
  }

  public InputStream getAsciiStream() throws SQLException {
    return m_clob.getAsciiStream();
  }

  public void close() throws SQLException {
  }
}
