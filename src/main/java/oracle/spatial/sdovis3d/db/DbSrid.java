/*
 * Resolves an integer SRID into a cached description of its coordinate reference system: its kind,
 * its compound components and its navigation object. findSRID(int) is the entry point. It returns
 * the one cached instance for an SRID, or builds one with the constructor, which runs the shared
 * prepared query and resolves compound components through findSRID again. The node-based findSRID
 * variants parse an XML attribute and fall back to NULL_SRID on any failure. prepareStatements
 * must run before the first uncached lookup, because the constructor uses the statement it
 * creates.
 */
package oracle.spatial.sdovis3d.db;

import java.sql.SQLException;
import java.util.HashMap;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.sdovis3d.Vis3dNavigation;
import oracle.spatial.sdovis3d.Vis3dNavigationCompoundGeographic;
import oracle.spatial.sdovis3d.Vis3dNavigationCompoundProjected;
import oracle.spatial.sdovis3d.Vis3dNavigationEngineering;
import oracle.spatial.sdovis3d.Vis3dNavigationGeocentric;
import oracle.spatial.sdovis3d.Vis3dNavigationGeographic2d;
import oracle.spatial.sdovis3d.Vis3dNavigationGeographic3d;
import oracle.spatial.sdovis3d.Vis3dNavigationProjected;
import oracle.spatial.sdovis3d.Vis3dNavigationVertical;

import org.w3c.dom.Node;

/**
   Describes the most important properties of a spatial reference system.
*/
public class DbSrid
{
  // the actual SRID
  public final int m_srid;
  /**
   * One of the CRS_KIND_* constants; it is used directly as an index into CRS_KIND_NAMES and
   * CRS_KIND_DEPENDENT_NAVIGATION.
   */
  public final int m_crsKind;

  // in case the SRID is a compound one, these are the
  // internal SRIDs (or null if not applicable)
  public final DbSrid m_horizontalComponent;
  public final DbSrid m_verticalComponent;

  // the navigation type for this SRID
  public final Vis3dNavigation m_navigation;

  /**
   * Kind codes run consecutively from 0 so they can index the two parallel arrays below; a new
   * kind needs an entry at the same position in both arrays.
   */
  public static final int CRS_KIND_PROJECTED = 0;
  public static final int CRS_KIND_GEOCENTRIC = 1;
  public static final int CRS_KIND_GEOGRAPHIC2D = 2;
  public static final int CRS_KIND_VERTICAL = 3;
  public static final int CRS_KIND_ENGINEERING = 4;
  public static final int CRS_KIND_COMPOUND_GEOG = 5;
  public static final int CRS_KIND_COMPOUND_PROJ = 6;
  public static final int CRS_KIND_GEOGRAPHIC3D = 7;

  // Must match above crs kinds
  public static final String[] CRS_KIND_NAMES = new String[]
    {
      "PROJECTED",
      "GEOCENTRIC",
      "GEOGRAPHIC2D",
      "VERTICAL",
      "ENGINEERING",
      "COMPOUND GEOGRAPHIC",
      "COMPOUND PROJECTED",
      "GEOGRAPHIC3D"
    };

  // Must match above crs kinds
  public static final Vis3dNavigation[] CRS_KIND_DEPENDENT_NAVIGATION =
    new Vis3dNavigation[]
    {
      new Vis3dNavigationProjected(),
      new Vis3dNavigationGeocentric(),
      new Vis3dNavigationGeographic2d(),
      new Vis3dNavigationVertical(),
      new Vis3dNavigationEngineering(),
      new Vis3dNavigationCompoundGeographic(),
      new Vis3dNavigationCompoundProjected(),
      new Vis3dNavigationGeographic3d()
    };

  /**
   * Holds every SRID resolved so far, keyed by SRID, so that findSRID hands out one shared
   * instance per SRID.
   */
  private static HashMap<Integer, DbSrid> m_srids = new HashMap<Integer, DbSrid>();

