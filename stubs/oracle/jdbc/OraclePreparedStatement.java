// Stand-in for Oracle's oracle.jdbc.OraclePreparedStatement: a java.sql.PreparedStatement.
package oracle.jdbc;

public interface OraclePreparedStatement extends OracleStatement, java.sql.PreparedStatement {
}
