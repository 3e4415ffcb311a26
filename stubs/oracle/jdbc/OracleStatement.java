// Stand-in for Oracle's oracle.jdbc.OracleStatement: a java.sql.Statement.
package oracle.jdbc;

public interface OracleStatement extends java.sql.Statement {
}
