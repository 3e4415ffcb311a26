package oracle.spatial.sdovis3d;

import oracle.spatial.sdovis3d.db.DbSrid;

/**
 * This is for reading (faster, no garbage collection, ...) of coordinates.
 */
public class TempGeomRepresentation {

   /**
    * We always have three dimensions with x and y mandatory.
    */
   private double[] m_coordinates = new double[1024 * 3];

   /**
    * Array for texture coordinates.
    */
   private float[] m_textureCoords = new float[2048];

   /**
    * how many coordinates per strip (just num only!) for strips i=1:til, num_i
    */
   private int[] m_stripCounts = new int[1024];

   /**
    * how many coordinates per subgeometry (just num only!) for sub_geom j=1:til,
    * num_j
    */
   private int[] m_contourCounts = new int[1024];

   /**
    * How many double values (X, Y, Z, X, Y, Z, ...) are currently in use within
    * coordinates array.
    */
   private int m_coordinatesLength = 0;

   /**
    * How many float values (U, V, U, V, ...) are currently in use within
    * texture coordinates array.
    */
   private int m_textureCoordsLength = 0;

   /**
    * How many integer values stored within strip counts.
    */
   private int m_stripCountsLength = 0;

   /**
    * How many integer values stored within contour counts.
    */
   private int m_contourCountsLength = 0;

   /**
    * Default constructor.
    */
   public TempGeomRepresentation() {
      // nothing to do yet
   }

   /**
    * Reset all lengths so the arrays can be reused.
    */
   public void reset() {
      m_coordinatesLength = 0;
      m_textureCoordsLength = 0;
      m_stripCountsLength = 0;
      m_contourCountsLength = 0;
   }

   /**
    * Create the array of coordinates with <code>m_coordinatesLength</code>
    * remaining content of coordinates.
    * 
    * @return the array with coordinates.
    */
   public double[] createCoordinateArray() {
      final double workingArray[] = new double[m_coordinatesLength];
      for (int i = 0; i < m_coordinatesLength; i++) {
         workingArray[i] = m_coordinates[i];
      }
      return workingArray;
   }

   /**
    * Create an array containing all <code>m_textureCoordsLength</code> float
    * elements stored in <code>m_textureCoords</code> for texture coordinates.
    * 
    * @return the array with the texture coordinates.
    */
   public float[] createTextureCoordinateArray() {
      final float textureCoords[] = new float[m_textureCoordsLength];
      for (int i = 0; i < m_textureCoordsLength; i++) {
         textureCoords[i] = m_textureCoords[i];
      }
      return textureCoords;
   }

   /**
    * Create an array containing all <code>m_stripCountsLength</code> int
    * elements stored in <code>m_stripCounts</code> for strip counts.
    * 
    * @return the array with the strip counts.
    */
   public int[] createStripCountArray() {
      final int stripCounts[] = new int[m_stripCountsLength];
      for (int i = 0; i < m_stripCountsLength; i++) {
         stripCounts[i] = m_stripCounts[i];
      }
      return stripCounts;
   }

   /**
    * Create an array containing all <code>m_contourCountsLength</code> int
    * elements stored in <code>m_contourCounts</code> for contour counts.
    * 
    * @return the array with the contour counts.
    */
   public int[] createContourCountArray() {
      final int contourCounts[] = new int[m_contourCountsLength];
      for (int i = 0; i < m_contourCountsLength; i++) {
         contourCounts[i] = m_contourCounts[i];
      }
      return contourCounts;
   }

   /**
    * Add x, y and z. After adding them, do srid transformation.
    * 
    * @param x first dim.
    * @param y second dim.
    * @param z third dim, 0.0 if there is no z.
    * @param srid the SRID theme to use for information about navigation etc.
    */
   public void addCoordinates(final double x, final double y, final double z,
           final DbSrid srid) {
      if (m_coordinates.length < (m_coordinatesLength + 3)) {
         final double[] coordinates = new double[m_coordinates.length * 2];
         for (int i = 0; i < m_coordinates.length; i++) {
            coordinates[i] = m_coordinates[i];
         }
         m_coordinates = coordinates;
      }
      m_coordinates[m_coordinatesLength++] = x;
      m_coordinates[m_coordinatesLength++] = y;
      m_coordinates[m_coordinatesLength++] = z;
      srid.m_navigation.tfmSdoToJ3dLocalCS(m_coordinates,
              m_coordinatesLength - 3);
   }

   /**
    * Add the values to the stored texture coordinates.
    * 
    * @param u the first texture coordinate.
    * @param v the second texture coordinate.
    */
   public void addTextureCoords(final float u, final float v) {
      if (m_textureCoords.length < (m_textureCoordsLength + 2)) {
         final float[] textureCoords = new float[m_textureCoords.length * 2];
         for (int i = 0; i < m_textureCoords.length; i++) {
            textureCoords[i] = m_textureCoords[i];
         }
         m_textureCoords = textureCoords;
      }
      m_textureCoords[m_textureCoordsLength++] = u;
      m_textureCoords[m_textureCoordsLength++] = v;
   }

   /**
    * Adds the number of added coordinates as the next entry of the strip array.
    * @param numberOfAddedCoordinates Number of added coordinates.
    */
   public void addStripCount(final int numberOfAddedCoordinates) {
      if (m_stripCounts.length < (m_stripCountsLength + 1)) {
         final int[] stripCounts = new int[m_stripCounts.length * 2];
         for (int i = 0; i < m_stripCounts.length; i++) {
            stripCounts[i] = m_stripCounts[i];
         }
         m_stripCounts = stripCounts;
      }
      m_stripCounts[m_stripCountsLength++] = numberOfAddedCoordinates;
   }

   /**
    * Adds a contour count entry.
    * 
    * @param numberOfAddedCoordinates Number of coordinates added to
    *           <code>m_coordinates</code>.
    */
   public void addContourCount(final int numberOfAddedCoordinates) {
      if (m_contourCounts.length < (m_contourCountsLength + 1)) {
         final int[] contourCounts = new int[m_contourCounts.length * 2];
         for (int i = 0; i < m_contourCounts.length; i++) {
            contourCounts[i] = m_contourCounts[i];
         }
         m_contourCounts = contourCounts;
      }
      m_contourCounts[m_contourCountsLength++] = numberOfAddedCoordinates;
   }

   /**
    * Sums the last two contour count entries and stores the sum at the second
    * last position.
    */
   public void mergeLast2ContourCounts() {
      m_contourCounts[m_contourCountsLength - 2] += m_contourCounts[m_contourCountsLength - 1];
      --m_contourCountsLength;
   }

}
