// Stand-in for Oracle's oracle.jdbc.LargeObjectAccessMode (only the read-only mode is used).
package oracle.jdbc;

public enum LargeObjectAccessMode {
  MODE_READONLY
}
