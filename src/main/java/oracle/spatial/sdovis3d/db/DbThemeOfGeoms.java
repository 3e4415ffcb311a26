/*
 * Geometry theme that passes its arguments unchanged to DbTheme and implements SingleLODTheme
 * without adding members.
 */
package oracle.spatial.sdovis3d.db;

import oracle.xml.parser.v2.XMLDocument;

public class DbThemeOfGeoms extends DbTheme implements SingleLODTheme {

  protected DbThemeOfGeoms(String themeName, String themeOwner, String themeDescription, String[] qualifiedBaseTable,
          String geometryColumn, int themeType, XMLDocument physicalThemeMD) {
    super(themeName, themeOwner, themeDescription, qualifiedBaseTable, geometryColumn, themeType, physicalThemeMD);
  }
}
