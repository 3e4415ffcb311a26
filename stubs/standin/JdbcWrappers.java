// Stand-in for the Oracle JDBC driver's connection, statement and result-set classes: a
// java.lang.reflect.Proxy handler around H2's objects that implements OracleConnection,
// OracleStatement, OraclePreparedStatement, OracleCallableStatement and OracleResultSet. It adapts
// every statement text (SqlAdapter), runs PL/SQL blocks (PlsqlBlock), gives number arrays as
// BigDecimal[] and adds getCLOB/getARRAY (null for SQL NULL).
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleStatement;
import oracle.sql.ARRAY;
import oracle.sql.CLOB;

public class JdbcWrappers implements InvocationHandler {
  private final Object m_target;
  /** The proxy of the connection the target belongs to (null while it is being made). */
  private Object m_connection;

  private JdbcWrappers(Object target, Object connection) {
    m_target = target;
    m_connection = connection;
  }

  public static OracleConnection connection(Connection conn) {
    JdbcWrappers handler = new JdbcWrappers(conn, null);
    OracleConnection proxy = (OracleConnection) proxy(OracleConnection.class, handler);
    handler.m_connection = proxy;
    return proxy;
  }

  private static Object proxy(Class<?> type, InvocationHandler handler) {
    return Proxy.newProxyInstance(OracleConnection.class.getClassLoader(), new Class<?>[] { type }, handler);
  }

  private Object wrap(Object o) {
    if (o instanceof CallableStatement)
      return proxy(OracleCallableStatement.class, new JdbcWrappers(o, m_connection));
    if (o instanceof PreparedStatement)
      return proxy(OraclePreparedStatement.class, new JdbcWrappers(o, m_connection));
    if (o instanceof Statement)
      return proxy(OracleStatement.class, new JdbcWrappers(o, m_connection));
    if (o instanceof ResultSet)
      return proxy(OracleResultSet.class, new JdbcWrappers(o, m_connection));
    return o;
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    String name = method.getName();
    boolean sqlArg = args != null && args.length > 0 && args[0] instanceof String;
    if (m_target instanceof Connection && sqlArg) {
      if (name.equals("prepareCall") && PlsqlBlock.isBlock((String) args[0]))
        return proxy(OracleCallableStatement.class, new PlsqlBlock((Connection) m_target, m_connection, (String) args[0]));
      if (name.startsWith("prepare"))
        args[0] = SqlAdapter.adapt((String) args[0]);
    }
    if (m_target instanceof Statement && sqlArg && (name.startsWith("execute") || name.equals("addBatch")))
      args[0] = SqlAdapter.adapt((String) args[0]);
    if (m_target instanceof Statement && name.equals("getConnection"))
      return m_connection;
    if (name.equals("equals"))
      return proxy == args[0];
    if (m_target instanceof ResultSet && name.equals("getCLOB")) {
      Clob c = ((ResultSet) m_target).getClob((Integer) args[0]);
      return c == null ? null : new CLOB(c);
    }
    if (m_target instanceof ResultSet && name.equals("getARRAY")) {
      Array a = ((ResultSet) m_target).getArray((Integer) args[0]);
      return a == null ? null : new ARRAY((Object[]) a.getArray());
    }
    Object result;
    try {
      // Methods that only the Oracle interfaces declare reach this line with a Method whose
      // declaring interface the H2 object does not implement, so Method.invoke throws
      // IllegalArgumentException. The Oracle driver implements them. The exceptions are getCLOB
      // and getARRAY, which are handled above. Methods inherited from the java.sql interfaces are
      // passed on to H2 as usual.
      result = method.invoke(m_target, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
    if (m_target instanceof ResultSet && name.equals("getArray") && result != null)
      return numberArray((Array) result);
    return wrap(result);
  }

  /** An Array like the given one whose getArray() gives BigDecimal[] for numbers. */
  private static Array numberArray(final Array array) throws java.sql.SQLException {
    final Object elems = numbers((Object[]) array.getArray());
    return (Array) Proxy.newProxyInstance(JdbcWrappers.class.getClassLoader(), new Class<?>[] { Array.class },
      new InvocationHandler() {
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
          if (method.getName().equals("getArray") && args == null)
            return elems;
          try {
            return method.invoke(array, args);
          } catch (InvocationTargetException e) {
            throw e.getCause();
          }
        }
      });
  }

  /** The elements as BigDecimal[] if they are all numbers (or null), else unchanged. */
  static Object[] numbers(Object[] elems) {
    BigDecimal[] result = new BigDecimal[elems.length];
    for (int i = 0; i < elems.length; i++) {
      Object e = elems[i];
      if (e instanceof BigDecimal || e == null)
        result[i] = (BigDecimal) e;
      else if (e instanceof Double || e instanceof Float)
        result[i] = BigDecimal.valueOf(((Number) e).doubleValue());
      else if (e instanceof Number)
        result[i] = BigDecimal.valueOf(((Number) e).longValue());
      else
        return elems;
    }
    return result;
  }
}
