// Stand-in for Oracle's JDBC thin driver oracle.jdbc.driver.OracleDriver. It accepts
// jdbc:oracle:thin:@host:port:SID and jdbc:oracle:thin:@//host:port/SERVICE and opens the embedded
// H2 database named by the SID or service in the folder of the system property standin.db.dir
// (default: the working directory), in Oracle mode with AUTO_SERVER=TRUE; host and port are not
// contacted. The user is an H2 user (created with the given password if new) whose schema is the
// current one and what USER returns. On every connect the dictionary and the stand-in packages
// are made sure of (standin/dictionary.sql); the connection handed out is a proxy (JdbcWrappers).
package oracle.jdbc.driver;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.JdbcWrappers;

public class OracleDriver implements Driver {
  private static final Pattern URL =
    Pattern.compile("jdbc:oracle:thin:@(?://)?[^:/]*(?::\\d+)?[:/]([A-Za-z0-9_$#]+)");

  public Connection connect(String url, Properties info) throws SQLException {
    Matcher m = URL.matcher(url);
    if (!m.matches())
      return null;
    String dir = System.getProperty("standin.db.dir", System.getProperty("user.dir"));
    String h2Url = "jdbc:h2:file:" + new File(dir, m.group(1)).getAbsolutePath() + ";MODE=Oracle;AUTO_SERVER=TRUE";
    String user = info.getProperty("user").toUpperCase();
    String schema = "\"" + user.replace("\"", "\"\"") + "\"";
    Driver h2 = org.h2.Driver.load();
    Properties admin = new Properties();
    admin.setProperty("user", "SA");
    admin.setProperty("password", "");
    Connection a = h2.connect(h2Url, admin);
    try {
      PreparedStatement ps = a.prepareStatement("create user if not exists " + schema + " password ? admin");
      ps.setString(1, info.getProperty("password"));
      ps.execute();
      Statement s = a.createStatement();
      s.execute("create schema if not exists " + schema + " authorization " + schema);
      s.execute("set schema " + schema);
      s.execute("runscript from 'classpath:/standin/dictionary.sql'");
    } finally {
      a.close();
    }
    Properties login = new Properties();
    login.setProperty("user", user);
    login.setProperty("password", info.getProperty("password"));
    Connection c = h2.connect(h2Url, login);
    Statement s = c.createStatement();
    s.execute("set schema " + schema);
    s.execute("set schema_search_path " + schema + ", MDSYS, PUBLIC");
    s.close();
    return JdbcWrappers.connection(c);
  }

  public boolean acceptsURL(String url) {
    return URL.matcher(url).matches();
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() {
    return 11;
  }

  public int getMinorVersion() {
    return 2;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