  // Use this for SRIDs that are null
  public static final DbSrid NULL_SRID = new DbSrid();


  // Lookup SRID kinds here
  private static final String m_queryStringSrid =
    "select coord_ref_sys_kind, nvl(CMPD_HORIZ_SRID, -1), nvl(CMPD_VERT_SRID, -1)" +
    " from sdo_coord_ref_sys where srid = ?";
  /**
   * Shared by every constructor call; its one bind parameter is the SRID, and it yields the kind
   * name and the horizontal and vertical component SRIDs, with -1 meaning none.
   */
  private static OraclePreparedStatement m_queryStmSrid;

  /**
   * Prepares the lookup query on the schema connection; a SQLException is rethrown unchecked.
   */
  static public void prepareStatements()
  {
    try
      {
        m_queryStmSrid = (OraclePreparedStatement)
          Vis3DSchema.getSchema().getConnection().prepareStatement(m_queryStringSrid);
      }
    catch (SQLException e)
      {
        throw new RuntimeException(e);
      }
  }

  /** Internal: creates an engineering NULL_SRID */
  protected DbSrid()
  {
    // NULL_SRID has SRID 0, engineering kind and no components, so its toString gives "0
    // (ENGINEERING)".
    m_srid = 0;
    m_crsKind = CRS_KIND_ENGINEERING;
    m_horizontalComponent = null;
    m_verticalComponent = null;
    m_navigation = CRS_KIND_DEPENDENT_NAVIGATION[m_crsKind];

    // Resets the shared lookup statement
    m_queryStmSrid = null;

  }

  /**
     Horizontal cell width for densifying edges in
     multi-resolution query.
     The same value is used for all projected CRS.
  */
  public double getHorizDensificationCellWidth()
  {
    double densificationFactor;

    // Geographic 2D and 3D kinds get 5, every other kind gets 1000000, and a kind outside 0 to 7
    // throws.
    switch (m_crsKind)
      {
      case CRS_KIND_PROJECTED: densificationFactor = 1000000; break;
      case CRS_KIND_GEOCENTRIC: densificationFactor = 1000000; break;
      case CRS_KIND_GEOGRAPHIC2D: densificationFactor = 5; break;
      case CRS_KIND_VERTICAL: densificationFactor = 1000000; break;
      case CRS_KIND_ENGINEERING: densificationFactor = 1000000; break;
      case CRS_KIND_COMPOUND_GEOG: densificationFactor = 1000000; break;
      case CRS_KIND_COMPOUND_PROJ: densificationFactor = 1000000; break;
      case CRS_KIND_GEOGRAPHIC3D: densificationFactor = 5; break;
      default: throw new RuntimeException();
      }

    return densificationFactor;
  }

