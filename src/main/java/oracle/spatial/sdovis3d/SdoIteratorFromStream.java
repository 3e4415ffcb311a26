package oracle.spatial.sdovis3d;

import java.io.EOFException;
import java.io.ObjectInputStream;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.db.DbTheme;

public class SdoIteratorFromStream extends SdoIterator {

   /**
    * Creates an iterator reading its entries from an ObjectInputStream.
    * 
    * @param theDbTheme the Theme for obtaining data from a database.
    * @param is the ObjectInputStream to get data from.
    */
   protected SdoIteratorFromStream(final DbTheme theDbTheme,
           final ObjectInputStream is) {
      super(theDbTheme);
      m_is = is;
   }

   /**
    * How to obtain data from the ObjectInputStream.
    */
   private final ObjectInputStream m_is;

   /**
    * Attempts to set all necessary object references ({@link #m_id},
    * {@link #m_data}, {@link #m_geom}, and so on) via reading the next set of
    * objects from the ObjectInputStream. Better do <b>not </b> use this class
    * directly but obtain one as its superclass {@link SdoIterator}! If no more
    * data is available, the ObjectInputStream throws an exception.
    * Furthermore any object reference might be <code>null</code>.
    * 
    * @see oracle.spatial.sdovis3d.SdoIterator#hasNext()
    */
   public boolean hasNext() {

      // just try to read in all objects; the end of the stream ends the iteration
      try {
         m_id = new SdoId((String[])m_is.readObject());
         m_data = (String[])m_is.readObject();
         m_geom = (JGeometry)m_is.readObject();
         m_color = (String)m_is.readObject();
         final String[] textureIdParts = (String[])m_is.readObject();
         m_textureId = textureIdParts == null ? null : new SdoId(textureIdParts);
         m_textureCoords = (float[])m_is.readObject();
         // if read successful, there is next object available
         return true;
      }
      catch (EOFException e) {
         // Possible causes:
         // 1. Empty InputStream --> nothing to return
         // 2. Last object read previously --> nothing to return
      }
      catch (Exception e) {
         throw new RuntimeException(e);
      }
      // at the end of the stream there is no next object
      return false;
   }

}
