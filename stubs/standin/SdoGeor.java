// Stand-in for Oracle Spatial's GeoRaster package SDO_GEOR in the database:
// GETSPATIALDIMSIZES, GETCELLCOORDINATE and GETRASTERSUBSET, registered as H2 aliases.
//
// Layout of a GeoRaster:
// - the SDO_GEORASTER STRUCT has the attributes RASTERTYPE (number), SPATIALEXTENT (SDO_GEOMETRY
//   optimized rectangle minX,minY,maxX,maxY in the model SRID: the footprint of the raster),
//   RASTERDATATABLE (name of the raster data table in the same schema), RASTERID (number),
//   METADATA (null), ROW_DIM_SIZE and COLUMN_DIM_SIZE (cells at pyramid level 0).
// - pyramid level L has floor(ROW_DIM_SIZE / 2^L) rows and floor(COLUMN_DIM_SIZE / 2^L) columns;
//   row 0 is the north edge, column 0 the west edge, and cell (r, c) has its upper-left corner at
//   minX + c * width / columns, maxY - r * height / rows.
// - the raster data table has one row per block: RASTERID, PYRAMIDLEVEL, BANDBLOCKNUMBER,
//   ROWBLOCKNUMBER, COLUMNBLOCKNUMBER (numbers), BLOCKMBR (SDO_GEOMETRY whose 4 ordinates are the
//   inclusive cell window minRow, minCol, maxRow, maxCol of the block within its level) and
//   RASTERBLOCK (BLOB of 32-bit big-endian floats, row-major, exactly the BLOCKMBR window).
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.STRUCT;

public class SdoGeor {
  /** [rows, columns] of the raster at pyramid level 0. */
  public static BigDecimal[] getSpatialDimSizes(STRUCT georaster) {
    return new BigDecimal[] { (BigDecimal) georaster.getAttribute("ROW_DIM_SIZE"),
                              (BigDecimal) georaster.getAttribute("COLUMN_DIM_SIZE") };
  }

  /** [row, column] of the cell of the given pyramid level that holds the point (not clamped). */
  public static BigDecimal[] getCellCoordinate(Connection conn, STRUCT georaster, int level, STRUCT point)
    throws SQLException {
    STRUCT extent = (STRUCT) georaster.getAttribute("SPATIALEXTENT");
    BigDecimal srid = (BigDecimal) extent.getAttribute("SDO_SRID");
    if (srid != null)
      point = Sdo.transform(conn, point, srid.intValue());
    double[] box = Sdo.mbr(extent);
    double[] p = Sdo.mbr(point);
    int[] size = levelSize(georaster, level);
    double row = Math.floor((box[3] - p[1]) / ((box[3] - box[1]) / size[0]));
    double col = Math.floor((p[0] - box[0]) / ((box[2] - box[0]) / size[1]));
    return new BigDecimal[] { BigDecimal.valueOf((long) row), BigDecimal.valueOf((long) col) };
  }

  /**
   * The cells of the window (minRow, minCol, maxRow, maxCol) of a pyramid level, clipped to the
   * raster, as 32-bit big-endian floats, row-major. The band list and the old LOB are ignored.
   */
  public static Blob getRasterSubset(Connection conn, STRUCT georaster, int level, BigDecimal[] window,
                                     String bands, Blob lob) throws SQLException {
    int[] size = levelSize(georaster, level);
    int r0 = Math.max(0, window[0].intValue());
    int c0 = Math.max(0, window[1].intValue());
    int r1 = Math.min(size[0] - 1, window[2].intValue());
    int c1 = Math.min(size[1] - 1, window[3].intValue());
    int width = Math.max(0, c1 - c0 + 1);
    float[] cells = new float[Math.max(0, r1 - r0 + 1) * width];
    PreparedStatement ps = conn.prepareStatement(
      "select BLOCKMBR, RASTERBLOCK from " + georaster.getAttribute("RASTERDATATABLE")
      + " where RASTERID = ? and PYRAMIDLEVEL = ?");
    ps.setBigDecimal(1, (BigDecimal) georaster.getAttribute("RASTERID"));
    ps.setInt(2, level);
    ResultSet rs = ps.executeQuery();
    try {
      while (rs.next()) {
        BigDecimal[] mbr = (BigDecimal[]) ((STRUCT) rs.getObject(1)).getAttribute("SDO_ORDINATES");
        int br0 = mbr[0].intValue(), bc0 = mbr[1].intValue(), br1 = mbr[2].intValue(), bc1 = mbr[3].intValue();
        if (br0 > r1 || br1 < r0 || bc0 > c1 || bc1 < c0)
          continue;
        DataInputStream in = new DataInputStream(rs.getBlob(2).getBinaryStream());
        for (int r = br0; r <= br1; r++)
          for (int c = bc0; c <= bc1; c++) {
            float v = in.readFloat();
            if (r >= r0 && r <= r1 && c >= c0 && c <= c1)
              cells[(r - r0) * width + (c - c0)] = v;
          }
        in.close();
      }
    } catch (IOException e) {
      throw new SQLException(e);
    }
    ps.close();
    ByteBuffer bytes = ByteBuffer.allocate(cells.length * 4);
    bytes.asFloatBuffer().put(cells);
    Blob result = conn.createBlob();
    result.setBytes(1, bytes.array());
    return result;
  }

  /** [rows, columns] of a pyramid level. */
  private static int[] levelSize(STRUCT georaster, int level) {
    return new int[] { ((BigDecimal) georaster.getAttribute("ROW_DIM_SIZE")).intValue() >> level,
                       ((BigDecimal) georaster.getAttribute("COLUMN_DIM_SIZE")).intValue() >> level };
  }
}
