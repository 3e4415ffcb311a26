// Stand-in for Oracle Spatial's object types and operators in the database (MDSYS constructors,
// object attribute access, SDO_FILTER, SDO_NN, SDO_CS.TRANSFORM, SDO_GEOM.SDO_INTERSECTION,
// SDO_TIN_PKG.CLIP_TIN): Java static methods that dictionary.sql registers as H2 aliases.
// Geometries are STRUCTs of type SDO_GEOMETRY; only their bounding boxes are used (rectangles).
package standin;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.sql.STRUCT;

import org.h2.tools.SimpleResultSet;

public class Sdo {
  /** Radius of the sphere of the Web Mercator SRIDs. */
  private static final double R = 6378137;

  public static STRUCT sdoGeometry(BigDecimal gtype, BigDecimal srid, STRUCT point,
                                   BigDecimal[] elemInfo, BigDecimal[] ordinates) {
    Map<String, Object> a = new LinkedHashMap<String, Object>();
    a.put("SDO_GTYPE", gtype);
    a.put("SDO_SRID", srid);
    a.put("SDO_POINT", point);
    a.put("SDO_ELEM_INFO", elemInfo);
    a.put("SDO_ORDINATES", ordinates);
    return new STRUCT("SDO_GEOMETRY", a);
  }

  public static STRUCT sdoPointType(BigDecimal x, BigDecimal y, BigDecimal z) {
    Map<String, Object> a = new LinkedHashMap<String, Object>();
    a.put("X", x);
    a.put("Y", y);
    a.put("Z", z);
    return new STRUCT("SDO_POINT_TYPE", a);
  }

  /** SDO_ELEM_INFO_ARRAY, SDO_ORDINATE_ARRAY and SDO_NUMBER_ARRAY. */
  public static BigDecimal[] numberArray(BigDecimal... elems) {
    return elems;
  }

  private static Object attribute(STRUCT value, String path) {
    Object v = value;
    for (String name : path.split("\\."))
      v = v == null ? null : ((STRUCT) v).getAttribute(name);
    return v;
  }

  public static BigDecimal attrNum(STRUCT value, String path) {
    return (BigDecimal) attribute(value, path);
  }

  public static String attrStr(STRUCT value, String path) {
    Object v = attribute(value, path);
    return v == null ? null : v.toString();
  }

  public static BigDecimal[] attrArr(STRUCT value, String path) {
    return (BigDecimal[]) attribute(value, path);
  }

  public static STRUCT attrObj(STRUCT value, String path) {
    return (STRUCT) attribute(value, path);
  }

  /** SDO_FILTER: 'TRUE' if the bounding boxes meet (touching counts). */
  public static String sdoFilter(STRUCT geom, STRUCT window) {
    double[] a = mbr(geom);
    double[] b = mbr(window);
    boolean meet = a != null && b != null
      && a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    return meet ? "TRUE" : "FALSE";
  }

  /** SDO_NN without sdo_num_res: every row with a geometry is a neighbour. */
  public static String sdoNn(STRUCT geom, STRUCT query, String param, BigDecimal operatorId) {
    return geom != null && query != null ? "TRUE" : "FALSE";
  }

  /** SDO_GEOM.SDO_INTERSECTION of rectangles: the overlap as a closed 5-vertex polygon, or null. */
  public static STRUCT sdoIntersection(STRUCT g1, STRUCT g2, BigDecimal tolerance) {
    double[] a = mbr(g1);
    double[] b = mbr(g2);
    if (a == null || b == null)
      return null;
    double minX = Math.max(a[0], b[0]);
    double minY = Math.max(a[1], b[1]);
    double maxX = Math.min(a[2], b[2]);
    double maxY = Math.min(a[3], b[3]);
    if (minX > maxX || minY > maxY)
      return null;
    return sdoGeometry(BigDecimal.valueOf(2003), (BigDecimal) g1.getAttribute("SDO_SRID"), null,
                       numbers(1, 1003, 1),
                       numbers(minX, minY, maxX, minY, maxX, maxY, minX, maxY, minX, minY));
  }

  /**
   * SDO_CS.TRANSFORM: identity between geographic SRIDs (and between Web Mercator SRIDs),
   * longitude/latitude to and from spherical Web Mercator; anything else is not supported.
   */
  public static STRUCT transform(Connection conn, STRUCT geom, int srid) throws SQLException {
    if (geom == null)
      return null;
    int from = ((BigDecimal) geom.getAttribute("SDO_SRID")).intValue();
    int direction; // 0 identity, 1 to Mercator, -1 from Mercator
    if (from == srid || (isGeographic(conn, from) && isGeographic(conn, srid))
        || (isMercator(from) && isMercator(srid)))
      direction = 0;
    else if (isGeographic(conn, from) && isMercator(srid))
      direction = 1;
    else if (isMercator(from) && isGeographic(conn, srid))
      direction = -1;
    else
      throw new SQLException("ORA-13199: the stand-in cannot transform from SRID " + from + " to " + srid);
    STRUCT point = (STRUCT) geom.getAttribute("SDO_POINT");
    if (point != null) {
      double[] xy = project(((BigDecimal) point.getAttribute("X")).doubleValue(),
                            ((BigDecimal) point.getAttribute("Y")).doubleValue(), direction);
      point = sdoPointType(BigDecimal.valueOf(xy[0]), BigDecimal.valueOf(xy[1]),
                           (BigDecimal) point.getAttribute("Z"));
    }
    BigDecimal[] ords = (BigDecimal[]) geom.getAttribute("SDO_ORDINATES");
    if (ords != null) {
      int dims = dims(geom);
      ords = ords.clone();
      for (int i = 0; i + 1 < ords.length; i += dims) {
        double[] xy = project(ords[i].doubleValue(), ords[i + 1].doubleValue(), direction);
        ords[i] = BigDecimal.valueOf(xy[0]);
        ords[i + 1] = BigDecimal.valueOf(xy[1]);
      }
    }
    return sdoGeometry((BigDecimal) geom.getAttribute("SDO_GTYPE"), BigDecimal.valueOf(srid), point,
                       (BigDecimal[]) geom.getAttribute("SDO_ELEM_INFO"), ords);
  }

