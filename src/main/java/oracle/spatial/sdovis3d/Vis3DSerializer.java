/*
 * Writes spatial records to an object stream as a fixed sequence of objects per record, taken
 * either from parallel iterators or from an SdoIterator. A reader must read the same objects in
 * the same order. main only builds a list of 1000 strings and prints its size.
 */
package oracle.spatial.sdovis3d;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Vector;

import oracle.spatial.geometry.JGeometry;

public class Vis3DSerializer
        {

    /**
     * Advances the six iterators in lock-step, writing id, geometry, color, texture id, texture
     * URL and texture coordinates for each record. The loop stops when geometryIter is exhausted;
     * every other iterator must have at least as many elements, or next() throws
     * NoSuchElementException.
     */
    public static void streamSdo3d (Iterator<Integer>      idIter,
                                          Iterator<JGeometry>    geometryIter,
                                          Iterator<String>       colorIter,                                          
                                          Iterator<Integer>      textureIdIter,
                                          Iterator<URL>          textureIter,
                                          Iterator<double []>    textureCoordsIter,                                          
                                          ObjectOutputStream     out) throws IOException
        {
        while (geometryIter.hasNext())
            {
            final Integer               id       = idIter.next();
            final JGeometry             geometry = geometryIter.next();
            final String                color    = colorIter.next();
            final Integer               textureId = textureIdIter.next();
            final URL                   texture = textureIter.next();
            final double []             textureCoords = textureCoordsIter.next();

            out.writeObject(id);
            out.writeObject(geometry);
            out.writeObject(color);
            out.writeObject(textureId);
            out.writeObject(texture);
            out.writeObject(textureCoords);
            }
        }

    /**
     * Writes six objects per feature, as SdoIteratorFromStream reads them: id parts, data,
     * geometry, color, texture id parts (or null) and texture coordinates, taken from the
     * iterator's fields after each hasNext.
     */
    public static void streamSdo3d (SdoIterator        iterator, ObjectOutputStream     out) throws IOException
        {
        while (iterator.hasNext())
            {
            out.writeObject(iterator.m_id.m_id);
            out.writeObject(iterator.m_data);
            out.writeObject(iterator.m_geom);
            out.writeObject(iterator.m_color);
            out.writeObject( (iterator.m_textureId == null) ? null : iterator.m_textureId.m_id);
            out.writeObject(iterator.m_textureCoords);
            }
        }
    
    /**
     * Fills a list with "a0" through "a999" and prints its size, 1000.
     */
    public static void main (String [] args)
    {
        final Vector<String>     data = new Vector<String>();
        for (int i=0;i<1000; i++)
            data.add("a" + i);
        
        System.out.println(data.size());
    }
        }
