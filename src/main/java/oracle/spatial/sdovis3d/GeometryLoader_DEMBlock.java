/*
 * Turns DEM blocks into Java 3D Shape3D triangle meshes. Each vertex is converted to local Java 3D
 * coordinates, and the node's center and bounding radius are returned through j3dLocalCenter and
 * nodeRadiusPointer[0]. loadNode renders a block's own triangles, with optional elevation colors,
 * a fixed image texture or the block's single-tile texture, and generated normals. loadNodeBG also
 * appends triangles that carry the block's left, right and horizon exterior edges out to the tile
 * borders at height 0, plus corner patches; getcoordinatesExtrapolatedExtended sizes that buffer
 * and getTilePosition chooses the y direction. Its texture coordinates come from a per-axis linear
 * mapping built by computeCoefficients and applied by getTexturecoordinatesExtrapolated, and
 * loadNodeBG must store its block in m_demBlock before getTilePosition reads it.
 */
package oracle.spatial.sdovis3d;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;

import java.util.Enumeration;
import java.util.Set;

import javax.media.j3d.Appearance;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Color3b;

import oracle.spatial.sdovis3d.db.DbSrid;
import oracle.spatial.sdovis3d.db.DbTheme;
import oracle.spatial.sdovis3d.db.SharedDbTextures;

public class GeometryLoader_DEMBlock implements Cloneable
{

  /**
   * Single shared instance. loadNode writes m_ordinates and m_TexCoords and loadNodeBG writes
   * m_demBlock, so successive calls through this object overwrite each other's field state.
   */
  public static final GeometryLoader_DEMBlock LOADER = new GeometryLoader_DEMBlock();

  /**
   * Fixed seed, so the byte sequence drawn in loadNode repeats identically from one run to the
   * next.
   */
  protected java.util.Random rand = new java.util.Random(123);

  /**
   * Replaced on every loadNode call with demBlock.get_ordinates().
   */
  protected int [] m_ordinates;
  protected double [] m_heights;
  protected float[] m_textureCoords;
  protected java.awt.image.BufferedImage m_bImage;
  protected int[] m_blockmbrordinates;
  protected javax.media.j3d.Texture2D m_texture2D;
  /**
   * One TexCoord3f per vertex, rebuilt by loadNode in its generic textured mode.
   */
  protected javax.vecmath.TexCoord3f []m_TexCoords;
  protected javax.media.j3d.Appearance m_appearance;
  protected float [] m_texOrds1;
  protected float [] m_texOrds2;
  protected float [] m_texOrds3;
  protected float [] m_texOrds4;
  protected int [] m_texCoordSetMap;
  protected DbTheme m_dbTheme;
  protected TileMapBoundsinBlocks m_mapTile;
  /**
   * Block of the latest loadNodeBG call; getTilePosition reads it, so loadNodeBG assigns it before
   * anything else.
   */
  protected DEMBlock m_demBlock;
/**
 * Builds one Shape3D from the block's m_coords, read as consecutive xyz triples in which every
 * three vertices form a triangle. The vertices end up in local Java 3D coordinates, and their
 * bounding box gives the center and radius written to the out parameters.
 */
public Shape3D loadNode(DEMBlock demBlock, Vis3dNavigation.Point3dJ3dLocal j3dLocalCenter,
                              double[] nodeRadiusPointer, DbSrid srid, 
                              Appearance appearance, Color3b theColor, 
                              boolean colorWithElevation,
                              boolean filled, boolean withTexture,
                              boolean singleTileTexture, boolean withNormals) {

  // This is the block's own array, not a copy. The bounds loop reads the same slots back after
  // tfmSdoToJ3dLocalCS, so the conversion lands in demBlock.m_coords itself.
  double[] m_coords =  demBlock.m_coords;
  
  PolygonAttributes polyAttribs = new PolygonAttributes();
  
  if (filled)
    polyAttribs.setPolygonMode(PolygonAttributes.POLYGON_FILL);
  else
    polyAttribs.setPolygonMode(PolygonAttributes.POLYGON_LINE);

  // With culling off, triangles are drawn from both sides whatever their winding order.
  polyAttribs.setCullFace(PolygonAttributes.CULL_NONE);
  
  appearance.setPolygonAttributes(polyAttribs);

  // TRIANGLE_ARRAY groups every three consecutive vertices into one triangle, so the coordinate
  // array is expected to hold a multiple of nine values.
  GeometryInfo geomInfo = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);

  m_ordinates = demBlock.get_ordinates();
  
  if (colorWithElevation) {
    // One color per vertex. The z read here is still the unconverted elevation, because the
    // conversion loop runs afterwards.
    Color3b[] theColors = new Color3b[m_coords.length / 3];

    byte[] theBytes = new byte[3];
    for (int i = 0; i < theColors.length; i++) {
        // A null theColor selects per-vertex colors from the theme's elevation table; a non-null
        // one paints every vertex the same color.
        if (theColor == null) {
          rand.nextBytes(theBytes);

          theColors[i] = demBlock.m_demTheme.m_elevationColors.getColor(m_coords[3 * i + 2]);
        }
        else {
          theColors[i] = theColor;
        } 
    }
    geomInfo.setColors(theColors);
  }
 
  double minX = 0;
  double maxX = 0;
  double minY = 0;
  double maxY = 0;
  double minZ = Double.MAX_VALUE;
  double maxZ = Double.MIN_VALUE;
  
  for (int i= 0; i<  m_coords.length  ; i+=3) {
    srid.m_navigation.tfmSdoToJ3dLocalCS(m_coords, i);

    // The first vertex seeds all six bounds, so the initial values above never take part in a
    // comparison when there is at least one vertex.
    if (i == 0) {
      maxX = m_coords[0];
      maxY = m_coords[1];
      minX = m_coords[0];
      minY = m_coords[1];
      minZ = m_coords[2];
      maxZ = m_coords[2];
    }

    if (m_coords[i + 0] > maxX) maxX = m_coords[i + 0];
    if (m_coords[i + 1] > maxY) maxY = m_coords[i + 1];          
    if (m_coords[i + 0] < minX) minX = m_coords[i + 0];
    if (m_coords[i + 1] < minY) minY = m_coords[i + 1];
    if (m_coords[i + 2] < minZ) minZ = m_coords[i + 2];
    if (m_coords[i + 2] > maxZ) maxZ = m_coords[i + 2];
  }

  // The center is the midpoint of the local axis-aligned box; for example, x 0..4, y 0..3 and z
  // 0..0 give (2, 1.5, 0).
  j3dLocalCenter.set(
      (minX + maxX) / 2, 
      (minY + maxY) / 2, 
      (minZ + maxZ) / 2);
                      
