// Stand-in for Oracle's oracle.jdbc.OracleResultSet: a java.sql.ResultSet with the two
// Oracle-typed getters the project uses (both give null for SQL NULL).
package oracle.jdbc;

import java.sql.SQLException;

import oracle.sql.ARRAY;
import oracle.sql.CLOB;

public interface OracleResultSet extends java.sql.ResultSet {
  CLOB getCLOB(int columnIndex) throws SQLException;

  ARRAY getARRAY(int columnIndex) throws SQLException;
}
