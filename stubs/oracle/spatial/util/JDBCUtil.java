// Stand-in for Oracle's oracle.spatial.util.JDBCUtil: hands out the CLOB, BLOB and STRUCT of a
// column (null for SQL NULL).
package oracle.spatial.util;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.STRUCT;

public class JDBCUtil {
  public static CLOB safeCastCLOB(ResultSet rs, int col) throws SQLException {
    Clob c = rs.getClob(col);
    return c == null ? null : new CLOB(c);
  }

  public static BLOB safeCastBLOB(ResultSet rs, int col) throws SQLException {
    return safeCastBLOB(rs.getBlob(col));
  }

  public static BLOB safeCastBLOB(Blob b) throws SQLException {
    return b == null ? null : new BLOB(b);
  }

  public static STRUCT getOracleSTRUCT(ResultSet rs, int col) throws SQLException {
    return (STRUCT) rs.getObject(col);
  }
}