  // The radius is half the box diagonal, so the sphere encloses the box; for the box above it is
  // sqrt(16 + 9 + 0) / 2 = 2.5.
  nodeRadiusPointer[0] = Math.sqrt((maxX - minX) * (maxX - minX) +
                                   (maxY - minY) * (maxY - minY) +
                                   (maxZ - minZ) * (maxZ - minZ)) / 2;

  // Generic texture mode uses the FILE_TEXTURE image and copies the block's texture coordinates
  // into one TexCoord3f per vertex. getTextureCoordinates must return at least as many floats as
  // m_coords holds.
  if (filled && withTexture == true) {
    Texture2D texture = SharedDbTextures.urlTextureToTexture2D(FILE_TEXTURE);
    
    texture.setEnable(true);
                        
    appearance.setTexture(texture);

    m_TexCoords = new javax.vecmath.TexCoord3f[m_coords.length / 3];
    
    float [] textureCoordinates = new float[m_coords.length];
         
    textureCoordinates = demBlock.getTextureCoordinates();
 
    int j = 0; 
    int i = 0;
  
    for (int s = 0; s < m_coords.length; s+=3) {                 
      m_TexCoords[i] = new javax.vecmath.TexCoord3f(textureCoordinates[j], 
                                                    textureCoordinates[j+1], 
                                                        textureCoordinates[j+2]);
      j += 3;
      i++;
    }
  
    // One texture coordinate set with three components, matching the TexCoord3f triples.
    geomInfo.setTextureCoordinateParams(1, 3);
    geomInfo.setTextureCoordinates(0, m_TexCoords);
  }
    // This branch runs after the generic one, so when both apply, the block's own texture and its
    // flat coordinate array replace what was set above for set 0.
    if (filled && singleTileTexture && demBlock.isinOneTile()) {
      m_texture2D = demBlock.getTexture2D();

      appearance.setTexture(m_texture2D);
   
      float [] textureCoordinates = new float[m_coords.length];
  
      textureCoordinates = demBlock.getTextureCoordinates();

      geomInfo.setTextureCoordinateParams(1,3);
      geomInfo.setTextureCoordinates(0,textureCoordinates);                    
  }           
  
  // Set after the conversion loop, so the geometry holds local Java 3D positions.
  geomInfo.setCoordinates(m_coords);

  // NormalGenerator works on the GeometryInfo, so it must run after the coordinates are set and
  // before getGeometryArray.
  if (withNormals) {
    NormalGenerator ng = new NormalGenerator();

    ng.generateNormals(geomInfo);
  }

  // The cast relies on TRIANGLE_ARRAY input producing a TriangleArray.
  TriangleArray array = (TriangleArray)geomInfo.getGeometryArray();
  
  return new Shape3D(array, appearance);
}

/**
 * Builds a filled, textured mesh from the block's raster triangles and appends skirt triangles
 * that reach from each exterior edge to the tile border at z = 0, plus corner patches. Returns the
 * mesh as a one-element array and writes the center and radius to the out parameters.
 */
