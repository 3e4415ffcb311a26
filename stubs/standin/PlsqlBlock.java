// Stand-in for Oracle's PL/SQL engine: runs an anonymous block (declare ... begin ... end;) handed
// to prepareCall statement by statement: declarations with initial values, SELECT ... INTO,
// v := expr (variables, v(i) with a literal index, constructors, ? out binds) and calls of the
// stand-in packages, whose Java methods return the new value of their BLOB variable argument.
// It is the invocation handler of the OracleCallableStatement proxy the driver hands out.
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.rowset.serial.SerialBlob;

public class PlsqlBlock implements InvocationHandler {
  private final Connection m_conn;
  private final Object m_connProxy;
  private final String m_text;
  /** Values of the PL/SQL variables by upper-case name: BigDecimal, BigDecimal[], STRUCT, byte[]... */
  private final Map<String, Object> m_vars = new HashMap<String, Object>();
  /** Declared type names of the variables by upper-case name. */
  private final Map<String, String> m_types = new HashMap<String, String>();
  /** Values of the ? out binds by position. */
  private final Map<Integer, Object> m_out = new HashMap<Integer, Object>();
  private boolean m_wasNull;

  public PlsqlBlock(Connection conn, Object connProxy, String text) {
    m_conn = conn;
    m_connProxy = connProxy;
    m_text = text;
  }

  public static boolean isBlock(String sql) {
    List<SqlAdapter.Tok> toks = SqlAdapter.tokenize(sql);
    for (SqlAdapter.Tok t : toks)
      if (t.m_kind != 'B')
        return t.is("DECLARE") || t.is("BEGIN");
    return false;
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    String name = method.getName();
    if (name.equals("registerOutParameter") || name.equals("close"))
      return null;
    if (name.equals("execute")) {
      run();
      return false;
    }
    if (name.equals("getConnection"))
      return m_connProxy;
    if (name.equals("wasNull"))
      return m_wasNull;
    if (name.equals("toString"))
      return m_text;
    if (name.equals("hashCode"))
      return System.identityHashCode(proxy);
    if (name.equals("equals"))
      return proxy == args[0];
    if (name.startsWith("get") && args != null && args.length == 1 && args[0] instanceof Integer) {
      Object v = m_out.get(args[0]);
      m_wasNull = v == null;
      if (name.equals("getBlob"))
        return v == null ? null : new SerialBlob((byte[]) v);
      if (name.equals("getDouble"))
        return v == null ? 0d : ((Number) v).doubleValue();
      if (name.equals("getObject"))
        return v;
    }
    throw new SQLFeatureNotSupportedException(name + " on a PL/SQL block");
  }

  private void run() throws SQLException {
    boolean body = false;
    int outIndex = 0;
    for (List<SqlAdapter.Tok> stm : statements()) {
      if (stm.get(0).is("DECLARE"))
        stm.remove(0);
      else if (stm.get(0).is("BEGIN")) {
        stm.remove(0);
        body = true;
      } else if (stm.get(0).is("END"))
        return;
      if (stm.isEmpty())
        continue;
      int assign = indexOf(stm, ":=");
      if (!body) {
        // name type [:= expr]
        m_types.put(stm.get(0).name(), stm.get(1).name());
        m_vars.put(stm.get(0).name(), assign < 0 ? null : eval(stm.subList(assign + 1, stm.size())));
      } else if (stm.get(0).is("SELECT")) {
        // SELECT items INTO v1, v2 FROM ...
        int into = indexOf(stm, "INTO");
        int from = indexOf(stm, "FROM");
        List<SqlAdapter.Tok> query = new ArrayList<SqlAdapter.Tok>(stm.subList(0, into));
        query.addAll(stm.subList(from, stm.size()));
        Object[] row = query(query);
        int col = 0;
        for (SqlAdapter.Tok t : stm.subList(into + 1, from))
          if (t.isName())
            m_vars.put(t.name(), row[col++]);
      } else if (assign >= 0) {
        Object value = eval(stm.subList(assign + 1, stm.size()));
        if (stm.get(0).m_text.equals("?"))
          m_out.put(++outIndex, value);
        else
          m_vars.put(stm.get(0).name(), value);
      } else {
        // pkg.proc(..., lob, ...): the BLOB variable gets the value of the call
        Object value = eval(stm);
        for (SqlAdapter.Tok t : stm)
          if (t.isName() && "BLOB".equals(m_types.get(t.name())))
            m_vars.put(t.name(), value);
      }
    }
  }