  /** Looks up an SRID and returns its defining data.
   */
  public DbSrid(int srid)
  {
    m_srid = srid;

    try
      {
        String name;
        int horizSrid;
        int vertSrid;

        // Requires prepareStatements to have run; the result set is closed on both branches before
        // the findSRID calls below reuse the same statement.
        m_queryStmSrid.setInt(1, m_srid);

        OracleResultSet rset = (OracleResultSet) m_queryStmSrid.executeQuery();
        if (rset.next())
          {
            name = rset.getString(1);
            horizSrid = rset.getInt(2);
            vertSrid = rset.getInt(3);
            rset.close();
          }
        else
          {
            rset.close();

            throw new RuntimeException("SRID " + m_srid + " not found.");
          }

        // -1 means the kind is still undecided; the name loop runs only while it is -1, so a null
        // name never reaches name.equals.
        int crsKind = -1; // or unset

        // Engineering
        if (name == null)
          {
            crsKind = CRS_KIND_ENGINEERING;
          }

        // Lookup horizontal and vertical CRSs
        m_horizontalComponent = horizSrid > -1 ? findSRID(horizSrid) : null;
        // Components come from findSRID, so they are resolved and cached before this SRID itself
        // is cached.
        m_verticalComponent = vertSrid > -1 ? findSRID(vertSrid) : null;

        // Compound crs
        if (name != null && name.equals("COMPOUND"))
          {
            // Kind of compound CRS depends on kind of horizontal CRS
            switch (m_horizontalComponent.m_crsKind)
              {
              // For example, a compound CRS whose horizontal component is GEOGRAPHIC2D becomes
              // COMPOUND GEOGRAPHIC (5); any horizontal kind other than projected or geographic 2D
              // throws.
              case CRS_KIND_PROJECTED:
                crsKind = CRS_KIND_COMPOUND_PROJ;
                break;
              case CRS_KIND_GEOGRAPHIC2D:
                crsKind = CRS_KIND_COMPOUND_GEOG;
                break;
              default:
                throw new RuntimeException("Compound CRS cannot have horizontal CRS of type " +
                                           CRS_KIND_NAMES[m_horizontalComponent.m_crsKind]);
              }
          }

        // Geocentric, geographic2d, projected
        for (int iCrsKind = 0; iCrsKind < CRS_KIND_NAMES.length && crsKind == -1; iCrsKind++)
          {
            // Maps the name to its position in CRS_KIND_NAMES, so "GEOCENTRIC" gives 1; the match
            // is exact and case-sensitive.
            if (name.equals(CRS_KIND_NAMES[iCrsKind]))
              {
                crsKind = iCrsKind;
              }
          }

        // Only a non-null name that matched no entry reaches this point with -1.
        if (crsKind == -1)
          {
            throw new RuntimeException("SRID kind " + name + " invalid.");
          }

        m_crsKind = crsKind;
        // All instances of one kind share the same navigation object from the array.
        m_navigation = CRS_KIND_DEPENDENT_NAVIGATION[m_crsKind];
      }
    catch (SQLException e)
      {
        throw new RuntimeException(e);
      }
  }

  /**
     Wrapper for <PRE>findSRID(doc, "srid")</PRE>
     @see #findSRID(Node, String)
   */
  public static DbSrid findSRID(Node node)
  {
    return findSRID(node, "srid");
  }

  /**
     Looks up the srid attribute in the requested node.
     @param node the node in question
     @param attribute the name of the attribute
     @return the SRID in question, if found; otherwise <PRE>DbSrid.NULL_SRID</PRE>
  */
  public static DbSrid findSRID(Node node, String attribute)
  {
    int srid = -1; // null

    try
      {
        // A missing attribute makes getNamedItem return null and a non-numeric value makes
        // parseInt throw; both are caught, so srid="abc" yields NULL_SRID.
        Node sridNode = node.getAttributes().getNamedItem(attribute);
        srid = Integer.parseInt(sridNode.getNodeValue());
      }
    catch (Exception e)
      {
        return NULL_SRID;
      }

    // A parsed but unknown SRID is not caught here, so the constructor's RuntimeException
    // propagates to the caller.
    return findSRID(srid);
  }

  /**
     Looks up a reference system.
     Only one instance of a particular SRID is created.
     @param srid the actual SRID
     @return a <PRE>DbSRID</PRE> representing the spatial reference system in question
  */
  public static DbSrid findSRID(int srid)
  {
    // On a cache miss the database query runs; the new instance is stored only after construction
    // succeeds, so a failing SRID is queried again on every call.
    DbSrid sridObject = m_srids.get(srid);

    if (sridObject == null)
      {
        sridObject = new DbSrid(srid);

        m_srids.put(srid, sridObject);
      }

    return sridObject;
  }

  @Override
  public String toString()
  {
    // For example, SRID 4326 of kind 2 prints as "4326 (GEOGRAPHIC2D)".
    return m_srid + " (" + CRS_KIND_NAMES[m_crsKind] + ")";
  }
}
