/*
 * Reads one block of point-cloud points from a BLOB into flat arrays and computes the block's 3D
 * bounding box. The constructor does all the work. It derives a fixed record size from the BLOB
 * length and uses the theme's texture style to decide whether each record carries an
 * intensity/category value or RGB values. It then reads every record in order as big-endian
 * doubles. The getters afterwards only return what the constructor stored.
 */
package oracle.spatial.sdovis3d;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import oracle.jdbc.LargeObjectAccessMode;
import oracle.jdbc.OracleBlob;
import oracle.spatial.sdovis3d.db.DbTheme;

public class PcBlock {

  protected final double[] m_coords;
  protected double[] m_categoryOrintensity;
  protected double[] m_rgb;

  private final int m_objId;
  private final int m_blkId;
  private final int m_dims;

  protected final DbTheme m_pcTheme;

  private final double[] m_mbr;

  /**
   * numPointsInBlk must be positive and the BLOB must hold that many equal-sized records; zero
   * makes the length division throw ArithmeticException, which is not caught here. SQL and I/O
   * failures are printed and rethrown as RuntimeException.
   */
  public PcBlock(int objId, int blkId, OracleBlob psi_points, int dims, DbTheme pcTheme, 
      int numPointsInBlk
  ) {
    
    m_objId = objId;
    m_blkId = blkId;
    m_dims = dims;
    m_pcTheme = pcTheme;

    // Capping at 3 makes dims minus coordDims the number of values that follow X, Y and Z; with
    // dims 6, each RGB point reads 3 colour values.
    int coordDims = (dims > 3 ? 3 : dims);
    
    try {
      // Integer division of the BLOB length by the point count: a 1000-byte BLOB holding 10 points
      // gives 100-byte records.
      int pointRecordLength  = (int)(psi_points.length()/numPointsInBlk); 
      
      System.out.println("pointRecordLength: " + pointRecordLength);
      
      psi_points.open(LargeObjectAccessMode.MODE_READONLY);
      InputStream is = psi_points.getBinaryStream();
      DataInputStream dis = new DataInputStream(is);

      m_coords = new double[3*numPointsInBlk];
      int colorMode = 0; // 0: no color values; 1: intensity or category; 2: RGB
      if ((m_pcTheme.getStyle().getTextureStyle().isIntensityColorDefined() != null)
          || (m_pcTheme.getStyle().getTextureStyle().isCategoryColorDefined() != null)) {
        m_categoryOrintensity = new double[numPointsInBlk];
        colorMode = 1; // there is only one value per a point
      } 
      // Tested after the intensity/category check, so when both are defined colorMode ends at 2
      // and only m_rgb is filled.
      if (m_pcTheme.getStyle().getTextureStyle().isRGBColorDefined() != null) {
        m_rgb = new double[3*numPointsInBlk];
        colorMode = 2;
      } 
      
      double minX= Double.MAX_VALUE;
      double maxX= -Double.MAX_VALUE;
      double minY= Double.MAX_VALUE;
      double maxY= -Double.MAX_VALUE;
      double minZ= Double.MAX_VALUE;
      double maxZ= -Double.MAX_VALUE;
      double x, y, z;
      int colorIdx = 0;
      for
      (
        int i=0;
        i<numPointsInBlk;
        i++
      ) {
        // coordinates of a 3D point
        int k = 3;
        m_coords[3 * i + 0] = dis.readDouble();
        m_coords[3 * i + 1] = dis.readDouble();
        m_coords[3 * i + 2] = dis.readDouble();
        if (colorMode == 1 ) { // intensity or category
          m_categoryOrintensity[colorIdx] = dis.readDouble(); 
          k++;
          colorIdx++;
        } 
        if (colorMode == 2) { // rgb color
          for(int j=0;j<m_dims-coordDims;j++) {
            m_rgb[colorIdx] = dis.readDouble(); 
            k++;
            colorIdx++;
          }
        }
        // k counts the doubles already read in this record, and the final 8 bytes are left for the
        // trailing value. Example: 64-byte records with one intensity value give k = 4, so 64-8-32
        // = 24 bytes are skipped and the trailing read ends exactly at the next record.
        if ( 8*k < pointRecordLength-8 ) {
          dis.skipBytes(pointRecordLength-8-8*k);
          if ( i == 0 )
            System.out.println("Skipping " + (pointRecordLength-8-8*k) + " bytes per point...");
        }

        // trailing value of each point record is not used
        dis.readDouble();

        x = m_coords[3 * i + 0];
        y = m_coords[3 * i + 1];
        z = m_coords[3 * i + 2];
        
        // Bounding box of the block
        if ( minX > x ) {
          minX = x;
        }
        if ( maxX < x ) {
          maxX = x;
        }
        if ( minY > y ) {
          minY = y;
        }
        if ( maxY < y ) {
          maxY = y;
        }
        if ( minZ > z ) {
          minZ = z;
        }
        if ( maxZ < z ) {
          maxZ = z;
        }
        
      }

      // The layout is min X, Y, Z followed by max X, Y, Z, the same 6-element order that
      // Sdo3dTuple indexes.
      m_mbr = new double[6];
      m_mbr[0] = minX;
      m_mbr[3] = maxX;
      m_mbr[1] = minY;
      m_mbr[4] = maxY;
      m_mbr[2] = minZ;
      m_mbr[5] = maxZ;
      is.close();
      psi_points.close();

    } catch (SQLException e) {
        e.printStackTrace();
        throw new RuntimeException(e);
    } catch (IOException e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }

  }
  

  public int getObjId() {
    return m_objId;
  }

  public int getBlkId() {
    return m_blkId;
  }

  public int getNumPoints() {
    // m_coords holds three coordinates per point
    return m_coords.length/3;
  }
  
  /**
   * Returns the internal array itself, so a caller's changes show up in this block.
   */
  public double[] getMBR() {
    return m_mbr;
  }
  
}