  /** The statements of the block as lists of tokens without blanks, split at ';'. */
  private List<List<SqlAdapter.Tok>> statements() {
    List<List<SqlAdapter.Tok>> result = new ArrayList<List<SqlAdapter.Tok>>();
    List<SqlAdapter.Tok> current = new ArrayList<SqlAdapter.Tok>();
    for (SqlAdapter.Tok t : SqlAdapter.tokenize(m_text)) {
      if (t.m_kind == 'B')
        continue;
      if (t.is(";")) {
        result.add(current);
        current = new ArrayList<SqlAdapter.Tok>();
      } else
        current.add(t);
    }
    return result;
  }

  private static int indexOf(List<SqlAdapter.Tok> toks, String text) {
    for (int i = 0; i < toks.size(); i++)
      if (toks.get(i).is(text))
        return i;
    return -1;
  }

  /** The value of an expression: a variable directly, else "select expr" with the variables bound. */
  private Object eval(List<SqlAdapter.Tok> expr) throws SQLException {
    if (expr.size() == 1 && expr.get(0).isName() && m_vars.containsKey(expr.get(0).name()))
      return m_vars.get(expr.get(0).name());
    List<SqlAdapter.Tok> select = new ArrayList<SqlAdapter.Tok>();
    select.add(new SqlAdapter.Tok('W', "select"));
    select.addAll(expr);
    return query(select)[0];
  }

  /** The first row of a query whose variables (and v(i) elements) become bind parameters. */
  private Object[] query(List<SqlAdapter.Tok> toks) throws SQLException {
    StringBuilder sql = new StringBuilder();
    List<Object> binds = new ArrayList<Object>();
    for (int i = 0; i < toks.size(); i++) {
      SqlAdapter.Tok t = toks.get(i);
      boolean dotted = (i > 0 && toks.get(i - 1).is(".")) || (i + 1 < toks.size() && toks.get(i + 1).is("."));
      if (t.isName() && !dotted && m_vars.containsKey(t.name())) {
        Object v = m_vars.get(t.name());
        if (i + 3 < toks.size() && toks.get(i + 1).is("(") && toks.get(i + 2).m_kind == 'N' && toks.get(i + 3).is(")")) {
          v = ((BigDecimal[]) v)[Integer.parseInt(toks.get(i + 2).m_text) - 1];
          i += 3;
        }
        binds.add(v);
        sql.append(" ?");
      } else {
        char last = sql.length() == 0 ? ' ' : sql.charAt(sql.length() - 1);
        if ((Character.isLetterOrDigit(last) || last == '_' || last == '"' || last == '\'')
            && "WQSN".indexOf(t.m_kind) >= 0)
          sql.append(' ');
        sql.append(t.m_text);
      }
    }
    PreparedStatement ps = m_conn.prepareStatement(SqlAdapter.adapt(sql.toString()));
    try {
      for (int i = 0; i < binds.size(); i++)
        ps.setObject(i + 1, binds.get(i));
      ResultSet rs = ps.executeQuery();
      if (!rs.next())
        throw new SQLException("ORA-01403: no data found");
      Object[] row = new Object[rs.getMetaData().getColumnCount()];
      for (int i = 0; i < row.length; i++) {
        Object v = rs.getObject(i + 1);
        if (v instanceof Array)
          v = JdbcWrappers.numbers((Object[]) ((Array) v).getArray());
        else if (v instanceof Blob)
          v = ((Blob) v).getBytes(1, (int) ((Blob) v).length());
        row[i] = v;
      }
      return row;
    } finally {
      ps.close();
    }
  }
}