  /**
   * SDO_TIN_PKG.CLIP_TIN: the rows of the TIN's block table whose BLK_EXTENT overlaps the window's
   * bounding box with positive area and whose PCBLK_MIN_RES lies in [minRes, maxRes].
   */
  public static ResultSet clipTin(Connection conn, STRUCT tin, STRUCT window, BigDecimal minRes,
                                  BigDecimal maxRes) throws SQLException {
    SimpleResultSet result = new SimpleResultSet();
    result.addColumn("OBJ_ID", Types.NUMERIC, 38, 0);
    result.addColumn("BLK_ID", Types.NUMERIC, 38, 0);
    result.addColumn("BLK_EXTENT", Types.JAVA_OBJECT, 0, 0);
    result.addColumn("PCBLK_MIN_RES", Types.NUMERIC, 38, 0);
    result.addColumn("POINTS", Types.BLOB, 0, 0);
    result.addColumn("TRIANGLES", Types.BLOB, 0, 0);
    result.addColumn("TR_LVL", Types.NUMERIC, 38, 0);
    // H2 first asks for the columns only, on a connection with this URL
    if (tin == null || conn.getMetaData().getURL().equals("jdbc:columnlist:connection"))
      return result;
    double[] w = mbr(window);
    PreparedStatement ps = conn.prepareStatement(
      "select OBJ_ID, BLK_ID, BLK_EXTENT, PCBLK_MIN_RES, POINTS, TRIANGLES, TR_LVL from "
      + tin.getAttribute("BLK_TABLE") + " where OBJ_ID = ? and PCBLK_MIN_RES between ? and ?");
    ps.setBigDecimal(1, (BigDecimal) tin.getAttribute("TIN_ID"));
    ps.setBigDecimal(2, minRes);
    ps.setBigDecimal(3, maxRes);
    ResultSet rs = ps.executeQuery();
    while (rs.next()) {
      double[] b = mbr((STRUCT) rs.getObject(3));
      if (w != null && b != null && b[0] < w[2] && w[0] < b[2] && b[1] < w[3] && w[1] < b[3])
        result.addRow(rs.getBigDecimal(1), rs.getBigDecimal(2), rs.getObject(3), rs.getBigDecimal(4),
                      rs.getBlob(5), rs.getBlob(6), rs.getBigDecimal(7));
    }
    ps.close();
    return result;
  }

  /** The bounding box (minX, minY, maxX, maxY) of a geometry, or null. */
  static double[] mbr(STRUCT geom) {
    if (geom == null)
      return null;
    STRUCT point = (STRUCT) geom.getAttribute("SDO_POINT");
    BigDecimal[] ords = (BigDecimal[]) geom.getAttribute("SDO_ORDINATES");
    if (ords == null && point == null)
      return null;
    if (ords == null)
      ords = new BigDecimal[] { (BigDecimal) point.getAttribute("X"), (BigDecimal) point.getAttribute("Y") };
    int dims = ords.length == 2 ? 2 : dims(geom);
    double[] box = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
    for (int i = 0; i + 1 < ords.length; i += dims) {
      box[0] = Math.min(box[0], ords[i].doubleValue());
      box[1] = Math.min(box[1], ords[i + 1].doubleValue());
      box[2] = Math.max(box[2], ords[i].doubleValue());
      box[3] = Math.max(box[3], ords[i + 1].doubleValue());
    }
    return box;
  }

  /** The dimension count of the gtype (2003 has 2, 3007 has 3), at least 2. */
  private static int dims(STRUCT geom) {
    BigDecimal gtype = (BigDecimal) geom.getAttribute("SDO_GTYPE");
    return gtype == null ? 2 : Math.max(2, gtype.intValue() / 1000);
  }

  static BigDecimal[] numbers(double... values) {
    BigDecimal[] result = new BigDecimal[values.length];
    for (int i = 0; i < values.length; i++)
      result[i] = BigDecimal.valueOf(values[i]);
    return result;
  }

  private static double[] project(double x, double y, int direction) {
    if (direction > 0)
      return new double[] { R * Math.toRadians(x), R * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(y) / 2)) };
    if (direction < 0)
      return new double[] { Math.toDegrees(x / R), Math.toDegrees(2 * Math.atan(Math.exp(y / R)) - Math.PI / 2) };
    return new double[] { x, y };
  }

  private static boolean isMercator(int srid) {
    return srid == 3857 || srid == 3785 || srid == 54004 || srid == 900913;
  }

  /** Geographic 2D or 3D, or compound over a geographic horizontal SRID. */
  private static boolean isGeographic(Connection conn, int srid) throws SQLException {
    PreparedStatement ps = conn.prepareStatement(
      "select coord_ref_sys_kind, cmpd_horiz_srid from MDSYS.SDO_COORD_REF_SYS where srid = ?");
    ps.setInt(1, srid);
    ResultSet rs = ps.executeQuery();
    String kind = rs.next() ? rs.getString(1) : null;
    int horizontal = kind == null ? 0 : rs.getInt(2);
    ps.close();
    if ("COMPOUND".equals(kind))
      return isGeographic(conn, horizontal);
    return "GEOGRAPHIC2D".equals(kind) || "GEOGRAPHIC3D".equals(kind);
  }
}
