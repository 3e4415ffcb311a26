/*
 * Ties a theme's queries to the result-set iterator: each constructor asks the theme for a
 * different result set (within a tile, detail of one feature, around a center, or all rows) and
 * labels it with the matching tag. next packs the row loaded by the last hasNext into an
 * Sdo3dTuple. When the theme has a detail theme, it attaches a generator that can later open a
 * detail iterator for that feature one level of detail deeper.
 */
package oracle.spatial.sdovis3d.db;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.SdoId;
import oracle.spatial.sdovis3d.SdoIterator;
import oracle.spatial.sdovis3d.Vis3dNavigation;

public class SdoIteratorFromTheme extends SdoIteratorFromResultSet {
  
  protected static final String GEOM_TABLE_ALIAS = "F";
  protected static final String TEXTURE_BITMAP_TABLE_ALIAS = "TB";
  protected static final String TEXTURE_COORD_TABLE_ALIAS = "TC";

  protected final DbTheme m_theme;
  protected final JGeometry m_standardTileGeom;
	protected final SdoId m_generalizedFeatureId; 
	protected final Vis3dNavigation.Point3dSdo m_center;
	protected final boolean m_queryImageIdOnly;

  public static final String QUERY_TAG_ALL = "all";
  public static final String QUERY_TAG_AROUND_CENTER = "around center";
  public static final String QUERY_TAG_MORE_DETAIL = "more detail";
  public static final String QUERY_TAG_WITHIN_TILE = "within tile";

  /**
    Inner class modelling the Generator that lazily creates the detail iterator when you call getIterator()
  */
  public static class DetailIteratorGenerator implements SdoIteratorGenerator {

    private final DbTheme m_detailTheme;
		private final SdoId m_generalizedFeatureId;
		private final boolean m_queryImageIdOnly;
		private final int m_lod;
    
    protected DetailIteratorGenerator(DbTheme iDetailTheme, SdoId iGeneralizedFeatureId, boolean iQueryImageIdOnly, int iLOD) {
      // Rejecting a null theme here makes the failure surface when the tuple is built, not when
      // the detail iterator is requested.
      if ( iDetailTheme == null ) throw new RuntimeException("No NULL theme allowed as DetailTheme.");
      m_detailTheme = iDetailTheme;
      m_generalizedFeatureId = iGeneralizedFeatureId;
			m_queryImageIdOnly = iQueryImageIdOnly;
			m_lod = iLOD;
    }
  
    public SdoIterator getIterator() {
      SdoIterator iter = new SdoIteratorFromTheme(m_detailTheme, m_generalizedFeatureId, m_queryImageIdOnly);
      // Overrides the 1 set by the constructor, so each drill-down step carries its own depth.
      iter.m_lod = m_lod;
      return iter;
    }

  }  // end inner class DetailIteratorGenerator

  /**
    tag=QUERY_TAG_WITHIN_TILE
  */
  public SdoIteratorFromTheme(DbTheme iTheme, JGeometry iStandardTileGeom, boolean iQueryImageIdOnly) {
    super(iTheme, iTheme.getThemeDataResultSet(iStandardTileGeom, iQueryImageIdOnly), QUERY_TAG_WITHIN_TILE);
    m_theme = iTheme;
    m_standardTileGeom = iStandardTileGeom;
		m_generalizedFeatureId = null;
		m_center = null;
		m_queryImageIdOnly = iQueryImageIdOnly;
		// Top-level iterators start at level of detail 1; DetailIteratorGenerator raises it
		// afterwards.
		m_lod = 1;
  }

  
  /**
    tag=QUERY_TAG_MORE_DETAIL
  */
  public SdoIteratorFromTheme(DbTheme iTheme, SdoId iGeneralizedFeatureId, boolean iQueryImageIdOnly) {
    super(iTheme, iTheme.getThemeDataResultSet_Detail(iGeneralizedFeatureId, iQueryImageIdOnly), QUERY_TAG_MORE_DETAIL);
    m_theme = iTheme;
    m_standardTileGeom = null;
		m_generalizedFeatureId = iGeneralizedFeatureId;
		m_center = null;
		m_queryImageIdOnly = iQueryImageIdOnly;
		m_lod = 1;
  }

  /**
    tag=QUERY_TAG_AROUND_CENTER
   */
  public SdoIteratorFromTheme(DbTheme iTheme, Vis3dNavigation.Point3dSdo iCenter, boolean iQueryImageIdOnly) {
    super(iTheme, iTheme.getThemeDataResultSet(iCenter, iQueryImageIdOnly), QUERY_TAG_AROUND_CENTER);
    m_theme = iTheme;
    m_standardTileGeom = null;
		m_generalizedFeatureId = null;
		m_center = iCenter;
		m_queryImageIdOnly = iQueryImageIdOnly;
		m_lod = 1;
  }

  /**
    tag=QUERY_TAG_ALL
   */
  public SdoIteratorFromTheme(DbTheme iTheme, boolean iQueryImageIdOnly) {
    super(iTheme, iTheme.getThemeDataResultSet(iQueryImageIdOnly), QUERY_TAG_ALL);
    m_theme = iTheme;
    m_standardTileGeom = null;
		m_generalizedFeatureId = null;
		m_center = null;
		m_queryImageIdOnly = iQueryImageIdOnly;
		m_lod = 1;
  }

	/**
	 * Reads only fields filled by the last hasNext call and queries nothing itself, so calling it
	 * twice returns two tuples for the same row. The generator captures the current id, so each
	 * tuple drills into its own feature.
	 */
	public Object next() {
		return new Sdo3dTuple(m_theme, m_id, m_data,
													m_geom, m_pcBlock, m_TINBlock,
													 m_DEMBlock, m_color,
													m_textureId, m_textureCoords,
													(m_theme.m_detailTheme != null) ? new DetailIteratorGenerator(m_theme.m_detailTheme, m_id, m_queryImageIdOnly, m_lod + 1) : null,
													m_lod);

	}
  
}