public Shape3D [] loadNodeBG(DbTheme thetheme,DEMBlock demBlock, Vis3dNavigation.Point3dJ3dLocal j3dLocalCenter,
                              double[] nodeRadiusPointer, DbSrid srid, 
                              Appearance appearance, Color3b theColor, 
                              boolean colorWithElevation,
                              boolean withNormals) {

  m_demBlock = demBlock;
  Shape3D[] shapes= new Shape3D[1];

  // Unconverted raster triangles. They seed the start of m_coordsExtrapolated and are never
  // converted themselves.
  double[] m_coords =  m_demBlock.getRasterBlockCoords();
  
  PolygonAttributes polyAttribs = new PolygonAttributes();
  
  polyAttribs.setPolygonMode(PolygonAttributes.POLYGON_FILL);

  polyAttribs.setCullFace(PolygonAttributes.CULL_NONE);
  
  appearance.setPolygonAttributes(polyAttribs);

  GeometryInfo geomInfo = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
           
  // Overwritten at the first vertex of the conversion loop below.
  double minX = Double.MAX_VALUE;
  double minY = Double.MAX_VALUE;
  double minZ = Double.MAX_VALUE;
  double maxX = Double.MIN_VALUE;
  double maxY = Double.MIN_VALUE;
  double maxZ = Double.MIN_VALUE;
 
   // The first pass only counts edges by their exact type string, so the arrays can be sized. The
   // second pass walks the same keys again and relies on the edge map being unchanged between the
   // passes.
   Enumeration elements = m_demBlock.getExteriorEdges().keys();
         
   int iEdgesLeft=0;
   int iEdgesRight=0;
   int iEdgesFront=0;
           
    while (elements.hasMoreElements()) {
     DEMBlock.Edges e = (DEMBlock.Edges)elements.nextElement(); 
     if(e.getEdgeType().equals("left"))iEdgesLeft+=1;
     if(e.getEdgeType().equals("right"))iEdgesRight+=1;
     if(e.getEdgeType().equals("horizon"))iEdgesFront+=1;
    }

   int i = 0;
   int j = 0;
   int k = 0;
           
    // These sizes are only tested for zero below.
    int sizeLeft=2*iEdgesLeft;
    int sizeRight=2*iEdgesRight;
    int sizeFront=2*iEdgesFront;
     
    double[] edgesLeft=null;
    double[] edgesRight=null;
    double[] edgesFront=null;

    // a side without edges gets a small placeholder edge
    if (sizeRight == 0 ) {
      edgesRight= new double[6];
      edgesRight[0]=0; edgesRight[1]=0; edgesRight[2]=0;
      edgesRight[3]=0.01;edgesRight[4]=0.01;edgesRight[5]=0.1;
      // edgesLeft is allocated here because this branch skips the allocation for both sides below.
      edgesLeft = new double[6*iEdgesLeft]; 
    }
  
  // When both counts are zero, the branch above and this one both run, leaving edgesLeft as the
  // placeholder and edgesRight as an empty array.
  if (sizeLeft == 0) {
    edgesLeft=new double[6];
    edgesLeft[0]=0; edgesLeft[1]=0;edgesLeft[2]=0;
    edgesLeft[3]=0.01;edgesLeft[4]=0.01;edgesLeft[5]=0.1;
    edgesRight = new double[6*iEdgesRight]; 
  }

            
   // Reached only when both sides have edges, so neither side gets a placeholder.
   if (sizeLeft !=0 && sizeRight!=0) {
    edgesLeft = new double[6*iEdgesLeft];
    edgesRight = new double[6*iEdgesRight]; 
   }

  // Each edge takes six doubles: x1, y1, z1 followed by x2, y2, z2.
  edgesFront = new double[6*iEdgesFront]; 
           
  // In the second pass, i, j and k are independent write offsets into the left, right and horizon
  // arrays, each advancing by six per edge.
  elements = m_demBlock.getExteriorEdges().keys();

  i = 0; j = 0; k = 0;
           
          while (elements.hasMoreElements()) {
     DEMBlock.Edges e = (DEMBlock.Edges)elements.nextElement(); 
       if(e.getEdgeType().equals("left")) {
           edgesLeft[i+0]=e.getx1(); edgesLeft[i+1]=e.gety1(); edgesLeft[i+2]=e.getz1();
           edgesLeft[i+3]=e.getx2(); edgesLeft[i+4]=e.gety2(); edgesLeft[i+5]=e.getz2(); 
           i+=6;
       }
       if(e.getEdgeType().equals("right")) {
           edgesRight[j+0]=e.getx1(); edgesRight[j+1]=e.gety1(); edgesRight[j+2]=e.getz1();
           edgesRight[j+3]=e.getx2(); edgesRight[j+4]=e.gety2(); edgesRight[j+5]=e.getz2();
           j+=6;
       }
       if(e.getEdgeType().equals("horizon")) {
           edgesFront[k+0]=e.getx1(); edgesFront[k+1]=e.gety1(); edgesFront[k+2]=e.getz1();
           edgesFront[k+3]=e.getx2(); edgesFront[k+4]=e.gety2(); edgesFront[k+5]=e.getz2();
           k+=6;
      }
 }
  
 // getTilePosition returns [smallest, largest, main tile value]. The local named ytop therefore
 // receives the smallest value, and ybottom the largest, or -1 when all values were equal.
 double[] arrayTile=getTilePosition();
        
 double ytop= arrayTile[0];
 double ybottom=arrayTile[1];
 double mainTile=arrayTile[2];

 
  // The buffer is sized by the same edge-count combinations that select the append branches below.
  double[] m_coordsExtrapolated=getcoordinatesExtrapolatedExtended(iEdgesLeft,iEdgesRight,iEdgesFront, m_coords);
  System.out.println("coordsNoExtrapolation length " +m_coords.length);
  System.out.println("coordsExtrapolated length "+m_coordsExtrapolated.length);
 // Block triangles come first. After this loop i equals m_coords.length and serves as the write
 // offset for every appended triangle.
 for (i= 0; i < m_coords.length; i+=3) {
    
   m_coordsExtrapolated[i + 0] = m_coords[i + 0];
   m_coordsExtrapolated[i + 1] = m_coords[i + 1];
   m_coordsExtrapolated[i + 2] = m_coords[i + 2];     
   
  }
 
 // the extra triangles are appended after the copied block coordinates
 k=0; 
    
  // Left skirts: for each left edge p1-p2, with A = (tile xmin, y1, 0) and B = (tile xmin, y2, 0),
  // the triangles (p2, p1, A) and (p2, A, B) fill the quad between the edge and the tile's
  // minimum-x border. Each edge adds 18 doubles.
  if (iEdgesLeft!=0 && iEdgesFront!=0 && iEdgesRight==0) {
   for (j=0; j<iEdgesLeft;j++) {

    m_coordsExtrapolated[i + 0] = edgesLeft[k + 3];
    m_coordsExtrapolated[i + 1] = edgesLeft[k + 4];
    m_coordsExtrapolated[i + 2] = edgesLeft[k + 5];
    m_coordsExtrapolated[i + 3] = edgesLeft[k + 0];
    m_coordsExtrapolated[i + 4] = edgesLeft[k + 1];
    m_coordsExtrapolated[i + 5] = edgesLeft[k + 2];
    m_coordsExtrapolated[i + 6] = m_demBlock.getXminTile4326();
    m_coordsExtrapolated[i + 7] = edgesLeft[k + 1];
    m_coordsExtrapolated[i + 8] = 0;
    m_coordsExtrapolated[i + 9] = edgesLeft[k + 3];
    m_coordsExtrapolated[i + 10] = edgesLeft[k + 4];
    m_coordsExtrapolated[i + 11] = edgesLeft[k + 5];
    m_coordsExtrapolated[i + 12] = m_demBlock.getXminTile4326();
    m_coordsExtrapolated[i + 13] = edgesLeft[k + 1];
    m_coordsExtrapolated[i + 14] = 0;
    m_coordsExtrapolated[i + 15] = m_demBlock.getXminTile4326();
    m_coordsExtrapolated[i + 16] = edgesLeft[k + 4];
    m_coordsExtrapolated[i + 17] = 0;               
               
  i+=18;   
  k+=6;

 }   
  k=0; 
 }
        
 // The same skirt for right edges, built toward the tile's maximum x.
 if (iEdgesRight!=0 && iEdgesFront!=0 && iEdgesLeft==0) {
  for (j=0; j<iEdgesRight;j++){
    
   m_coordsExtrapolated[i + 0] = edgesRight[k + 3];
   m_coordsExtrapolated[i + 1] = edgesRight[k + 4];
   m_coordsExtrapolated[i + 2] = edgesRight[k + 5];
   m_coordsExtrapolated[i + 3] = edgesRight[k + 0];
   m_coordsExtrapolated[i + 4] = edgesRight[k + 1];
   m_coordsExtrapolated[i + 5] = edgesRight[k + 2];
   m_coordsExtrapolated[i + 6] = m_demBlock.getXmaxTile4326();
   m_coordsExtrapolated[i + 7] = edgesRight[k + 1];
   m_coordsExtrapolated[i + 8] = 0;
   m_coordsExtrapolated[i + 9] = edgesRight[k + 3];
   m_coordsExtrapolated[i + 10] = edgesRight[k + 4];
   m_coordsExtrapolated[i + 11] = edgesRight[k + 5];
   m_coordsExtrapolated[i + 12] = m_demBlock.getXmaxTile4326();
   m_coordsExtrapolated[i + 13] = edgesRight[k + 1];
   m_coordsExtrapolated[i + 14] = 0;
   m_coordsExtrapolated[i + 15] = m_demBlock.getXmaxTile4326();
   m_coordsExtrapolated[i + 16] = edgesRight[k + 4];
   m_coordsExtrapolated[i + 17] = 0;  
   
   i+=18;   
   k+=6; 

  }             
  
  k=0;
 }
              
 // Horizon strips for the left-edge case. If the main tile's value is the smallest one (the local
 // ytop), each edge is extended to the tile's minimum y; otherwise it goes to the maximum y, as
 // two triangles at z = 0.
 if (iEdgesLeft!=0 && iEdgesFront!=0 && iEdgesRight==0) {
   if (mainTile==ytop) {
    for (j=0; j<iEdgesFront;j++) {
          
  m_coordsExtrapolated[i + 0] = edgesFront[k + 0];
  m_coordsExtrapolated[i + 1] = edgesFront[k + 1];
  m_coordsExtrapolated[i + 2] = edgesFront[k + 2];
  m_coordsExtrapolated[i + 3] = edgesFront[k + 0];
  m_coordsExtrapolated[i + 4] = m_demBlock.getYminTile4326();
  m_coordsExtrapolated[i + 5] = 0;
  m_coordsExtrapolated[i + 6] = edgesFront[k + 3];
  m_coordsExtrapolated[i + 7] = m_demBlock.getYminTile4326();
  m_coordsExtrapolated[i + 8] = 0;
  m_coordsExtrapolated[i + 9] = edgesFront[k + 0];
  m_coordsExtrapolated[i + 10] = edgesFront[k + 1];
  m_coordsExtrapolated[i + 11] = edgesFront[k + 2];
  m_coordsExtrapolated[i + 12] = edgesFront[k + 3];
  m_coordsExtrapolated[i + 13] = m_demBlock.getYminTile4326();
  m_coordsExtrapolated[i + 14] = 0;
  m_coordsExtrapolated[i + 15] = edgesFront[k + 3];
  m_coordsExtrapolated[i + 16] = edgesFront[k + 4];
  m_coordsExtrapolated[i + 17] = edgesFront[k + 5]; 
  
  i+=18;   
  k+=6;
    }
 }
 
 else {
  for (j=0; j<iEdgesFront;j++) {
         
  m_coordsExtrapolated[i + 0] = edgesFront[k + 3];
  m_coordsExtrapolated[i + 1] = m_demBlock.getYmaxTile4326();
  m_coordsExtrapolated[i + 2] = 0;
  m_coordsExtrapolated[i + 3] = edgesFront[k + 3];
  m_coordsExtrapolated[i + 4] = edgesFront[k + 4];
  m_coordsExtrapolated[i + 5] = edgesFront[k + 5];
  m_coordsExtrapolated[i + 6] = edgesFront[k + 0];
  m_coordsExtrapolated[i + 7] = edgesFront[k + 1];
  m_coordsExtrapolated[i + 8] = edgesFront[k + 2];
  m_coordsExtrapolated[i + 9] = edgesFront[k + 3];
  m_coordsExtrapolated[i + 10] = m_demBlock.getYmaxTile4326();
  m_coordsExtrapolated[i + 11] = 0;
  m_coordsExtrapolated[i + 12] = edgesFront[k + 0];
  m_coordsExtrapolated[i + 13] = edgesFront[k + 1];
  m_coordsExtrapolated[i + 14] = edgesFront[k + 2];
  m_coordsExtrapolated[i + 15] = edgesFront[k + 0];
  m_coordsExtrapolated[i + 16] = m_demBlock.getYmaxTile4326();
  m_coordsExtrapolated[i + 17] = 0;
  
  i+=18;  
  k+=6;
    }
 }
}
                
k=0;
      
 // The same horizon strips for the right-edge case.
 if (iEdgesRight!=0 && iEdgesFront!=0 && iEdgesLeft==0) {
  if (mainTile==ytop) {
    for (j=0; j<iEdgesFront;j++) {  
                
  m_coordsExtrapolated[i + 0] = edgesFront[k + 0];
  m_coordsExtrapolated[i + 1] = edgesFront[k + 1];
  m_coordsExtrapolated[i + 2] = edgesFront[k + 2];
  m_coordsExtrapolated[i + 3] = edgesFront[k + 0];
  m_coordsExtrapolated[i + 4] = m_demBlock.getYminTile4326();
  m_coordsExtrapolated[i + 5] = 0;
  m_coordsExtrapolated[i + 6] = edgesFront[k + 3];
  m_coordsExtrapolated[i + 7] = m_demBlock.getYminTile4326();
  m_coordsExtrapolated[i + 8] = 0;
  m_coordsExtrapolated[i + 9] = edgesFront[k + 0];
  m_coordsExtrapolated[i + 10] = edgesFront[k + 1];
  m_coordsExtrapolated[i + 11] = edgesFront[k + 2];
  m_coordsExtrapolated[i + 12] = edgesFront[k + 3];
  m_coordsExtrapolated[i + 13] = m_demBlock.getYminTile4326();
  m_coordsExtrapolated[i + 14] = 0;
  m_coordsExtrapolated[i + 15] = edgesFront[k + 3];
  m_coordsExtrapolated[i + 16] = edgesFront[k + 4];
  m_coordsExtrapolated[i + 17] = edgesFront[k + 5];          
  
  i+=18;   
  k+=6;
  
    }
  }
 
   else {
      for (j=0; j<iEdgesFront;j++) {
             
  m_coordsExtrapolated[i + 0] = edgesFront[k + 3];
  m_coordsExtrapolated[i + 1] = m_demBlock.getYmaxTile4326();
  m_coordsExtrapolated[i + 2] = 0;
  m_coordsExtrapolated[i + 3] = edgesFront[k + 3];
  m_coordsExtrapolated[i + 4] = edgesFront[k + 4];
  m_coordsExtrapolated[i + 5] = edgesFront[k + 5];
  m_coordsExtrapolated[i + 6] = edgesFront[k + 0];
  m_coordsExtrapolated[i + 7] = edgesFront[k + 1];
  m_coordsExtrapolated[i + 8] = edgesFront[k + 2];
  m_coordsExtrapolated[i + 9] = edgesFront[k + 3];
  m_coordsExtrapolated[i + 10] = m_demBlock.getYmaxTile4326();
  m_coordsExtrapolated[i + 11] = 0;
  m_coordsExtrapolated[i + 12] = edgesFront[k + 0];
  m_coordsExtrapolated[i + 13] = edgesFront[k + 1];
  m_coordsExtrapolated[i + 14] = edgesFront[k + 2];
  m_coordsExtrapolated[i + 15] = edgesFront[k + 0];
  m_coordsExtrapolated[i + 16] = m_demBlock.getYmaxTile4326();
  m_coordsExtrapolated[i + 17] = 0;
  
  i+=18;   
  k+=6;  
  }
 }
     k=0;
 }
              
// Left edges only: skirts toward tile xmin, with no horizon strips and no corner patch.
if (iEdgesLeft!=0 && iEdgesFront==0 && iEdgesRight==0) {
 for (j=0; j<iEdgesLeft;j++) {

 m_coordsExtrapolated[i + 0] = edgesLeft[k + 3];
 m_coordsExtrapolated[i + 1] = edgesLeft[k + 4];
 m_coordsExtrapolated[i + 2] = edgesLeft[k + 5];
 m_coordsExtrapolated[i + 3] = edgesLeft[k + 0];
 m_coordsExtrapolated[i + 4] = edgesLeft[k + 1];
 m_coordsExtrapolated[i + 5] = edgesLeft[k + 2];
 m_coordsExtrapolated[i + 6] = m_demBlock.getXminTile4326();
 m_coordsExtrapolated[i + 7] = edgesLeft[k + 1];
 m_coordsExtrapolated[i + 8] = 0;
 m_coordsExtrapolated[i + 9] = edgesLeft[k + 3];
 m_coordsExtrapolated[i + 10] = edgesLeft[k + 4];
 m_coordsExtrapolated[i + 11] = edgesLeft[k + 5];
 m_coordsExtrapolated[i + 12] = m_demBlock.getXminTile4326();
 m_coordsExtrapolated[i + 13] = edgesLeft[k + 1];
 m_coordsExtrapolated[i + 14] = 0;
 m_coordsExtrapolated[i + 15] = m_demBlock.getXminTile4326();
 m_coordsExtrapolated[i + 16] = edgesLeft[k + 4];
 m_coordsExtrapolated[i + 17] = 0;
  
  
 k+=6;
 i+=18;
 }
}
 
 k=0;
        
 // Right edges only: skirts toward tile xmax, with no horizon strips and no corner patch.
 if (iEdgesRight!=0 && iEdgesFront==0 && iEdgesLeft==0) {
 for (j=0; j<iEdgesRight;j++) {

 m_coordsExtrapolated[i + 0] = edgesRight[k + 3];
 m_coordsExtrapolated[i + 1] = edgesRight[k + 4];
 m_coordsExtrapolated[i + 2] = edgesRight[k + 5];
 m_coordsExtrapolated[i + 3] = edgesRight[k + 0];
 m_coordsExtrapolated[i + 4] = edgesRight[k + 1];
 m_coordsExtrapolated[i + 5] = edgesRight[k + 2];
 m_coordsExtrapolated[i + 6] = m_demBlock.getXmaxTile4326();
 m_coordsExtrapolated[i + 7] = edgesRight[k + 1];
 m_coordsExtrapolated[i + 8] = 0;
 m_coordsExtrapolated[i + 9] = edgesRight[k + 3];
 m_coordsExtrapolated[i + 10] = edgesRight[k + 4];
 m_coordsExtrapolated[i + 11] =edgesRight[k + 5];
 m_coordsExtrapolated[i + 12] = m_demBlock.getXmaxTile4326();
 m_coordsExtrapolated[i + 13] = edgesRight[k + 1];
 m_coordsExtrapolated[i + 14] = 0;
 m_coordsExtrapolated[i + 15] = m_demBlock.getXmaxTile4326();
 m_coordsExtrapolated[i + 16] = edgesRight[k + 4];
 m_coordsExtrapolated[i + 17] = 0;  
  
   
 k+=6;
 i+=18;

 }
} 

k=0;
 
// Horizon edges only: strips go to tile ymax when mainTile equals the largest value and to tile
// ymin when it equals the smallest.
if (iEdgesFront!=0 && iEdgesRight==0 && iEdgesLeft==0) {
   if (mainTile==ybottom) {
  for (j=0; j<iEdgesFront;j++) {
         
  
  m_coordsExtrapolated[i + 0] = edgesFront[k + 3];
  m_coordsExtrapolated[i + 1] = m_demBlock.getYmaxTile4326();
  m_coordsExtrapolated[i + 2] = 0;
  m_coordsExtrapolated[i + 3] = edgesFront[k + 3];
  m_coordsExtrapolated[i + 4] = edgesFront[k + 4];
  m_coordsExtrapolated[i + 5] = edgesFront[k + 5];
  m_coordsExtrapolated[i + 6] = edgesFront[k + 0];
  m_coordsExtrapolated[i + 7] = edgesFront[k + 1];
  m_coordsExtrapolated[i + 8] = edgesFront[k + 2];
  m_coordsExtrapolated[i + 9] = edgesFront[k + 3];
  m_coordsExtrapolated[i + 10] = m_demBlock.getYmaxTile4326();
  m_coordsExtrapolated[i + 11] = 0;
  m_coordsExtrapolated[i + 12] = edgesFront[k + 0];
  m_coordsExtrapolated[i + 13] = edgesFront[k + 1];
  m_coordsExtrapolated[i + 14] = edgesFront[k + 2];
  m_coordsExtrapolated[i + 15] = edgesFront[k + 0];
  m_coordsExtrapolated[i + 16] = m_demBlock.getYmaxTile4326();
  m_coordsExtrapolated[i + 17] = 0;
  i+=18;
  k+=6;
  }
}
   if (mainTile==ytop) {
  // k is reset because the branch above may already have advanced it.
  k=0;
  for (j=0; j<iEdgesFront;j++) {
         
  m_coordsExtrapolated[i + 0] = edgesFront[k + 0];
  m_coordsExtrapolated[i + 1] = edgesFront[k + 1];
  m_coordsExtrapolated[i + 2] = edgesFront[k + 2];
  m_coordsExtrapolated[i + 3] = edgesFront[k + 0];
  m_coordsExtrapolated[i + 4] = m_demBlock.getYminTile4326();
  m_coordsExtrapolated[i + 5] = 0;
  m_coordsExtrapolated[i + 6] = edgesFront[k + 3];
  m_coordsExtrapolated[i + 7] = m_demBlock.getYminTile4326();
  m_coordsExtrapolated[i + 8] = 0;
  m_coordsExtrapolated[i + 9] = edgesFront[k + 0];
  m_coordsExtrapolated[i + 10] = edgesFront[k + 1];
  m_coordsExtrapolated[i + 11] = edgesFront[k + 2];
  m_coordsExtrapolated[i + 12] = edgesFront[k + 3];
  m_coordsExtrapolated[i + 13] = m_demBlock.getYminTile4326();
  m_coordsExtrapolated[i + 14] = 0;
  m_coordsExtrapolated[i + 15] = edgesFront[k + 3];
  m_coordsExtrapolated[i + 16] = edgesFront[k + 4];
  m_coordsExtrapolated[i + 17] = edgesFront[k + 5];
  i+=18;
  k+=6;
      }
   }
  }
 
 // Corner patch between the block and the tile's min-x corner. It also runs when all three edge
 // types are present, which is why that case reserves 36 extra doubles for two corners.
 if (iEdgesLeft!=0 && iEdgesFront!=0) {
   if (mainTile==ytop) {
    
  m_coordsExtrapolated[i + 0] = m_demBlock.getXminTile4326();
  m_coordsExtrapolated[i + 1] = m_demBlock.getYminTile4326();
  m_coordsExtrapolated[i + 2] = 0;
        
  // Scans every endpoint for a y exactly equal to ytop; the stride of 3 covers both points of each
  // edge. theY keeps the y index of the last match, so theY-1 and theY+1 address that point's x
  // and z, and a match must exist.
  int theY=0;
         
  for ( k=0; k<edgesLeft.length; k+=3) {
     if (edgesLeft[k + 1]== ytop){
         theY=k+1;
     }
  }
 
   // With P the matched point, (xmin, ymin, 0), (Px, ymin, 0), (xmin, Py, 0) and (xmin, Py, 0),
   // (Px, ymin, 0), P fill the rectangle between P and the tile's min-x/min-y corner.
   m_coordsExtrapolated[i + 3] = edgesLeft[theY-1];
   m_coordsExtrapolated[i + 4] = m_demBlock.getYminTile4326();
   m_coordsExtrapolated[i + 5] = 0;
   m_coordsExtrapolated[i + 6] = m_demBlock.getXminTile4326();
   m_coordsExtrapolated[i + 7] = edgesLeft[theY];
   m_coordsExtrapolated[i + 8] = 0;
   m_coordsExtrapolated[i + 9] = m_demBlock.getXminTile4326();
   m_coordsExtrapolated[i + 10] =edgesLeft[theY];
   m_coordsExtrapolated[i + 11] = 0;

   m_coordsExtrapolated[i + 12] = edgesLeft[theY-1];
   m_coordsExtrapolated[i + 13] = m_demBlock.getYminTile4326();
   m_coordsExtrapolated[i + 14] = 0;
   m_coordsExtrapolated[i + 15] = edgesLeft[theY-1];
   m_coordsExtrapolated[i + 16] = edgesLeft[theY];
   m_coordsExtrapolated[i + 17] = edgesLeft[theY+1];

 i+=18;
}
          
 // Mirror case toward the min-x/max-y corner. Here the matched y equals ybottom, so the ybottom
 // literal and edgesLeft[theY] are the same value.
 if (mainTile==ybottom) {   
     
   m_coordsExtrapolated[i + 0] = m_demBlock.getXminTile4326();
   m_coordsExtrapolated[i + 1] = m_demBlock.getYmaxTile4326();
   m_coordsExtrapolated[i + 2] = 0;
   m_coordsExtrapolated[i + 3] = m_demBlock.getXminTile4326();
   m_coordsExtrapolated[i + 4] = ybottom;
   m_coordsExtrapolated[i + 5] = 0;
            
   int theY=0;
           
  for (k=0; k<edgesLeft.length; k+=3) {
     if (edgesLeft[k + 1]== ybottom){
         theY=k+1;
     }
  }
                    
   m_coordsExtrapolated[i + 6] = edgesLeft[theY-1];
   m_coordsExtrapolated[i + 7] = edgesLeft[theY];
   m_coordsExtrapolated[i + 8] = edgesLeft[theY+1];
   m_coordsExtrapolated[i + 9] = edgesLeft[theY-1];
   m_coordsExtrapolated[i + 10] = edgesLeft[theY];
   m_coordsExtrapolated[i + 11] = edgesLeft[theY+1];
   m_coordsExtrapolated[i + 12] = edgesLeft[theY-1];
   m_coordsExtrapolated[i + 13] = m_demBlock.getYmaxTile4326();
   m_coordsExtrapolated[i + 14] = 0;
   m_coordsExtrapolated[i + 15] = m_demBlock.getXminTile4326();
   m_coordsExtrapolated[i + 16] = m_demBlock.getYmaxTile4326();
   m_coordsExtrapolated[i + 17] = 0; 
 
 i+=18;
 
  }  
 }
  
  // Corner patches toward the tile's max-x border, with the same search for P and the same choice
  // between the tile's minimum y and maximum y.
  if (iEdgesRight!=0 && iEdgesFront!=0) {
   if (mainTile==ytop) {

  int theY=0;
         
  for (k=0; k<edgesRight.length; k+=3) {
     if (edgesRight[k + 1]== ytop){
         theY=k+1;
     }
  }

   // Triangles P, (Px, ymin, 0), (xmax, ymin, 0) and (xmax, ymin, 0), (xmax, Py, 0), P fill the
   // rectangle between P and the max-x/min-y corner.
   m_coordsExtrapolated[i + 0] = edgesRight[theY-1];
   m_coordsExtrapolated[i + 1] = edgesRight[theY];
   m_coordsExtrapolated[i + 2] = edgesRight[theY+1];
   m_coordsExtrapolated[i + 3] = edgesRight[theY-1];
   m_coordsExtrapolated[i + 4] = m_demBlock.getYminTile4326();
   m_coordsExtrapolated[i + 5] = 0;
   m_coordsExtrapolated[i + 6] = m_demBlock.getXmaxTile4326();
   m_coordsExtrapolated[i + 7] = m_demBlock.getYminTile4326();
   m_coordsExtrapolated[i + 8] =0;
   m_coordsExtrapolated[i + 9] = m_demBlock.getXmaxTile4326();
   m_coordsExtrapolated[i + 10] = m_demBlock.getYminTile4326();
   m_coordsExtrapolated[i + 11] = 0;

   m_coordsExtrapolated[i + 12] = m_demBlock.getXmaxTile4326();
   m_coordsExtrapolated[i + 13] = edgesRight[theY];
   m_coordsExtrapolated[i + 14] = 0;
   m_coordsExtrapolated[i + 15] = edgesRight[theY-1];
   m_coordsExtrapolated[i + 16] = edgesRight[theY];
   m_coordsExtrapolated[i + 17] = edgesRight[theY+1];

 i+=18;
}

      
   int theY=0;
         
 if (mainTile==ybottom) {   
     
  for (k=0; k<edgesRight.length; k+=3) {
     if (edgesRight[k + 1]== ybottom){
         theY=k+1;
     }
   }

   // Triangles (Px, ymax, 0), P, (xmax, Py, 0) and (xmax, Py, 0), (xmax, ymax, 0), (Px, ymax, 0)
   // fill the rectangle between P and the max-x/max-y corner.
   m_coordsExtrapolated[i + 0] = edgesRight[theY-1];
   m_coordsExtrapolated[i + 1] = m_demBlock.getYmaxTile4326();
   m_coordsExtrapolated[i + 2] = 0;
   m_coordsExtrapolated[i + 3] = edgesRight[theY-1];
   m_coordsExtrapolated[i + 4] = edgesRight[theY];
   m_coordsExtrapolated[i + 5] = edgesRight[theY+1];
   m_coordsExtrapolated[i + 6] = m_demBlock.getXmaxTile4326();
   m_coordsExtrapolated[i + 7] = edgesRight[theY];
   m_coordsExtrapolated[i + 8] = 0;
   m_coordsExtrapolated[i + 9] = m_demBlock.getXmaxTile4326();
   m_coordsExtrapolated[i + 10] = edgesRight[theY];
   m_coordsExtrapolated[i + 11] = 0;
  
   m_coordsExtrapolated[i + 12] = m_demBlock.getXmaxTile4326();
   m_coordsExtrapolated[i + 13] = m_demBlock.getYmaxTile4326();
   m_coordsExtrapolated[i + 14] = 0;
   m_coordsExtrapolated[i + 15] = edgesRight[theY-1];
   m_coordsExtrapolated[i + 16] = m_demBlock.getYmaxTile4326();
   m_coordsExtrapolated[i + 17] = 0; 
 
 i+=18;

   }  
  }

// The conversion works on a copy, so m_coordsExtrapolated keeps the unconverted positions that the
// texture mapping below needs.
double[] m_coordsConverted = new double[m_coordsExtrapolated.length];    

System.arraycopy(m_coordsExtrapolated, 0, m_coordsConverted, 0, m_coordsExtrapolated.length);

    for (int s= 0; s<  m_coordsConverted.length ; s+=3) {
    srid.m_navigation.tfmSdoToJ3dLocalCS(m_coordsConverted, s);

    if (s == 0) {
      maxX = m_coordsConverted[0];
      maxY = m_coordsConverted[1];
      minX = m_coordsConverted[0];
      minY = m_coordsConverted[1];
      minZ = m_coordsConverted[2];
      maxZ = m_coordsConverted[2];
    }

    if (m_coordsConverted[s + 0] > maxX) maxX = m_coordsConverted[s + 0];
    if (m_coordsConverted[s + 1] > maxY) maxY = m_coordsConverted[s + 1];          
    if (m_coordsConverted[s + 0] < minX) minX = m_coordsConverted[s + 0];
    if (m_coordsConverted[s + 1] < minY) minY = m_coordsConverted[s + 1];
    if (m_coordsConverted[s + 2] < minZ) minZ = m_coordsConverted[s + 2];
    if (m_coordsConverted[s + 2] > maxZ) maxZ = m_coordsConverted[s + 2];
  }

 // Length zero occurs only when the block has no raster coordinates and its edge combination
 // appends nothing.
 if (m_coordsConverted.length!=0) {
 
  j3dLocalCenter.set(
      (minX + maxX) / 2, 
      (minY + maxY) / 2, 
      (minZ + maxZ) / 2);
                      
  nodeRadiusPointer[0] = Math.sqrt((maxX - minX) * (maxX - minX) +
                                   (maxY - minY) * (maxY - minY) +
                                   (maxZ - minZ) * (maxZ - minZ)) / 2;
 }
 else { 
             
  // Falls back to the block MBR, read as [xmin, ymin, zmin, xmax, ymax, zmax]. Its midpoint is
  // converted to local coordinates, while the radius is the full diagonal of the unconverted MBR
  // values.
  double[] arrayMBR = m_demBlock.getMBR();
  
  double[] mbrCenter = new double[3];
   
   mbrCenter[0]= (arrayMBR[0]+arrayMBR[3])/2;
   mbrCenter[1]= (arrayMBR[1]+arrayMBR[4])/2;
   mbrCenter[2]= (arrayMBR[2]+arrayMBR[5])/2;
  
   srid.m_navigation.tfmSdoToJ3dLocalCS(mbrCenter, 0);
   
   j3dLocalCenter.set(mbrCenter[0], mbrCenter[1], mbrCenter[2]);
  
   nodeRadiusPointer[0] = Math.sqrt((arrayMBR[3] - arrayMBR[0]) * (arrayMBR[3] - arrayMBR[0]) + 
                                (arrayMBR[4] - arrayMBR[1]) * (arrayMBR[4] - arrayMBR[1]) + 
                                (arrayMBR[5] - arrayMBR[2]) * (arrayMBR[5] - arrayMBR[2]));
  }

    Texture2D texture2D = m_demBlock.getTexture();  
    
    // Texture coordinates come from the unconverted positions, one triple per vertex in the same
    // order as m_coordsConverted, so they line up with the coordinates set below.
    float[] texturecoordinates = getTexturecoordinatesExtrapolated(m_demBlock, m_demBlock.getcoordsinTile4327(), m_coordsExtrapolated);

    appearance.setTexture(texture2D);

    geomInfo.setTextureCoordinateParams(1,3);
    geomInfo.setTextureCoordinates(0, texturecoordinates);     
    geomInfo.setCoordinates(m_coordsConverted); 

  if (withNormals) {
    NormalGenerator ng = new NormalGenerator();

    ng.generateNormals(geomInfo);
  }
            
  TriangleArray array = (TriangleArray)geomInfo.getGeometryArray();
  shapes[0]= new Shape3D(array, appearance);
  
  return shapes;   
}   

