/*
 * Wraps an object input stream and returns a new stream-backed SdoIterator from each iterator()
 * call.
 */
package oracle.spatial.sdovis3d;

import java.io.ObjectInputStream;

public class Vis3DDeserializer
{
    private final ObjectInputStream m_is;

    public Vis3DDeserializer(ObjectInputStream is)
    {
        m_is = is;
    }

    public SdoIterator iterator()
    {
        return new SdoIteratorFromStream(null, m_is);
    }
}
