/*
 * Defines how 3D features are streamed from a theme and the tuple that each step yields. A
 * subclass's hasNext both advances and fills the public fields (id, data, geometry or
 * point/TIN/DEM block, colour, texture, LOD). next then copies the current field values into a new
 * Sdo3dTuple, so hasNext must be called before each next. A tuple derives its bounding box, label
 * point and a widened box from its geometry or block and its map-tile LOD. When the viewer enters
 * the widened box, getDetail supplies a new iterator for finer features through
 * SdoIteratorGenerator.
 */
package oracle.spatial.sdovis3d;

import java.util.Iterator;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.db.DbTheme;
import oracle.spatial.sdovis3d.db.DbThemeOfTINsByPyramidLevel;

public abstract class SdoIterator
implements Iterator
{

  public final DbTheme m_theme;

  /**
   * Cursor fields describe only the current feature: subclass hasNext writes them and next reads
   * them, and the next advance overwrites them.
   */
  public SdoId m_id;
  public String[] m_data;
  public JGeometry m_geom;
  public PcBlock m_pcBlock;
  public TINBlock m_TINBlock;
  public DEMBlock m_DEMBlock;
  public String m_color;
  public SdoId m_textureId;
  public float[] m_textureCoords;
  public SdoIteratorGenerator m_detail;
  public int m_lod;

  protected
  SdoIterator (DbTheme theme)
  {
	  
    m_theme = theme;
    
  }
  
  public abstract boolean
  hasNext ();

  /**
   * Always passes null as the detail generator, so tuples from this base method never report
   * detail; subclasses that support refinement override next.
   */
  @Override
  public Object
  next ()
  {    
    return new Sdo3dTuple(m_theme, m_id, m_data, m_geom, m_pcBlock, m_TINBlock, m_DEMBlock, m_color, m_textureId,
        m_textureCoords, null, m_lod);
  }

  /**
   * Does nothing and throws nothing; removal has no effect.
   */
  @Override
  public void
  remove ()
  {
  }
  
  public static class Sdo3dTupleBase
  {
    
    private final DbTheme m_theme;
    private final SdoId m_id;
    private final String[] m_data;
    
    public
    Sdo3dTupleBase (DbTheme theme, SdoId id, String[] data)
    {
      m_theme = theme;
      m_id = id;
      m_data = data;
    }
    
    public SdoId
    getId ()
    {
      return m_id;
    }
    
    public DbTheme
    getTheme ()
    {
      return m_theme;
    }
    
    public String
    getData (int index)
    {
      return m_data[index];
    }
    
    @Override
    public String
    toString ()
    {
      String string = "Feature <" + this.getTheme().getName() + ">:"
        + "\nID: " + this.getId().toString();
      // m_localDataColumns is indexed in step with m_data, so it needs at least as many entries as
      // there are data values.
      for (int iColumn = 0; iColumn < m_data.length; iColumn++)
      {
        DbTheme.DataColumn dc = m_theme.m_localDataColumns[iColumn];
        string += "\n" + dc.getName() + ": " + m_data[iColumn];
      }
      return string;
    }
    
    public String[]
    toStrings ()
    {
      // Two header lines come before one line per data column.
      String[] returnStrings = new String[m_data.length+2];
      returnStrings[0] = "Feature <" + this.getTheme().getName() + ">:";
      returnStrings[1] = "ID: " + this.getId().toString();
      for (int iColumn = 0; iColumn < m_data.length; iColumn++)
      {
        DbTheme.DataColumn dc = m_theme.m_localDataColumns[iColumn];
        returnStrings[iColumn+2] = dc.getName() + ": " + m_data[iColumn];
      }
      return returnStrings;
    }
    
    
  }

  public static class Sdo3dTuple
  extends Sdo3dTupleBase
  {
    
    private JGeometry m_geom;

    private final double[] m_labelPoint;

    private PcBlock m_pcBlock;
    private TINBlock m_TINBlock;
    private DEMBlock m_DEMBlock;

    private boolean m_geomDropped = false;

    private final String m_color;
    private final SdoId m_textureId;
    private final float[] m_textureCoords;
    private SdoIteratorGenerator m_detail;
    private final int m_mapTileLOD;
    
    private double[] m_mbr;

    private final double[] m_mbrTriggeringDensification;
    
    public
    Sdo3dTuple (
      DbTheme theme,
      SdoId id,
      String[] data,
      JGeometry geom,
      PcBlock pcBlock,
      TINBlock tinBlock,
      DEMBlock demBlock,
      String color,
      SdoId textureId,
      float[] textureCoords,
      SdoIteratorGenerator detail,
      int mapTileLod
    )
    { 
      super(theme, id, data);
      if (theme == null)
        throw new RuntimeException("Null theme");
      m_geom = geom;
      m_pcBlock = pcBlock;
      m_TINBlock = tinBlock;
      m_DEMBlock = demBlock;

      m_color = color;
      m_textureCoords = textureCoords;

      m_textureId = textureId;
      
      m_mapTileLOD = mapTileLod;
      
      // For a TIN-by-pyramid-level theme without a texture URL, TINBlock must be non-null, and
      // detail is dropped when its get_trlvl() returns true. With a texture URL the detail
      // generator is always kept. For other themes, detail is dropped only when a TINBlock is
      // present and get_trlvl() returns true.
      if (theme instanceof DbThemeOfTINsByPyramidLevel)
      {
        if (theme.getStyle().getTextureStyle().isTextureURLDefined() == null)
          m_detail = (tinBlock.get_trlvl() ? null : detail);
        else 
          m_detail = detail;
      }
      else
        m_detail = (tinBlock != null && tinBlock.get_trlvl() ? null : detail);
      
      // Without a geometry the MBR comes from the blocks, and later checks win: a DEM block
      // overrides a point block, which overrides a TIN block. If nothing is given, m_mbr stays
      // null and the length check below throws NullPointerException.
      if ( geom == null ) {
        if ( tinBlock != null )
          m_mbr = tinBlock.getMBR();
        if ( pcBlock != null )
          m_mbr = pcBlock.getMBR();
        if ( demBlock != null )
          m_mbr = demBlock.getMBR();
      }
      else
        m_mbr = geom.getMBR();
      
      // A 2D box [minX, minY, maxX, maxY] becomes [minX, minY, 0, maxX, maxY, 0].
      if (m_mbr.length == 4) {
        m_mbr = expand(m_mbr, 6);
        System.out.println("Mbr extent in 2D-> expanding to 3D!!");
      }
      
      // The label point is the centre of the box (an X range of 10 to 20 gives 15) and exists only
      // for tuples that carry a geometry.
      if
      (
        m_geom == null
      )
        m_labelPoint = null;
      else
        m_labelPoint = new double[]
          {
            (m_mbr[0] + m_mbr[3]) / 2,
            (m_mbr[1] + m_mbr[4]) / 2,
            (m_mbr[2] + m_mbr[5]) / 2
          };

      // m_mapTileLOD is assigned above, so both distances already use this tuple's LOD.
      double densificationDistance = getDensificationDistance();
      double horizDensificationDistance = getHorizDensificationDistance();
      // Example at LOD 15: the distance is 2^10 = 1024, so Z is widened by 1024 on each side,
      // while X and Y are widened by 1024/5/100000 = 0.002048.
      m_mbrTriggeringDensification = new double[]
        {
          m_mbr[0] - horizDensificationDistance,
          m_mbr[1] - horizDensificationDistance,
          m_mbr[2] - densificationDistance,
          m_mbr[3] + horizDensificationDistance,
          m_mbr[4] + horizDensificationDistance,
          m_mbr[5] + densificationDistance
        };
    }

    public JGeometry
    getGeom ()
    {
      // After any drop method, getGeom, getPcBlock and getTINBlock throw, while getDEMBlock
      // returns null; the MBR and label point stay available.
      if (m_geomDropped) throw new RuntimeException();
      return m_geom;
    }

    public void
    dropGeom ()
    {
      m_geomDropped = true;
    }

    public double[]
    getLabelPoint ()
    {
      return m_labelPoint;
    }
    
    public PcBlock
    getPcBlock ()
    {
      if (m_geomDropped) throw new RuntimeException();
      return m_pcBlock;
    }
    
    public TINBlock
    getTINBlock ()
    {
      if (m_geomDropped) throw new RuntimeException();
      return m_TINBlock;
    }
    
    public DEMBlock
    getDEMBlock ()
    {
      if( m_geomDropped ) return null;
      return m_DEMBlock;
    }
    
    /**
     * Also sets the shared drop flag, so getGeom and the other block getters are blocked as well.
     */
    public void
    dropPcBlock () 
    {
      m_pcBlock = null;
      m_geomDropped = true;
    }
    
    public void
    dropTINBlock () 
    {
      m_TINBlock = null;
      m_geomDropped = true;
    }

    public void
    dropDEMBlock () 
    {
      m_DEMBlock = null;
      m_geomDropped = true;
    }    

    public String
    getColor ()
    {
      return m_color;
    }

    public SdoId
    getTextureId ()
    {
      return m_textureId;
    }
    
    public float[]
    getTextureCoords ()
    {
      return m_textureCoords;
    }
    
    public double[]
    getMBR ()
    {
      return m_mbr;
    }
    
    public int
    getlod ()
    {
      return m_mapTileLOD;
    }
    
    public boolean
    hasDetail ()
    {
      return (m_detail != null);
    }

    public SdoIterator
    getDetail ()
    {
      // Each call asks the generator for a new iterator, so repeated calls start again from the
      // first child feature.
      return (m_detail == null ? null : m_detail.getIterator());
    }

    public int
    getLodOnMapTileScale ()
    {
      return m_mapTileLOD;
    }

    /**
     * Bands: 12 and below give 0, 13 gives 1, 14 gives 2, 15 to 18 give 3, and 19 and above give
     * 4.
     */
    public int
    getLodOnCityGmlScale ()
    {
      if (m_mapTileLOD <= 12)
        return 0;
      else if (m_mapTileLOD == 13)
        return 1;
      else if (m_mapTileLOD == 14)
        return 2;
      else if (m_mapTileLOD <= 18)
        return 3;
      else
        return 4;
    }

    public int
    getLodOnMapTileScale (int cityGmlLod)
    {
      // Returns the lowest map-tile LOD in each band of getLodOnCityGmlScale (0, 13, 14, 15, 19),
      // so passing the result back through that method returns the same CityGML LOD.
      switch (cityGmlLod)
      {
        case 0:
          return 0;
        case 1:
          return 13;
        case 2:
          return 14;
        case 3:
          return 15;
        case 4:
          return 19;
        default:
          throw new RuntimeException("CityGML LOD out of range: " + cityGmlLod);
      }
    }

    public double
    getDensificationDistance ()
    {
      // The distance halves with each level: LOD 0 gives 2^25 = 33554432 and LOD 18 gives 128.
      return Math.pow(2, (25 - m_mapTileLOD));
    }
    
    public int
    getLodOnMapTileScale (double densificationDistance)
    {
      // Inverse of getDensificationDistance: 1024 gives 25 - 10 = 15, and distances between powers
      // of two round to the nearest LOD.
      return (int)Math.round(25 - Math.log(densificationDistance)/Math.log(2));
    }

    private double
    getHorizDensificationDistance ()
    {
      return getDensificationDistance() / 5 / 100000;
    }
    
    public double[]
    getMbrTriggeringDensification ()
    {
      return m_mbrTriggeringDensification;
    }

    /** Tests whether the given point lies inside the box that triggers
      loading of more detailed geometry. */
    public boolean
    triggersDensification (Vis3dNavigation.Point3dSdo viewPoint)
    {
      double[] mbr = getMbrTriggeringDensification();
      // Bounds are inclusive, so a view point lying exactly on a face still triggers.
      if (viewPoint.getSdoX() < mbr[0]) return false;
      if (viewPoint.getSdoX() > mbr[3]) return false;
      if (viewPoint.getSdoY() < mbr[1]) return false;
      if (viewPoint.getSdoY() > mbr[4]) return false;
      if (viewPoint.getSdoZ() < mbr[2]) return false;
      if (viewPoint.getSdoZ() > mbr[5]) return false;

      return true;
    }
    
    private double[]
    expand (double[] inMbr,
            int mbrmaxelem) {
  
        double[] in = new double[mbrmaxelem];
        double[] out = new double[mbrmaxelem];
        System.arraycopy(inMbr,0,in,0,inMbr.length);
        
        for (int i = inMbr.length; i < mbrmaxelem; i++) {
           in[i] = 0.0;
        }
        // The input holds minX, minY, maxX, maxY, which are split across the min and max halves of
        // the 3D layout.
        out[0] = in[0];
        out[1] = in[1];
        out[2] = 0;
        out[3] = in[2];
        out[4] = in[3];
        out[5] = 0;
       return out;
    }

  }
  
  /**
   * Creates iterators on demand; a tuple keeps one so that each getDetail call yields a fresh
   * iterator.
   */
  public interface
  SdoIteratorGenerator
  {
    public SdoIterator
    getIterator ();
  }
}
