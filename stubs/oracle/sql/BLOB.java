// Stand-in for Oracle's oracle.sql.BLOB: wraps the java.sql.Blob of a column as an OracleBlob.
package oracle.sql;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;

import oracle.jdbc.LargeObjectAccessMode;
import oracle.jdbc.OracleBlob;

public class BLOB implements OracleBlob {
  private final Blob m_blob;
  private boolean m_open;

  public BLOB(Blob blob) {
    m_blob = blob;
  }

  public long length() throws SQLException {
    return m_blob.length();
  }

  public boolean isOpen() throws SQLException {
    return m_open;
  }

  /**
   * Only sets a flag in this stub; Oracle's BLOB opens the LOB in the database.
   */
  public void open(LargeObjectAccessMode mode) throws SQLException {
    m_open = true;
  }

  public InputStream getBinaryStream() throws SQLException {
    return m_blob.getBinaryStream();
  }

  public void close() throws SQLException {
    m_open = false;
  }
}
