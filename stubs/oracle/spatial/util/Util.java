// Stand-in for Oracle's oracle.spatial.util.Util: the SQL-name quoting helpers. They return their
// input unchanged, because callers also hand them whole select items and FROM items with aliases.
package oracle.spatial.util;

import java.sql.Connection;
import java.sql.SQLException;

public class Util {
  public static String enquoteNameSQLName(Connection conn, String name) throws SQLException {
    return name;
  }

  public static String enquoteTableName(Connection conn, String name) throws SQLException {
    return name;
  }
}
