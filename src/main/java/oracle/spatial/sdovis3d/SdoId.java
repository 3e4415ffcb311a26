/*
 * Wraps an array of column values as a key whose equality and hash depend only on those values, so
 * ids can serve as map keys. It also builds a single-part id from a bracketed string and prints
 * ids as bracketed, comma-separated text with long values shortened.
 */
package oracle.spatial.sdovis3d;

/** Instances of this class represent identifiers of geometries, textures, etc.
  made of one or more column values. */
public class SdoId
{
  
  public final String m_id[];
  
  /**
   * Computed once in the constructor from the array as passed; it is not recomputed if the array's
   * elements change later.
   */
  private final int m_hashCode;
  
  public
  SdoId (String[] id)
  {
    m_id = id;
    m_hashCode = getHashCode(id);
  }
  
  /**
   * Example: parts hashing to 10 and 21 give 31 / 2 = 15. An empty array throws
   * ArithmeticException at the division, and a null part throws NullPointerException. Summing in a
   * long keeps the running total from overflowing int.
   */
  private int
  getHashCode (String[] str_id)
  { 
    // average of the hash codes of the parts
    long s = 0;
    for (int i=0; i<str_id.length; i++)
      s += str_id[i].hashCode();
    s /= str_id.length;
    
    return (int)s;
  }
  
  public boolean
  equals (Object o)
  {
    if (!(o instanceof SdoId)) return false;
    
    SdoId other_id = (SdoId)o;
    // The cheap hash test comes first; equal parts always give equal averages, so this check never
    // rejects a true match.
    if (other_id.m_hashCode != this.m_hashCode) return false;
    if (other_id.m_id.length != this.m_id.length) return false;
    for (int i=0; i<m_id.length; i++)
      if (!other_id.m_id[i].equals(m_id[i])) return false;
    return true;
  }
  
  public int
  hashCode ()
  {
    return m_hashCode;
  }
  
  public static SdoId
  transformTextureIdStringToTextureId (String textureIdString)
  {
    // Strips the enclosing brackets, e.g. "[414]" becomes "414".
    return new SdoId(new String[]{textureIdString.substring(1,
      textureIdString.length()-1)});
  }
  
  private String
  getAbbreviatedColumnValue (int i, int maxColStrLength)
  {
    String colValString = "";
    // Values longer than maxColStrLength keep maxColStrLength-3 characters plus "...", so the
    // result is exactly maxColStrLength long; with a limit of 8, "abcdefghij" becomes "abcde...".
    if (m_id[i].length() > maxColStrLength)
      colValString = m_id[i].substring(0, maxColStrLength - 3) + "...";
    else
      colValString = m_id[i];
    
    return colValString;
  }
  
  public String
  toString (int maxColStrLength)
  {
    String toStringBuf = getAbbreviatedColumnValue(0, maxColStrLength);
      
    for (int iColumn = 1; iColumn < m_id.length; iColumn++)
      toStringBuf += ", " + getAbbreviatedColumnValue(iColumn, maxColStrLength);
    
    return ("[" + toStringBuf + "]");
  }
  
  public String
  toString ()
  {
    return toString(4096);
  }
}
