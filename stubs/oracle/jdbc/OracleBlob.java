// Stand-in for Oracle's oracle.jdbc.OracleBlob: the large-object members the project calls.
package oracle.jdbc;

import java.io.InputStream;
import java.sql.SQLException;

public interface OracleBlob {
  long length() throws SQLException;

  boolean isOpen() throws SQLException;

  void open(LargeObjectAccessMode mode) throws SQLException;

  InputStream getBinaryStream() throws SQLException;

  void close() throws SQLException;
}
