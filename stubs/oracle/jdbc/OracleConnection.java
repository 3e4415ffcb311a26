// Stand-in for Oracle's oracle.jdbc.OracleConnection: a java.sql.Connection (the stand-in driver
// hands out proxies implementing it).
package oracle.jdbc;

public interface OracleConnection extends java.sql.Connection {
}
