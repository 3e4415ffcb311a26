// Stand-in for Oracle's oracle.jdbc.OracleCallableStatement: a java.sql.CallableStatement.
package oracle.jdbc;

public interface OracleCallableStatement extends OraclePreparedStatement, java.sql.CallableStatement {
}
