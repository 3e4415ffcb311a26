// Stand-in for Oracle's oracle.spatial.geometry.JGeometry: an SDO_GEOMETRY value in Java (gtype,
// SRID, SDO_POINT, elem info, ordinates), its conversion from and to the SDO_GEOMETRY STRUCT, its
// bounding box and the spherical Web Mercator transforms (in place, on x and y).
package oracle.spatial.geometry;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.sql.STRUCT;

public class JGeometry implements Serializable {
  private static final long serialVersionUID = 1L;
  private static final double R = 6378137.0;

  private int m_gtype;
  private int m_srid;
  private double[] m_point;
  private int[] m_elemInfo;
  private double[] m_ordinates;

  public JGeometry(int gtype, int srid, int[] elemInfo, double[] ordinates) {
    m_gtype = gtype;
    m_srid = srid;
    m_elemInfo = elemInfo;
    m_ordinates = ordinates;
  }

  /** A 2-D point. */
  public JGeometry(double x, double y, int srid) {
    m_gtype = 2001;
    m_srid = srid;
    m_point = new double[] { x, y };
  }

  public static JGeometry load(STRUCT st) {
    if (st == null)
      return null;
    JGeometry g = new JGeometry(toInt((BigDecimal) st.getAttribute("SDO_GTYPE")),
                                toInt((BigDecimal) st.getAttribute("SDO_SRID")),
                                toInts((BigDecimal[]) st.getAttribute("SDO_ELEM_INFO")),
                                toDoubles((BigDecimal[]) st.getAttribute("SDO_ORDINATES")));
    STRUCT p = (STRUCT) st.getAttribute("SDO_POINT");
    if (p != null && p.getAttribute("X") != null) {
      BigDecimal z = (BigDecimal) p.getAttribute("Z");
      g.m_point = g.getDimensions() >= 3 || z != null ? new double[3] : new double[2];
      g.m_point[0] = ((BigDecimal) p.getAttribute("X")).doubleValue();
      g.m_point[1] = ((BigDecimal) p.getAttribute("Y")).doubleValue();
      if (g.m_point.length > 2)
        g.m_point[2] = z == null ? Double.NaN : z.doubleValue();
    }
    return g;
  }

  /**
   * conn is not used in this stub, which builds the STRUCT in memory from the fields; Oracle's
   * JGeometry.store uses the connection to build the database object.
   */
  public static STRUCT store(JGeometry g, Connection conn) throws SQLException {
    Map<String, Object> attrs = new LinkedHashMap<String, Object>();
    attrs.put("SDO_GTYPE", BigDecimal.valueOf(g.m_gtype));
    attrs.put("SDO_SRID", g.m_srid == 0 ? null : BigDecimal.valueOf(g.m_srid));
    STRUCT point = null;
    if (g.m_point != null) {
      Map<String, Object> p = new LinkedHashMap<String, Object>();
      p.put("X", toDecimal(g.m_point[0]));
      p.put("Y", toDecimal(g.m_point[1]));
      p.put("Z", g.m_point.length > 2 ? toDecimal(g.m_point[2]) : null);
      point = new STRUCT("SDO_POINT_TYPE", p);
    }
    attrs.put("SDO_POINT", point);
    BigDecimal[] elemInfo = null;
    if (g.m_elemInfo != null) {
      elemInfo = new BigDecimal[g.m_elemInfo.length];
      for (int i = 0; i < elemInfo.length; i++)
        elemInfo[i] = BigDecimal.valueOf(g.m_elemInfo[i]);
    }
    attrs.put("SDO_ELEM_INFO", elemInfo);
    BigDecimal[] ordinates = null;
    if (g.m_ordinates != null) {
      ordinates = new BigDecimal[g.m_ordinates.length];
      for (int i = 0; i < ordinates.length; i++)
        ordinates[i] = toDecimal(g.m_ordinates[i]);
    }
    attrs.put("SDO_ORDINATES", ordinates);
    return new STRUCT("SDO_GEOMETRY", attrs);
  }

  /** The geometry type without dimensions, e.g. 7 for 3007. */
  public int getType() {
    return m_gtype % 100;
  }

  public int getDimensions() {
    return m_gtype / 1000;
  }

  public int[] getElemInfo() {
    return m_elemInfo;
  }

  public double[] getOrdinatesArray() {
    return m_ordinates;
  }

  public double[] getPoint() {
    return m_point;
  }

  public void setSRID(int srid) {
    m_srid = srid;
  }

  /** [minX,minY,maxX,maxY] in 2-D, [minX,minY,minZ,maxX,maxY,maxZ] in 3-D. */
  public double[] getMBR() {
    int dims = Math.max(getDimensions(), 2);
    int n = Math.min(dims, 3);
    double[] mbr = new double[2 * n];
    Arrays.fill(mbr, 0, n, Double.POSITIVE_INFINITY);
    Arrays.fill(mbr, n, 2 * n, Double.NEGATIVE_INFINITY);
    if (m_point != null)
      for (int k = 0; k < n && k < m_point.length; k++)
        extend(mbr, n, k, m_point[k]);
    if (m_ordinates != null)
      for (int i = 0; i + dims <= m_ordinates.length; i += dims)
        for (int k = 0; k < n; k++)
          extend(mbr, n, k, m_ordinates[i + k]);
    return mbr;
  }

  private static void extend(double[] mbr, int n, int k, double v) {
    mbr[k] = Math.min(mbr[k], v);
    mbr[n + k] = Math.max(mbr[n + k], v);
  }

  /** Longitude/latitude in degrees to spherical Web Mercator, in place. */
  public void tfm_8307_to_PopularMercator(boolean flag) {
    transform(true);
  }

  /** Spherical Web Mercator to longitude/latitude in degrees, in place. */
  public void tfm_PopularMercator_to_8307(boolean flag) {
    transform(false);
  }

  private void transform(boolean toMercator) {
    if (m_point != null)
      transformXY(m_point, 0, toMercator);
    if (m_ordinates != null) {
      int dims = Math.max(getDimensions(), 2);
      for (int i = 0; i + 1 < m_ordinates.length; i += dims)
        transformXY(m_ordinates, i, toMercator);
    }
  }

  private static void transformXY(double[] a, int i, boolean toMercator) {
    if (toMercator) {
      a[i] = R * Math.toRadians(a[i]);
      a[i + 1] = R * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(a[i + 1]) / 2));
    } else {
      a[i] = Math.toDegrees(a[i] / R);
      a[i + 1] = Math.toDegrees(2 * Math.atan(Math.exp(a[i + 1] / R)) - Math.PI / 2);
    }
  }

  public String toString() {
    return "JGeometry(gtype=" + m_gtype + ", srid=" + m_srid + ", point=" + Arrays.toString(m_point)
      + ", elemInfo=" + Arrays.toString(m_elemInfo) + ", ordinates=" + Arrays.toString(m_ordinates) + ")";
  }

  private static int toInt(BigDecimal d) {
    return d == null ? 0 : d.intValue();
  }

  private static BigDecimal toDecimal(double v) {
    return Double.isNaN(v) ? null : BigDecimal.valueOf(v);
  }

  private static int[] toInts(BigDecimal[] a) {
    if (a == null)
      return null;
    int[] result = new int[a.length];
    for (int i = 0; i < a.length; i++)
      result[i] = a[i].intValue();
    return result;
  }

  private static double[] toDoubles(BigDecimal[] a) {
    if (a == null)
      return null;
    double[] result = new double[a.length];
    for (int i = 0; i < a.length; i++)
      result[i] = a[i].doubleValue();
    return result;
  }
}
