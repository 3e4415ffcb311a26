package oracle.spatial.sdovis3d.db;

import java.sql.SQLException;
import java.util.Vector;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;

/**
 * A foreign key: the source columns of a table refer to the target columns
 * of a target table. Either a constraint of the database, looked up by name,
 * or a logical key given column by column.
 */
public class ForeignKey {
// FIELDS
  private final String m_sourceTable;
  private final String m_targetTable;
  private final String[] m_sourceColumns;
  private final String[] m_targetColumns;
  private final String m_sourceTableOwner;
  private final String m_targetTableOwner;

// CONSTANTS
  public static final String[] STRING_ARRAY_PATTERN = new String[0];

  /**
   * One row per column of the constraint, in column order: the constrained table and
   * column, and the owner, table and column referred to at the same position.
   */
  private static final String QUERY_STRING_FK_COLUMNS =
    "select\n"+
    "  uc.table_name,\n"+
    "  ucc.column_name,\n"+
    "  rcc.owner,\n"+
    "  rcc.table_name,\n"+
    "  rcc.column_name\n"+
    "from\n"+
    "  all_constraints uc,\n"+
    "  all_cons_columns ucc,\n"+
    "  all_cons_columns rcc\n"+
    "where\n"+
    "  uc.owner = ? and\n"+
    "  uc.constraint_name = ? and\n"+
    "  uc.constraint_type = 'R' and\n"+
    "  ucc.owner = uc.owner and\n"+
    "  ucc.constraint_name = uc.constraint_name and\n"+
    "  rcc.owner = uc.r_owner and\n"+
    "  rcc.constraint_name = uc.r_constraint_name and\n"+
    "  rcc.position = ucc.position\n"+
    "order by\n"+
    "  ucc.position";

  protected static OraclePreparedStatement QUERY_STM_FK_COLUMNS;

  public static void prepareStatements() {
    try {
      QUERY_STM_FK_COLUMNS =
        (OraclePreparedStatement) Vis3DSchema.getSchema().getConnection().prepareStatement(QUERY_STRING_FK_COLUMNS);
    } catch(SQLException e) {
      throw new RuntimeException(e);
    }
  }

// CONSTRUCTORS
  /**
   * Looks up the foreign key constraint of the given name.
   * @param fkName name of the constraint
   * @param owner owner of the constraint and of its table
   */
  public ForeignKey(String fkName, String owner) {
    Vector<String> sourceColumns = new Vector<String>();
    Vector<String> targetColumns = new Vector<String>();
    String sourceTable = null;
    String targetTable = null;
    String targetTableOwner = null;
    try {
      QUERY_STM_FK_COLUMNS.setString(1, owner);
      QUERY_STM_FK_COLUMNS.setString(2, fkName);
      OracleResultSet rs = (OracleResultSet) QUERY_STM_FK_COLUMNS.executeQuery();
      while(rs.next()) {
        sourceTable = rs.getString(1);
        sourceColumns.add(rs.getString(2));
        targetTableOwner = rs.getString(3);
        targetTable = rs.getString(4);
        targetColumns.add(rs.getString(5));
      }
      rs.close();
    } catch(SQLException e) {
      throw new RuntimeException(e);
    }
    if(sourceColumns.size()==0) {
      throw new RuntimeException("Found no foreign key: "+QUERY_STRING_FK_COLUMNS+", params = "+owner+", "+fkName);
    }
    m_sourceTable = sourceTable;
    m_targetTable = targetTable;
    m_sourceColumns = sourceColumns.toArray(STRING_ARRAY_PATTERN);
    m_targetColumns = targetColumns.toArray(STRING_ARRAY_PATTERN);
    m_sourceTableOwner = owner;
    m_targetTableOwner = targetTableOwner;
  }

  /**
   * A logical foreign key, which need not exist as a constraint.
   * Column i of the source columns refers to column i of the target columns.
   */
  public ForeignKey(String sourceTable, String targetTable, String[] sourceColumns, String[] targetColumns,
                    String sourceTableOwner, String targetTableOwner) {
    m_sourceTable = sourceTable;
    m_targetTable = targetTable;
    m_sourceColumns = sourceColumns;
    m_targetColumns = targetColumns;
    m_sourceTableOwner = sourceTableOwner;
    m_targetTableOwner = targetTableOwner;
  }

// PUBLIC METHODS
  /**
   * Columns of the table holding the key.
   */
  public String[] getSourceColumns() {
    return m_sourceColumns;
  }

  /**
   * Columns of the referred table, in the order of the source columns.
   */
  public String[] getTargetColumns() {
    return m_targetColumns;
  }

  public String getTargetTableOwner() {
    return m_targetTableOwner;
  }

  public String getTargetTable() {
    return m_targetTable;
  }

  /**
   * OWNER.TABLE of the referred table.
   */
  public String getQualifiedTargetTable() {
    return m_targetTableOwner+"."+m_targetTable;
  }

  public String toString() {
    return m_sourceTableOwner+"."+m_sourceTable+" -> "+getQualifiedTargetTable();
  }
}