/**
 * Returns [aX, bX, aY, bY] such that aX + bX*x and aY + bY*y place a point in the region
 * dbregionMapTile, read as [xmin, ymin, xmax, ymax], with 0 and 1 at its borders. The raster
 * block's x and y extremes are the two reference points, so the block needs a nonzero width and
 * height, or the slope becomes 0/0.
 */
public double[] computeCoefficients(DEMBlock demBlock, double[] dbregionMapTile)
{
  double minX = 0; double minY =0; double maxX=0; double maxY=0;

  double [] m_coords =  demBlock.getRasterBlockCoords();
 
   for (int i= 0; i<  demBlock.getRasterBlockCoords().length ; i+=3) {
  
  // The first vertex seeds the bounds. Only x and y are tracked, so z has no effect on the
  // mapping.
  if (i == 0) {
      minX = m_coords[i+0]; 
      minY = m_coords[i+1];
      maxX = m_coords[i+0]; 
      maxY = m_coords[i+1];
        
    }
    else {
    
     if (m_coords[i+0] > maxX) maxX = m_coords[i+0];
     if (m_coords[i+1] > maxY) maxY = m_coords[i+1];          
     if (m_coords[i+0] < minX) minX = m_coords[i+0];
     if (m_coords[i+1] < minY) minY = m_coords[i+1];
   }   
 }
 
 double vT0 = minX;
 double vT1= maxX; 
 double vT2= minY;
 double vT3= maxY;
 
 // Fraction of the region's width or height at which each block extreme lies.
 double tFractionX1= (vT0-dbregionMapTile[0])/(dbregionMapTile[2]-dbregionMapTile[0]);
 double tFractionX2= (vT1-dbregionMapTile[0])/(dbregionMapTile[2]-dbregionMapTile[0]);
 double tFractionY1= (vT2-dbregionMapTile[1])/(dbregionMapTile[3]-dbregionMapTile[1]);
 double tFractionY2= (vT3-dbregionMapTile[1])/(dbregionMapTile[3]-dbregionMapTile[1]);
 
 // linear mapping texture = a + b * coordinate, per axis
 double[] results = new double[4];
 
  // The slope and intercept come from the two reference points. For example, region x 10..20 with
  // block x 12..14 gives fractions 0.2 and 0.4, slope (0.2 - 0.4) / (12 - 14) = 0.1 and intercept
  // 0.2 - 0.1*12 = -1, so x = 25 maps to 1.5.
  results[1]= (tFractionX1-tFractionX2)/(vT0-vT1);
  results[0]= tFractionX1-results[1]*vT0;
  results[3]= (tFractionY1-tFractionY2)/(vT2-vT3);
  results[2]= tFractionY1-results[3]*vT2;
  
  return results;
 }  
 
  /**
   * Applies the linear coefficients to every vertex of ecoords, including appended skirt vertices.
   * Points beyond the region's borders get values outside 0..1, and the third component is always
   * 0.
   */
  public float[] getTexturecoordinatesExtrapolated(DEMBlock demBlock, double[] tileExtent4327, double[] ecoords) {
  
  float [] texturecoordinatesExtrapolated = new float[ecoords.length];
  
  double[] coeffs = computeCoefficients(demBlock, tileExtent4327);
  float z = 0;
 
   for ( int e= 0; e<  ecoords.length ; e+=3) {  
    
    texturecoordinatesExtrapolated[e + 0] = (float)(coeffs[0]+coeffs[1]*ecoords[e + 0]);
    texturecoordinatesExtrapolated[e + 1] = (float)(coeffs[2]+coeffs[3]*ecoords[e + 1]);
    texturecoordinatesExtrapolated[e + 2] = z; 
   }  
       
  return texturecoordinatesExtrapolated;
}  
 
 /**
  * Collects the smallest and largest mapped values among m_demBlock's called tiles at the block's
  * own level, skipping values equal to 1, along with the value of the block's own tile (x, y).
  * Returns [smallest, largest, own value]; the own value stays 0 if that tile is not among the
  * keys.
  */
 public double[] getTilePosition(){
                                  
    double ybottom=0; double ytop=0;
    double[] arrayTile=new double[3];
    double mainTileY=0;  
    int count=0;     
  
   // The casts expect Tiles keys and Double values in the map returned by getTilesCalled.
   for (SdoIteratorFromDEMMapTileServer.Tiles tile : (Set<SdoIteratorFromDEMMapTileServer.Tiles>) m_demBlock.getTilesCalled().keySet()) {

      if (tile.getL()==m_demBlock.getlevel()) {
         if (tile.getX()==m_demBlock.getTileX() && tile.getY()==m_demBlock.getTileY())
            mainTileY= (Double)m_demBlock.getTilesCalled().get(tile);        
         Double y=(Double)m_demBlock.getTilesCalled().get(tile);
           // count lets the first accepted value seed both extremes.
           if (y!=1) {
               if (count==0){
                  ybottom=y;
                  ytop=y;
               }
             if (y< ybottom) ybottom=y; 
             if (y> ytop) ytop=y;
              count+=1;   
      } 

     }
    }

 // When all accepted values are equal, including when none was accepted and both stay 0, the own
 // value becomes the smallest and the second slot becomes -1.
 if (ybottom== ytop){
   mainTileY=ybottom; 
   ytop=-1;
  }
 
  arrayTile[0]=ybottom;
  arrayTile[1]=ytop;
  arrayTile[2]=mainTileY;
  return arrayTile;        
 }
 
