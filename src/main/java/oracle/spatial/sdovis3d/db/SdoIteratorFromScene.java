/*
 * Chains one all-rows theme iterator per displayed theme of the scene into a single SdoIterator,
 * in the order the scene lists them. Every theme's result set is requested while the scene
 * iterator is being built, not when it is reached.
 */
package oracle.spatial.sdovis3d.db;

import java.util.Iterator;
import java.util.Vector;

import oracle.spatial.sdovis3d.SdoIterator;
import oracle.spatial.sdovis3d.SdoIteratorFromSdoIterators;

public class SdoIteratorFromScene extends SdoIteratorFromSdoIterators {

  public SdoIteratorFromScene(DbScene theScene, boolean iQueryImageIdOnly) {
    super(getThemeIterators(theScene, iQueryImageIdOnly));
  }
  
  private static Iterator<SdoIterator> getThemeIterators(DbScene theScene, boolean iQueryImageIdOnly) {
    Iterator iter = theScene.getDisplayedThemes();
    Vector result = new Vector();
    while ( iter.hasNext() ) {
      DbTheme theTheme = (DbTheme) iter.next();
      result.add(new SdoIteratorFromTheme(theTheme, iQueryImageIdOnly));
    }
    return result.iterator();
  }

}
