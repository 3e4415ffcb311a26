/*
 * Geometry theme that passes its arguments unchanged to DbTheme and implements SingleLODTheme
 * without adding members.
 */
package oracle.spatial.sdovis3d.db;

import oracle.xml.parser.v2.XMLDocument;

public class DbThemeOfGeoms extends DbTheme implements SingleLODTheme {

  protected DbThemeOfGeoms(String owner, String themeName, String themeDescription, String[] primaryKeyColumns,
          String geometryColumn, int numDimensions, XMLDocument physicalThemeMD) {
    super(owner, themeName, themeDescription, primaryKeyColumns, geometryColumn, numDimensions, physicalThemeMD);
  }
}
