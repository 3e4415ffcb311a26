// Stand-in for Oracle's oracle.spatial.util.Logger: prints messages to standard output.
package oracle.spatial.util;

public class Logger {
  private final String m_name;

  private Logger(String name) {
    m_name = name;
  }

  public static Logger getLogger(String name) {
    return new Logger(name);
  }

  public void info(String msg) {
    log("INFO", msg);
  }

  public void error(String msg) {
    log("ERROR", msg);
  }

  public void debug(String msg) {
    log("DEBUG", msg);
  }

  private void log(String level, String msg) {
    System.out.println(level + " " + m_name + ": " + msg);
  }
}
