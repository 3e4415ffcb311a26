// Stand-in for Oracle's packages DBMS_LOB (CREATETEMPORARY, FREETEMPORARY) and DBMS_ASSERT
// (SQL_OBJECT_NAME, SIMPLE_SQL_NAME) in the database, registered as H2 aliases. The procedures
// return the new value of their LOB argument (see PlsqlBlock).
package standin;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class DbmsPackages {
  public static Blob createTemporary(Connection conn, Blob lob, Boolean cache) throws SQLException {
    Blob result = conn.createBlob();
    result.setBytes(1, new byte[0]);
    return result;
  }

  public static Blob freeTemporary(Blob lob) {
    return null;
  }

  /** The name back if it names an existing table or view ([schema.]name), else an error. */
  public static String sqlObjectName(Connection conn, String name) throws SQLException {
    List<SqlAdapter.Tok> toks = SqlAdapter.tokenize(name == null ? "" : name);
    boolean qualified = toks.size() == 3 && toks.get(1).m_text.equals(".");
    if ((toks.size() == 1 || qualified) && toks.get(0).isName() && toks.get(toks.size() - 1).isName()) {
      PreparedStatement ps = conn.prepareStatement(
        "select count(*) from INFORMATION_SCHEMA.TABLES where TABLE_SCHEMA = coalesce(?, schema()) and TABLE_NAME = ?");
      ps.setString(1, qualified ? toks.get(0).name() : null);
      ps.setString(2, toks.get(toks.size() - 1).name());
      ResultSet rs = ps.executeQuery();
      rs.next();
      int count = rs.getInt(1);
      ps.close();
      if (count > 0)
        return name;
    }
    throw new SQLException("ORA-44002: invalid object name");
  }

  /** The name back if it is a simple SQL name (identifier or quoted identifier), else an error. */
  public static String simpleSqlName(String name) throws SQLException {
    List<SqlAdapter.Tok> toks = SqlAdapter.tokenize(name == null ? "" : name.trim());
    if (toks.size() == 1 && toks.get(0).isName())
      return name;
    throw new SQLException("ORA-44003: invalid SQL name");
  }
}