/**
 * Allocates loadNodeBG's buffer: 18 doubles (two triangles) per skirt edge plus 18 per corner
 * patch, chosen by which edge counts are nonzero. All eight zero/nonzero combinations are covered,
 * so the result is never null. For example, 900 raster values with 3 left and 4 horizon edges give
 * 900 + 54 + 72 + 18 = 1044.
 */
private double[] getcoordinatesExtrapolatedExtended(int iEdgesLeft, int iEdgesRight, int iEdgesFront, double[] coords) {

 double[] coordsExtrapolated = null;

 System.out.println("Left edges count: " + iEdgesLeft);
 System.out.println("Right edges count: " + iEdgesRight);
 System.out.println("Horzon edges count: " + iEdgesFront);

 if (iEdgesLeft!=0 && iEdgesFront!=0 && iEdgesRight==0) { 
  coordsExtrapolated = new double[coords.length + iEdgesLeft*6*3 + iEdgesFront*6*3+18];
} 
  
 if (iEdgesRight!=0 && iEdgesFront!=0 && iEdgesLeft==0) {   
   coordsExtrapolated = new double[coords.length + iEdgesRight*6*3 + iEdgesFront*6*3+18];
} 

 if (iEdgesLeft!=0 && iEdgesRight==0 && iEdgesFront==0) {  
   coordsExtrapolated = new double[coords.length + iEdgesLeft*6*3];
 }
   
 if (iEdgesRight!=0 && iEdgesLeft==0 && iEdgesFront==0) { 
   coordsExtrapolated = new double[coords.length + iEdgesRight*6*3];
 } 
      
 if (iEdgesFront!=0 && iEdgesLeft==0 && iEdgesRight==0) {
   coordsExtrapolated = new double[coords.length + iEdgesFront*6*3];
}

  if (iEdgesFront==0 && iEdgesLeft==0 && iEdgesRight==0) {
   coordsExtrapolated = new double[coords.length];
}

 // With all three types present, no skirt branch in loadNodeBG runs, because each requires some
 // count to be zero; only the two corner patches are written.
 if (iEdgesLeft!=0 && iEdgesRight!=0 && iEdgesFront!=0) {
   coordsExtrapolated = new double[coords.length + 18 + 18];
 }

 // Left and right edges without horizon edges append nothing in loadNodeBG, so no extra room is
 // reserved.
 if (iEdgesLeft!=0 && iEdgesRight!=0 && iEdgesFront==0) {
   coordsExtrapolated = new double[coords.length];
 }
          
 return coordsExtrapolated;
 
 }
 
/**
 * Image name passed to SharedDbTextures.urlTextureToTexture2D in loadNode's generic texture mode.
 */
public static final String FILE_TEXTURE     = "test_pattern_grass.jpg";  
}
