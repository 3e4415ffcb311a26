/*
 * Turns a TIN block's flat x, y, z triangle coordinates into one Java 3D Shape3D and reports the
 * shape's bounding sphere through caller-supplied output holders. loadNode takes either the
 * block's own coordinates or the ones clipped to tile 0. It sets fill mode and culling on the
 * caller's Appearance, optionally adds per-vertex colours, texture coordinates and normals, and
 * transforms a copy of the coordinates into the local Java 3D frame before building the triangles.
 * loadNodeBG always starts from the tile-clipped coordinates and appends triangles joining
 * exterior edges, labelled left, right or horizon, to a tile boundary line at z 0, plus corner
 * triangles, and textures the result with the tile texture. loadNodeBG, and loadNode when full is
 * set, store the tile bounds in m_mapTile and read them back later in the same call, so calls on
 * the shared LOADER share that field and the random generator.
 */
package oracle.spatial.sdovis3d;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;

import java.util.Enumeration;
import java.util.Random;
import java.util.Set;

import javax.media.j3d.Appearance;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TriangleArray;
import javax.vecmath.Color3b;
import javax.vecmath.TexCoord3f;

import oracle.spatial.sdovis3d.db.DbSrid;
import oracle.spatial.sdovis3d.db.DbTheme;
import oracle.spatial.sdovis3d.db.SharedDbTextures;

/**
 * This is the class for loading tile Geometry.
 */
public class GeometryLoader_TINBlock
{
  /** An instance which will be used from everywhere */
  public static final GeometryLoader_TINBlock LOADER 
    = new GeometryLoader_TINBlock();

  /**
   * Fixed seed 123 makes the bytes drawn in loadNode repeat identically from run to run; as an
   * instance field on the shared LOADER, each call continues the same sequence rather than
   * restarting it.
   */
  protected Random rand = new Random(123);

  /**
   * No setup is needed; callers normally go through the shared LOADER instance.
   */
  public GeometryLoader_TINBlock()
  { 
  }
 
  /**
   * Resource name handed to SharedDbTextures.urlTextureToTexture2D when loadNode builds a filled,
   * textured shape; that texture replaces whatever texture the caller's Appearance held.
   */
  public static final String FILE_TEXTURE = "test_pattern_grass.jpg";
  protected Texture2D m_texture2D; 
  /**
   * Tile bounds of index 0 taken from the TIN block; assigned in loadNodeBG and in loadNode when
   * full is true, then read again later in that same call for texture coordinates, so those reads
   * depend on the earlier assignment.
   */
  protected TileMapBoundsinBlocks m_mapTile;
  protected long m_tempTileY;
  

 /*
  * Builds a triangle shape for a TIN block and computes the centre
  * and radius of its bounds.
  */
  public Shape3D loadNode(
    DbTheme theme, TINBlock volume, Vis3dNavigation.Point3dJ3dLocal out_solid_center, 
    double[]out_solid_radius, DbSrid srid, Appearance appearance, 
    float[] print,Color3b color, boolean multicolor, boolean filled,
    boolean texture, boolean full,boolean normal )
  {
    
    // Flat array of x, y, z triples; since the geometry is a TRIANGLE_ARRAY, each run of nine
    // values forms one triangle.
    double[]coordsTileMapBoundsinBlocksforTINs = null;

    // full selects the part of the block that intersects tile 0 and also decides below whether the
    // tile texture and the tile's texture coordinates are applied; otherwise the block's raw
    // coordinates are used.
    if( full)
    {
      m_mapTile = volume.getTileMapBounds(0);
      coordsTileMapBoundsinBlocksforTINs = m_mapTile.getCoordinatesIntersectioninTileforTINs();
    }
    else
    {
      coordsTileMapBoundsinBlocksforTINs = volume.m_coords;
    }
  
    // A fresh PolygonAttributes is set on the passed Appearance, so the caller's object is changed
    // in place and keeps these settings after the call.
    PolygonAttributes polyAttribs   = new PolygonAttributes();

    Shape3D shape = null;

    if( filled )
      polyAttribs.setPolygonMode(PolygonAttributes.POLYGON_FILL);
    else
      polyAttribs.setPolygonMode(PolygonAttributes.POLYGON_LINE);

    // Culling is off so triangles show from both sides whatever their vertex winding.
    polyAttribs.setCullFace(PolygonAttributes.CULL_NONE);

    appearance.setPolygonAttributes(polyAttribs);

    // TRIANGLE_ARRAY makes getGeometryArray return a TriangleArray, which the casts further down
    // rely on.
    GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);

    if(multicolor)
    {

      // One colour per vertex: a 27-value coordinate array gives 9 colours.
      Color3b[] colors = new Color3b[coordsTileMapBoundsinBlocksforTINs.length/3];
      byte[] rand_b = new byte[3];

      for( int i =0 ; i<colors.length; i++)
      {
        // With no fixed colour, each vertex takes the colour that the theme's elevation colour
        // table gives for its z value, read at index 3*i+2; with a fixed colour every vertex gets
        // that same colour.
        if( color == null)
        {
          rand.nextBytes(rand_b);
          colors[i] = volume.m_TINTheme.m_elevationColors.getColor(coordsTileMapBoundsinBlocksforTINs[3*i+2]);
        }
        else
          colors[i]= color;


      }
      gi.setColors(colors);
    }
    
    // Bounds of the transformed vertices; the first vertex overwrites all six values at i == 0, so
    // these starting values only remain when the array is empty, a case the length check further
    // down handles separately.
    double ll_x = Double.MAX_VALUE, ll_y = Double.MAX_VALUE, ll_z = Double.MAX_VALUE,
           ur_x = Double.MIN_VALUE, ur_y = Double.MIN_VALUE, ur_z = Double.MIN_VALUE;
    
     // Matching bounds in the untransformed source coordinates, seeded from the first vertex in
     // the same way.
     double ll1_x = Double.MAX_VALUE, ll1_y = Double.MAX_VALUE, ll1_z = Double.MAX_VALUE,
           ur1_x = Double.MIN_VALUE, ur1_y = Double.MIN_VALUE, ur1_z = Double.MIN_VALUE;
    
    

    // calculating the extends
    for( int i = 0; i< coordsTileMapBoundsinBlocksforTINs.length; i+=3)
    {
      if( i == 0 )
      {
        ur1_x = coordsTileMapBoundsinBlocksforTINs[0]; ur1_y = coordsTileMapBoundsinBlocksforTINs[1];
        ll1_x = coordsTileMapBoundsinBlocksforTINs[0] ; ll1_y = coordsTileMapBoundsinBlocksforTINs[1]; ll1_z = coordsTileMapBoundsinBlocksforTINs[2];ur1_z = coordsTileMapBoundsinBlocksforTINs[2];
      }
      
      if( coordsTileMapBoundsinBlocksforTINs[i+0] > ur1_x ) ur1_x = coordsTileMapBoundsinBlocksforTINs[i+0];
      if( coordsTileMapBoundsinBlocksforTINs[i+1] > ur1_y ) ur1_y = coordsTileMapBoundsinBlocksforTINs[i+1];
      
      if( coordsTileMapBoundsinBlocksforTINs[i+0] < ll1_x ) ll1_x = coordsTileMapBoundsinBlocksforTINs[i+0];
      if( coordsTileMapBoundsinBlocksforTINs[i+1] < ll1_y ) ll1_y = coordsTileMapBoundsinBlocksforTINs[i+1];
      if( coordsTileMapBoundsinBlocksforTINs[i+2] < ll1_z ) ll1_z = coordsTileMapBoundsinBlocksforTINs[i+2];
      if( coordsTileMapBoundsinBlocksforTINs[i+2] > ur1_z ) ur1_z = coordsTileMapBoundsinBlocksforTINs[i+2];
      
    }
   
    // The transform writes each vertex back into the array it is given, so working on a copy
    // leaves volume.m_coords or the tile's coordinate array unchanged.
    double coordsnew[] = new double[coordsTileMapBoundsinBlocksforTINs.length];
    System.arraycopy(coordsTileMapBoundsinBlocksforTINs,0,coordsnew,0,coordsTileMapBoundsinBlocksforTINs.length);
    
    // calculating the Bound
    for( int i = 0; i< coordsnew.length; i+=3)
    {
      // transform
      srid.m_navigation.tfmSdoToJ3dLocalCS(coordsnew, i);
      
      // Bounds are taken after the transform so the sphere computed below is in the same local
      // frame as the shape.
      if( i == 0 )
      {
        ur_x = coordsnew[0]; ur_y = coordsnew[1];
        ll_x = coordsnew[0]; ll_y = coordsnew[1]; ll_z = coordsnew[2];ur_z = coordsnew[2];
      }
      
      if( coordsnew[i+0] > ur_x ) ur_x = coordsnew[i+0];
      if( coordsnew[i+1] > ur_y ) ur_y = coordsnew[i+1];
      
      if( coordsnew[i+0] < ll_x ) ll_x = coordsnew[i+0];
      if( coordsnew[i+1] < ll_y ) ll_y = coordsnew[i+1];
      if( coordsnew[i+2] < ll_z ) ll_z = coordsnew[i+2];
      if( coordsnew[i+2] > ur_z ) ur_z = coordsnew[i+2];

    }
  
    // Real Pick, currently for box
    if(coordsnew.length != 0)
    {
      // Centre is the midpoint of the transformed box and the radius is half its diagonal: a box
      // from (0,0,0) to (6,8,0) gives centre (3,4,0) and radius 5, a sphere enclosing the whole
      // box.
      out_solid_center.set(
        (ll_x+ur_x)/2, (ll_y+ur_y)/2, (ll_z+ur_z)/2);
  
      out_solid_radius[0] = Math.sqrt(
        (ur_x-ll_x)*(ur_x-ll_x) + (ur_y-ll_y)*(ur_y-ll_y) + 
        (ur_z-ll_z)*(ur_z-ll_z) )/2;
    }
    else
    {
      // default shape
      double[] bounds = volume.getMBR();
      double[] coord = new double[3];

      // With no vertices the block's MBR is used instead; indices 0, 1, 2 pair with 3, 4, 5 as
      // opposite corners, so each coordinate of the centre is the mean of a pair.
      coord[0] = (bounds[0] + bounds[3])/2;
      coord[1] = (bounds[1] + bounds[4])/2;
      coord[2] = (bounds[2] + bounds[5])/2;

      // The centre is transformed in place like the vertices, so it lands in the local frame.
      srid.m_navigation.tfmSdoToJ3dLocalCS(coord, 0);

      out_solid_center.set(coord[0], coord[1], coord[2]);

      // The radius uses the raw, untransformed MBR extents: extents 3, 4 and 0 give 2.5.
      out_solid_radius[0] 
        = Math.sqrt(
          (bounds[3]-bounds[0])*(bounds[3]-bounds[0]) + 
          (bounds[4]-bounds[1])*(bounds[4]-bounds[1]) + 
          (bounds[5]-bounds[2])*(bounds[5]-bounds[2])           
           )/2;
    }
        
        // Filled and textured: a shared image texture goes on the Appearance and per-vertex
        // texture coordinates come from the block, which must supply at least three floats per
        // vertex for the loop below to stay in bounds.
        if( filled && texture )
    {
      int vindex=0,texCoordIndex=0;

      Texture2D fileTexture = SharedDbTextures.urlTextureToTexture2D(FILE_TEXTURE);
      fileTexture.setEnable(true);
      appearance.setTexture(fileTexture);
      float []textureCoords = new float[coordsnew.length];

      // One TexCoord3f per vertex keeps the texture coordinates in the same order as the vertices
      // in coordsnew.
      TexCoord3f[] textureCoords3f = new TexCoord3f[coordsnew.length/3];
      textureCoords = volume.getTextureCoordinates();
      for( int i=0; i<coordsnew.length; i+=3)
      {
        // vindex walks the float array three at a time while texCoordIndex counts vertices, so
        // vertex k reads floats 3k, 3k+1 and 3k+2.
        textureCoords3f[texCoordIndex]= new TexCoord3f(textureCoords[vindex], textureCoords[vindex+1], textureCoords[vindex+2]);
        vindex+=3;
        texCoordIndex++;
      }


      
    // One texture coordinate set with three components per vertex, matching the TexCoord3f values.
    gi.setTextureCoordinateParams(1,3);
    
    gi.setTextureCoordinates(0, textureCoords3f);

    // make a geometry and create a shape that includes it
        gi.setCoordinates(coordsnew);
        // Normals are derived from the triangles already given to gi, so the coordinates have to
        // be set before this call.
        if( normal)
          new NormalGenerator().generateNormals(gi);
        // The three shape-building blocks run in turn and a later one replaces shape: with filled,
        // texture and full all true, the tile-textured shape from the next block is returned and
        // the Appearance ends up with the tile texture.
        TriangleArray tris =(TriangleArray)gi.getGeometryArray();
        shape = new Shape3D(tris, appearance);
        
    }
    
  
    // With full, the tile texture and the tile's own texture coordinates are applied, taken from
    // m_mapTile as assigned at the top of this call.
    if( full )
    {
      Texture2D tileTexture = volume.getTexture();
      float ft_crd[]    = m_mapTile.getTextureCoordinates();
      appearance.setTexture(tileTexture);

      // Three floats per vertex, as with the image texture above.
      gi.setTextureCoordinateParams(1, 3);
      gi.setTextureCoordinates(0,ft_crd);

      gi.setCoordinates(coordsnew);
      if( normal)
        new NormalGenerator().generateNormals(gi);
      TriangleArray tris =(TriangleArray)gi.getGeometryArray();
      shape = new Shape3D(tris, appearance);
    }
    
    // Untextured path: line mode, or filled with neither texture nor full. The three blocks
    // together cover every flag combination, so shape is never null on return. When filled is
    // false and full is true this block runs after the tile block, and its shape is the one
    // returned, with gi still carrying the tile texture coordinates.
    if( ! filled || ( ! texture && ! full ) )
    {
      // make a geometry and create a shape that includes it
          gi.setCoordinates(coordsnew);
          if( normal)
            new NormalGenerator().generateNormals(gi);
          TriangleArray tris =(TriangleArray)gi.getGeometryArray();
          shape = new Shape3D(tris, appearance);
      
    }

    return shape;
     
  }  

  /*
   * Builds the tile shape of a TIN block, adding triangles along
   * its exterior edges.
   */
  public Shape3D[] loadNodeBG(
    DbTheme theme, TINBlock volume, Vis3dNavigation.Point3dJ3dLocal out_solid_center, 
    double[]out_solid_radius, DbSrid srid, Appearance appearance, 
    Color3b color, boolean multicolor, boolean normal )
  {
    
    double[]coordsTileMap = null;
    Shape3D[] shape = null;
    
    // Tile 0 is always used here, and the value kept in m_mapTile supplies the tile's texture
    // coordinates near the end of this method.
    m_mapTile = volume.getTileMapBounds(0);
    coordsTileMap = m_mapTile.getCoordinatesIntersectioninTileforTINs();
  
    PolygonAttributes polyAttribs   = new PolygonAttributes();

    // Always filled and double-sided, unlike loadNode, which lets the caller choose.
    polyAttribs.setPolygonMode(PolygonAttributes.POLYGON_FILL);

    polyAttribs.setCullFace(PolygonAttributes.CULL_NONE);

    appearance.setPolygonAttributes(polyAttribs);

    GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
    
    // A one-element array; the tile triangles and every added triangle go into a single Shape3D.
    shape = new Shape3D[1];
    // only one geometry for all parts
    System.out.println( "We are dealing with one scenes!!!!!");
    
    //exterioredges edges fetch
    java.util.Enumeration e_edges = volume.getExteriorEdges().keys();
    // The first pass only counts edges per side label so the segment arrays can be sized; labels
    // other than left, right and horizon are skipped in both passes. The edge map must stay
    // unchanged between this pass and the fill pass so that counts and writes agree.
    int countleft = 0;
    int countright = 0;
    int counthorizon = 0;

    while (e_edges.hasMoreElements())
    {
       TINBlock.Edges edge =(TINBlock.Edges)e_edges.nextElement();
       if( edge.getedgetype().equals("left"))
       {
          countleft++;
       }
       if( edge.getedgetype().equals("right"))
       {
          countright++;
       }
       if( edge.getedgetype().equals("horizon"))
       {
          counthorizon++;
       }
    }

    // Each segment array holds six values per edge, (c1, c2, cz1) then (c3, c4, cz2), which the
    // code below treats as the x, y, z of the edge's two end points.
    double[] segleft = null;
    double[] segright = null;
    double[] seghorizon = null;


    // bounds of the transformed coordinates
    double xminparent = Double.MAX_VALUE; double yminparent = Double.MAX_VALUE; double zminparent = Double.MAX_VALUE; double xmaxparent = Double.MIN_VALUE; double ymaxparent = Double.MIN_VALUE; double zmaxparent = Double.MIN_VALUE;
    // Each row value is twice its edge count, the number of end points; templeft and tempright
    // keep these original values after row1 and row2 are reassigned below.
    int row1 = 2*countleft;
    int row2 = 2*countright;
    int row3 = 2*counthorizon;

    int templeft = row1;
    int tempright = row2;

    // A side with no edges gets one six-value placeholder segment while the other side is sized to
    // its own count. If both counts are zero, the second block reallocates segright with length 0
    // after the first gave it the placeholder, so segleft holds the placeholder and segright is
    // empty.
    if(row2 == 0 )
    {
       segright = new double[6]; //Where 6 is (2*3)
       segright[0]=0; segright[1]=0; segright[2]=0; segright[3]= 0.01; segright[4]= 0.01; segright[5]= 0.1;
       segleft = new double[6*countleft];
       tempright = row2;
       row2 = 2;

    }
    if(row1 == 0 )
    {
        segleft = new double[6]; //Where 6 is (2*3)
        segleft[0]=0; segleft[1]=0; segleft[2]=0; segleft[3]= 0.01; segleft[4]= 0.01; segleft[5]= 0.1;
        segright = new double[6*countright];
        templeft = row1;
        row1 = 2;
    }
    // Only when both sides have edges are both arrays sized exactly.
    if((templeft != 0) && (tempright != 0))
    {
        segleft = new double[6*countleft];
        segright = new double[6*countright];
    }
    // Horizon gets no placeholder; with no horizon edges it is simply empty.
    seghorizon = new double[6*counthorizon];

    java.util.Enumeration e = volume.getExteriorEdges().keys();

    // i, j and k are the write offsets into segleft, segright and seghorizon, each advancing six
    // per edge on its side.
    int i=0;
    int j=0;
    int k=0;


    while (e.hasMoreElements())
    {
       TINBlock.Edges edge = (TINBlock.Edges)e.nextElement();

       if(edge.getedgetype().equals("left"))
       { 
          segleft[i+0] = edge.getc1();
          segleft[i+1] = edge.getc2();
          segleft[i+2] = edge.getcz1();
          segleft[i+3] = edge.getc3();
          segleft[i+4] = edge.getc4();
          segleft[i+5] = edge.getcz2();
          i+=6;
       }
            
       if(edge.getedgetype().equals("right"))
       {
          segright[j+0] = edge.getc1();
          segright[j+1] = edge.getc2();
          segright[j+2] = edge.getcz1();
          segright[j+3] = edge.getc3();
          segright[j+4] = edge.getc4();
          segright[j+5] = edge.getcz2();
          j+=6;
       }

       if(edge.getedgetype().equals("horizon"))
       {
          seghorizon[k+0] = edge.getc1();
          seghorizon[k+1] = edge.getc2();
          seghorizon[k+2] = edge.getcz1();
          seghorizon[k+3] = edge.getc3();
          seghorizon[k+4] = edge.getc4();
          seghorizon[k+5] = edge.getcz2();
          k+=6;
       }
    }
    
    // Scan of the tiles already requested: among those on this block's level, values other than 1
    // set levelMIN and levelMAX, and the entry for this block's own X and Y sets tileLevel. These
    // values are later written as y coordinates, so they share units with the tile's Y bounds.
    double levelMAX = 0;
    double levelMIN = 0;
    Double tileLevel = 0.0;
        
    int levelcount = 0;
    for( SdoIteratorFromTINMapTileServer.Tiles tiles : (Set<SdoIteratorFromTINMapTileServer.Tiles>)volume.getTilesCalled().keySet() )
    {
       if(tiles.getL()==volume.getlevel())
       {  
          if((tiles.getX() == volume.getTileX()) && (tiles.getY() == volume.getTileY()))
          {
             // tileLevel is taken even when the value is 1, although a value of 1 does not count
             // toward the range.
             tileLevel = (Double)volume.getTilesCalled().get(tiles);
          }

          Double level = (Double)volume.getTilesCalled().get(tiles);
          // The Double unboxes here and in the tileLevel comparisons below, so values compare
          // numerically rather than by reference; values 1, 3 and 7 give levelMIN 3 and levelMAX
          // 7.
          if(level != 1)
          {
             // The first counted value seeds both ends of the range.
             if(levelcount == 0)
             {
                levelMIN = level;
                levelMAX = level;
             }
             if(level < levelMIN) { levelMIN = level; }
             if(level > levelMAX)            { levelMAX = level; }

             levelcount = levelcount+1;
          }
       }
    }


    // A single distinct value, or none at all with both still 0, collapses the range: tileLevel is
    // forced to levelMIN and levelMAX becomes -1, so later tileLevel == levelMAX tests fail unless
    // levelMIN is itself -1. Values 1, 5, 5 give tileLevel 5 and levelMAX -1.
    if(levelMIN == levelMAX)
    {
       tileLevel = levelMIN;
       levelMAX = -1;
    }


    // Space is the tile's coordinates plus 18 values, two triangles, for each edge that gets a
    // strip, plus 18 for one corner pair when a single side meets horizon. For example 90 tile
    // values with 2 left and 3 horizon edges give 90 + 36 + 54 + 18 = 198.
    double[] coords = null;

    if(countleft != 0 && counthorizon != 0 && countright == 0)
    {
       // Only Left and Horizon
       // allocate space for the coords
       coords = new double[coordsTileMap.length
                  + countleft*6*3 + counthorizon*6*3 + 18];
    }
    if(countright != 0 && counthorizon != 0 && countleft == 0)
    {
       // Only Right and Horizon
       // allocate space for the coords
       coords = new double[coordsTileMap.length
                  + countright*6*3 + counthorizon*6*3 + 18];
    }
    if(countleft != 0 && countright == 0 && counthorizon == 0)
    {
       // Only Left
       // allocate space for the coords
       coords = new double[coordsTileMap.length
                  + countleft*6*3];
    }
    if(countright != 0 && countleft == 0 && counthorizon == 0)
    {
       // Only Right
       // allocate space for the coords
       coords = new double[coordsTileMap.length
                  + countright*6*3];
    }
    if(counthorizon != 0 && countleft == 0 && countright == 0)
    {
       // Only Horizon
       // allocate space for the coords
       coords = new double[coordsTileMap.length
                  + counthorizon*6*3];
    }
    if(counthorizon == 0 && countleft == 0 && countright == 0)
    {
       // No exterior edges
       // allocate space for the coords
       coords = new double[coordsTileMap.length];
    }
    // With both sides present no per-edge strips are written, only one 18-value corner pair per
    // side when horizon edges exist, so at most 36 extra values.
    if(countleft != 0 && countright != 0)
    {
       // Left and Right, with or without Horizon
       // allocate space for the coords
       coords = new double[coordsTileMap.length + (counthorizon != 0 ? 36 : 0)];
    }
      

    // copy the data
    int ii;
    // Tile coordinates are copied first unchanged; afterwards ii is the write cursor for every
    // added vertex, starting at coordsTileMap.length.
    for( ii = 0; ii< coordsTileMap.length; ii += 3) 
    {
       coords[ii+0] = coordsTileMap[ii+0];
       coords[ii+1] = coordsTileMap[ii+1];
       coords[ii+2] = coordsTileMap[ii+2];
    }
    
    // jj is the read offset into a segment array, six per edge.
    int jj = 0;

    // Left and horizon without right: clip one left point to the tile's Y range, then add a strip
    // for each left edge.
    if(countleft != 0 && counthorizon != 0 && countright == 0)
    { 

       // At the lowest level, the last point in segleft whose y is above Ymax is pulled back to
       // Ymax; only that one point moves, since y keeps the last match.
       if(tileLevel == levelMIN)
       {
          int status_bool = 0;
          int y = 0;
          for( int ik = 0; ik < segleft.length ; ik += 3 ) 
          {
             if(segleft[ik+1] > volume.getYmaxTile4326())
             {
                status_bool = 1;
                y = ik+1;
             }
          }
          
          // Its x is interpolated along the line to a neighbour: the point at indices 3 and 4 when
          // it is the very first point (y == 1), otherwise the point stored just before it. A
          // point (2, 12) after (0, 8) with Ymax 10 becomes (1, 10).
          if(status_bool != 0)
          {
             if(y == 1)
             {
                segleft[y-1] = (((segleft[y+2] - segleft[y-1]) / (segleft[y+3] - segleft[y])) * ((volume.getYmaxTile4326()) - (segleft[y]))) + segleft[y-1];
                segleft[y] = volume.getYmaxTile4326();
                segleft[y+1] = segleft[y+1] + ((segleft[y+4] - segleft[y+1]) * ((volume.getYmaxTile4326() - segleft[y]) / (segleft[y+3] - segleft[y])));
             }
             if(y > 1)
             {
                segleft[y-1] = (((segleft[y-4] - segleft[y-1]) / (segleft[y-3] - segleft[y])) * ((volume.getYmaxTile4326()) - (segleft[y]))) + segleft[y-1];
                segleft[y] = volume.getYmaxTile4326();
                segleft[y+1] = segleft[y+1] + ((((segleft[y-2] - segleft[y+1]) * ((volume.getYmaxTile4326() - segleft[y]) / (segleft[y - 3] - segleft[y + 0]))))) ;
             }
          }
       }

       // At the highest level the same is done against Ymin, for the last point found below it.
       if(tileLevel == levelMAX )
       {
          int status_bool = 0;

          int y = 0;

          for( int ik = 0; ik < segleft.length ; ik += 3 ) 
          {
             if(segleft[ik+1] < volume.getYminTile4326())
             {
                status_bool = 1;
                y = ik+1;
             }
          }
          
          if(status_bool != 0)
          {
             if(y > 1)
             {
                segleft[y-1] = (((segleft[y-1] - segleft[y-4]) / (segleft[y] - segleft[y-3])) * ((volume.getYminTile4326()) - (segleft[y]))) + segleft[y-1];
                segleft[y] = volume.getYminTile4326();
                segleft[y+1] = segleft[y-2] + ( (segleft[y+1] - segleft[y-2] ) * ((volume.getYminTile4326() - segleft[y-3]) / (segleft[y+1] - segleft[y-3])) );
             }
             if(y == 1)
             {
                segleft[y-1] = (((segleft[y+2] - segleft[y-1]) / (segleft[y+3] - segleft[y])) * ((volume.getYminTile4326()) - (segleft[y+3]))) + segleft[y+2];
                segleft[y] = volume.getYminTile4326();
                segleft[y+1] = (segleft[2] + (segleft[5] - segleft[2])*((volume.getYminTile4326() - segleft[1])/(segleft[4] - segleft[1]))) ;
             }
          }
       }
          
       // Each left edge p1 to p2 adds triangles (p2, p1, (Xmin, y1, 0)) and (p2, (Xmin, y1, 0),
       // (Xmin, y2, 0)), filling the quad between the edge and its projection onto the tile's Xmin
       // line at z 0.
       i = 0;
       for( i = 0; i<countleft; i++)
       {
          coords[ii+0] = segleft[jj + 3];
          coords[ii+1] = segleft[jj + 4];
          coords[ii+2] = segleft[jj + 5];
          coords[ii+3] = segleft[jj + 0];
          coords[ii+4] = segleft[jj + 1];
          coords[ii+5] = segleft[jj + 2];
          coords[ii+6] = volume.getXminTile4326();
          coords[ii+7] = segleft[jj + 1];
          coords[ii+8] = 0;
          coords[ii+9] = segleft[jj + 3];
          coords[ii+10] =segleft[jj + 4];
          coords[ii+11] =segleft[jj + 5];
          coords[ii+12] =volume.getXminTile4326();
          coords[ii+13] =segleft[jj + 1];
          coords[ii+14] =0;
          coords[ii+15] =volume.getXminTile4326();
          coords[ii+16] =segleft[jj + 4];
          coords[ii+17] =0;
          ii+= 18;
          jj+= 6;
       }
       jj=0;
    }              

    // Right and horizon without left: the same Y clipping as the left case, with strips reaching
    // to Xmax instead.
    if(countright != 0 && counthorizon != 0 && countleft == 0)
    { 

       if(tileLevel == levelMIN)
       {
          int status_bool = 0;
          int y = 0;
          for( int ik = 0; ik < segright.length ; ik += 3 ) 
          {
             if(segright[ik+1] > volume.getYmaxTile4326())
             {
                status_bool = 1;
                y = ik+1;
             }
          }
             
       
          if(status_bool != 0)
          {
             if(y == 1)
             {
                segright[y-1] = (((segright[y+2] - segright[y-1]) / (segright[y+3] - segright[y])) * ((volume.getYmaxTile4326()) - (segright[y]))) + segright[y-1];
                segright[y] = volume.getYmaxTile4326();
                segright[y+1] = segright[y+1] + ((segright[y+4] - segright[y+1]) * ((volume.getYmaxTile4326() - segright[y]) / (segright[y+3] - segright[y])));
             }
             if(y > 1)
             {
                segright[y-1] = (((segright[y-4] - segright[y-1]) / (segright[y-3] - segright[y])) * ((volume.getYmaxTile4326()) - (segright[y]))) + segright[y-1];
                segright[y] = volume.getYmaxTile4326();
                segright[y+1] = segright[y+1] + ((((segright[y-2] - segright[y+1]) * ((volume.getYmaxTile4326() - segright[y]) / (segright[y - 3] - segright[y + 0]))))) ;
             }
          }
       }
       if(tileLevel == levelMAX )
       {
          int status_bool = 0;

          int y = 0;

          for( int ik = 0; ik < segright.length ; ik += 3 ) 
          {
             if(segright[ik+1] < volume.getYminTile4326())
             {
                status_bool = 1;
                y = ik+1;
             }
          }
          
          if(status_bool != 0)
          {
             if(y > 1)
             {
                segright[y-1] = (((segright[y-1] - segright[y-4]) / (segright[y] - segright[y-3])) * ((volume.getYminTile4326()) - (segright[y]))) + segright[y-1];
                segright[y] = volume.getYminTile4326();
                segright[y+1] = segright[y-2] + ( (segright[y+1] - segright[y-2] ) * ((volume.getYminTile4326() - segright[y-3]) / (segright[y+1] - segright[y-3])) );
             }
             if(y == 1)
             {
                segright[y-1] = (((segright[y+2] - segright[y-1]) / (segright[y+3] - segright[y])) * ((volume.getYminTile4326()) - (segright[y+3]))) + segright[y+2];
                segright[y] = volume.getYminTile4326();
                segright[y+1] = (segright[2] + (segright[5] - segright[2])*((volume.getYminTile4326() - segright[1])/(segright[4] - segright[1]))) ;
             }
          }
       }
       
   
       i = 0;
       for( i = 0; i<countright; i++)
       {
          // Same two-triangle layout as the left strip, with Xmax as the far line.
          coords[ii+0] = segright[jj + 3];
          coords[ii+1] = segright[jj + 4];
          coords[ii+2] = segright[jj + 5];
          coords[ii+3] = segright[jj + 0];
          coords[ii+4] = segright[jj + 1];
          coords[ii+5] = segright[jj + 2];
          coords[ii+6] = volume.getXmaxTile4326();
          coords[ii+7] = segright[jj + 1];
          coords[ii+8] = 0;
          coords[ii+9] = segright[jj + 3];
          coords[ii+10] =segright[jj + 4];
          coords[ii+11] =segright[jj + 5];
          coords[ii+12] =volume.getXmaxTile4326();
          coords[ii+13] =segright[jj + 1];
          coords[ii+14] =0;
          coords[ii+15] =volume.getXmaxTile4326();
          coords[ii+16] =segright[jj + 4];
          coords[ii+17] =0;
          ii += 18;
          jj += 6;
       }
       jj=0;
    }
    // Horizon strips for the left-and-horizon case; clipping here works on x against Xmax, and the
    // moved point's y is also set to the level value.
    if((countleft != 0) && (counthorizon != 0) && (countright == 0)) 
    { 

       // Only the last horizon point with x beyond Xmax is moved; x is assigned together with
       // status_bool, so its starting value is never used.
       if(tileLevel == levelMIN)
       {
          int status_bool = 0;
          int x = -1;
          for( int ik = 0; ik < seghorizon.length ; ik += 3 ) 
          {
             if(seghorizon[ik+0] > volume.getXmaxTile4326())
             {
                status_bool = 1;
                x = ik;
             }
          }
          if(status_bool != 0)
          {
             // The point is snapped to x = Xmax and y = levelMIN, and its z is recomputed from a
             // neighbouring point: the one stored before it, or the first edge's second point when
             // it is the first point.
             seghorizon[x] = volume.getXmaxTile4326();
             seghorizon[x+1] = levelMIN;
             if(x > 0 ) { seghorizon[x+2] = seghorizon[x-1] + (( seghorizon[x+2] - seghorizon[x-1]) * ((volume.getXmaxTile4326() - seghorizon[x-3])/(seghorizon[x] -seghorizon[x-3]))); }
             if(x == 0) { seghorizon[x+2] = seghorizon[5] + ((seghorizon[2] - seghorizon[5]) * ((volume.getXmaxTile4326() - seghorizon[3])/(seghorizon[0] - seghorizon[3]))); }
          }

       }
       
       if(tileLevel == levelMAX)
       {

          int status_bool = 0;
          int x = 0;
          for( int ik = 0; ik < seghorizon.length ; ik += 3 ) 
          {
             if(seghorizon[ik+0] > volume.getXmaxTile4326())
             {
                status_bool = 1;
                x = ik;

             }
          }
          if(status_bool != 0)
          {
             seghorizon[x] = volume.getXmaxTile4326();
             seghorizon[x+1] = levelMAX;
             if(x > 0 ) { seghorizon[x+2] = seghorizon[x+2] + (( seghorizon[x-1] - seghorizon[x+2]) * ((volume.getXmaxTile4326() - seghorizon[x])/( seghorizon[x - 3] - seghorizon[x + 0]))); }
             if(x == 0) { seghorizon[x+2] = seghorizon[2] + ((seghorizon[5] - seghorizon[2]) * ((volume.getXmaxTile4326() - seghorizon[0])/(seghorizon[3] - seghorizon[0]))); }
          }
       }

       // At the lowest level each horizon edge p1 to p2 is joined down to the Ymin line with
       // triangles (p1, (x1, Ymin, 0), (x2, Ymin, 0)) and (p1, (x2, Ymin, 0), p2).
       if(tileLevel == levelMIN)
       {
          i = 0;
          for( i = 0; i<counthorizon; i++)
          {
             coords[ii+0] = seghorizon[jj + 0];
             coords[ii+1] = seghorizon[jj + 1];
             coords[ii+2] = seghorizon[jj + 2];
             coords[ii+3] = seghorizon[jj + 0];
             coords[ii+4] = volume.getYminTile4326();
             coords[ii+5] = 0;
             coords[ii+6] = seghorizon[jj + 3];
             coords[ii+7] = volume.getYminTile4326();
             coords[ii+8] = 0;
             coords[ii+9] = seghorizon[jj + 0];
             coords[ii+10] =seghorizon[jj + 1];
             coords[ii+11] =seghorizon[jj + 2];
             coords[ii+12] =seghorizon[jj + 3];
             coords[ii+13] =volume.getYminTile4326();
             coords[ii+14] =0;
             coords[ii+15] =seghorizon[jj + 3];
             coords[ii+16] =seghorizon[jj + 4];
             coords[ii+17] =seghorizon[jj + 5];
             ii += 18;
             jj += 6;
          }
       }
       else
       {
          // Any other tileLevel, levelMAX or one matching neither, joins the edge up to the Ymax
          // line instead with ((x2, Ymax, 0), p2, p1) and ((x2, Ymax, 0), p1, (x1, Ymax, 0)).
          i = 0;
          for( i = 0; i<counthorizon; i++)
          {

             coords[ii+0]=seghorizon[jj+3];
             coords[ii+1]=volume.getYmaxTile4326();
             coords[ii+2]=0;
             coords[ii+3]=seghorizon[jj+3];
             coords[ii+4]=seghorizon[jj+4];
             coords[ii+5]=seghorizon[jj+5];
             coords[ii+6]=seghorizon[jj+0];
             coords[ii+7]=seghorizon[jj+1];
             coords[ii+8]=seghorizon[jj+2];
             coords[ii+9]=seghorizon[jj+3];
             coords[ii+10]=volume.getYmaxTile4326();
             coords[ii+11]=0;
             coords[ii+12]=seghorizon[jj+0];
             coords[ii+13]=seghorizon[jj+1];
             coords[ii+14]=seghorizon[jj+2];
             coords[ii+15]=seghorizon[jj+0];
             coords[ii+16]=volume.getYmaxTile4326();
             coords[ii+17]=0;
             ii += 18;
             jj += 6;
          }
       }
    }
    // Right and horizon: as above, except that the horizon point clipped is the last one whose x
    // is below Xmin.
    if((countright != 0) && (counthorizon != 0) && (countleft == 0))
    {

       if(tileLevel == levelMIN)
       {
          int status_bool = 0;
          int x = -1;
          for( int ik = 0; ik < seghorizon.length ; ik += 3 ) 
          {
             if(seghorizon[ik+0] < volume.getXminTile4326())
             {
                status_bool = 1;
                x = ik;

             }
          }
          if(status_bool != 0)
          {
             seghorizon[x] = volume.getXminTile4326();
             seghorizon[x+1] = levelMIN;
             if(x > 0 ) { seghorizon[x+2] = seghorizon[x-1] + (( seghorizon[x+2] - seghorizon[x-1]) * ((volume.getXminTile4326() - seghorizon[x-3])/(seghorizon[x] -seghorizon[x-3]))); }
             if(x == 0) { seghorizon[x+2] = seghorizon[5] + ((seghorizon[2] - seghorizon[5]) * ((volume.getXminTile4326() - seghorizon[3])/(seghorizon[0] - seghorizon[3]))); }
          }

       }
       
       if(tileLevel == levelMAX)
       {

          int status_bool = 0;
          int x = 0;
          for( int ik = 0; ik < seghorizon.length ; ik += 3 ) 
          {
             if(seghorizon[ik+0] < volume.getXminTile4326())
             {
                status_bool = 1;
                x = ik;

             }
          }
          if(status_bool != 0)
          {
             seghorizon[x] = volume.getXminTile4326();
             seghorizon[x+1] = levelMAX;
             if(x > 0 ) { seghorizon[x+2] = seghorizon[x+2] + (( seghorizon[x-1] - seghorizon[x+2]) * ((volume.getXminTile4326() - seghorizon[x])/( seghorizon[x - 3] - seghorizon[x + 0]))); }
             if(x == 0) { seghorizon[x+2] = seghorizon[2] + ((seghorizon[5] - seghorizon[2]) * ((volume.getXminTile4326() - seghorizon[0])/(seghorizon[3] - seghorizon[0]))); }
          }
       }

       if(tileLevel == levelMIN)
       {
          i = 0;
          for( i = 0; i<counthorizon; i++)
          {
             coords[ii+0] = seghorizon[jj + 0];
             coords[ii+1] = seghorizon[jj + 1];
             coords[ii+2] = seghorizon[jj + 2];
             coords[ii+3] = seghorizon[jj + 0];
             coords[ii+4] = volume.getYminTile4326();
             coords[ii+5] = 0;
             coords[ii+6] = seghorizon[jj + 3];
             coords[ii+7] = volume.getYminTile4326();
             coords[ii+8] = 0;
             coords[ii+9] = seghorizon[jj + 0];
             coords[ii+10] =seghorizon[jj + 1];
             coords[ii+11] =seghorizon[jj + 2];
             coords[ii+12] =seghorizon[jj + 3];
             coords[ii+13] =volume.getYminTile4326();
             coords[ii+14] =0;
             coords[ii+15] =seghorizon[jj + 3];
             coords[ii+16] =seghorizon[jj + 4];
             coords[ii+17] =seghorizon[jj + 5];
             ii += 18;
             jj += 6;
          }
       }
       else
       {
          i = 0;
          for( i = 0; i<counthorizon; i++)
          {

             coords[ii+0]=seghorizon[jj+3];
             coords[ii+1]=volume.getYmaxTile4326();
             coords[ii+2]=0;
             coords[ii+3]=seghorizon[jj+3];
             coords[ii+4]=seghorizon[jj+4];
             coords[ii+5]=seghorizon[jj+5];
             coords[ii+6]=seghorizon[jj+0];
             coords[ii+7]=seghorizon[jj+1];
             coords[ii+8]=seghorizon[jj+2];
             coords[ii+9]=seghorizon[jj+3];
             coords[ii+10]=volume.getYmaxTile4326();
             coords[ii+11]=0;
             coords[ii+12]=seghorizon[jj+0];
             coords[ii+13]=seghorizon[jj+1];
             coords[ii+14]=seghorizon[jj+2];
             coords[ii+15]=seghorizon[jj+0];
             coords[ii+16]=volume.getYmaxTile4326();
             coords[ii+17]=0;
             ii += 18;
             jj += 6;
          }
       }
    }
    // Left only: both clips run whatever the level, first the last point above Ymax and then the
    // last point below Ymin, with the same interpolation as the left-and-horizon case.
    if((countleft != 0) && (counthorizon == 0) && (countright == 0))
    {
        int status_bool = 0;

        int y = 0;
        for( int ik = 0; ik < segleft.length ; ik += 3 ) 
        {
           if(segleft[ik+1] > volume.getYmaxTile4326()) 
           {
              status_bool = 1;
              y = ik+1;
           }
        }
        if(status_bool != 0)
        {
           if(y == 1)
           {
              segleft[y-1] = (((segleft[3] - segleft[0]) / (segleft[4] - segleft[1])) * ((volume.getYmaxTile4326()) - (segleft[1]))) + segleft[0];
              segleft[y] = volume.getYmaxTile4326();
              segleft[y+1] = segleft[2] + ((segleft[5] - segleft[2]) * ((volume.getYmaxTile4326() - segleft[1])/(segleft[4] - segleft[1])));
           }
           if(y > 1)
           {
              segleft[y-1] = (((segleft[y-4] - segleft[y-1]) / (segleft[y-3] - segleft[y])) * ((volume.getYmaxTile4326()) - (segleft[y]))) + segleft[y-1];
              segleft[y] = volume.getYmaxTile4326();
              segleft[y+1] = segleft[y+1] + (((segleft[y-2] - segleft[y+1]) * ((volume.getYmaxTile4326() - segleft[y]) / (segleft[y - 3] - segleft[y + 0])))) ;
           }
        }

        status_bool = 0;

        y = 0;

        for( int ik = 0; ik < segleft.length ; ik += 3 ) 
        {
           if(segleft[ik+1] < volume.getYminTile4326())
           {
              status_bool = 1;
              y = ik+1;

           }
        }
        if(status_bool != 0)
        {
           if(y > 1)
           {
              segleft[y-1] = (((segleft[y-1] - segleft[y-4]) / (segleft[y] - segleft[y-3]))) * ((volume.getYminTile4326()) - (segleft[y])) + segleft[y-1];
              segleft[y] = volume.getYminTile4326();
              segleft[y+1] = segleft[y-2] + ( (segleft[y+1] - segleft[y-2] ) * ((volume.getYminTile4326() - segleft[y-3]) / (segleft[y+1] - segleft[y-3])) );
           }
           if(y == 1)
           {
              segleft[y-1] = (((segleft[3] - segleft[0]) / (segleft[4] - segleft[1])) * ((volume.getYminTile4326()) - (segleft[4]))) + segleft[3];
              segleft[y] = volume.getYminTile4326();
              segleft[y+1] = (segleft[2] + (segleft[5] - segleft[2])*((volume.getYminTile4326() - segleft[1])/(segleft[4] - segleft[1]))) ;
           }
        }

        
        // cnt is a fresh read offset into segleft; the strip triangles match those of the
        // left-and-horizon case.
        int cnt =0;
        for( i = 0; i<countleft; i++)
        {
           coords[ii+0] = segleft[cnt + 3];
           coords[ii+1] = segleft[cnt + 4];
           coords[ii+2] = segleft[cnt + 5];
           coords[ii+3] = segleft[cnt + 0];
           coords[ii+4] = segleft[cnt + 1];
           coords[ii+5] = segleft[cnt + 2];
           coords[ii+6] = volume.getXminTile4326();
           coords[ii+7] = segleft[cnt + 1];
           coords[ii+8] = 0;
           coords[ii+9] = segleft[cnt + 3];
           coords[ii+10] =segleft[cnt + 4];
           coords[ii+11] =segleft[cnt + 5];
           coords[ii+12] =volume.getXminTile4326();
           coords[ii+13] =segleft[cnt + 1];
           coords[ii+14] =0;
           coords[ii+15] =volume.getXminTile4326();
           coords[ii+16] =segleft[cnt + 4];
           coords[ii+17] =0;
           cnt+= 6;
           ii+= 18;
        }
    }
    // Right only: mirror of the left-only case, clipping in Y and joining each edge to the Xmax
    // line.
    if((countright != 0) && (counthorizon == 0) && (countleft==0))
    {
        int status_bool = 0;

        int y = 0;
        for( int ik = 0; ik < segright.length ; ik += 3 ) 
        {
           if(segright[ik+1] > volume.getYmaxTile4326()) 
           {
              status_bool = 1;
              y = ik+1;
           }
        }
        if(status_bool != 0)
        {
           if(y == 1)
           {
              segright[y-1] = (((segright[3] - segright[0]) / (segright[4] - segright[1])) * ((volume.getYmaxTile4326()) - (segright[1]))) + segright[0];
              segright[y] = volume.getYmaxTile4326();
              segright[y+1] = segright[2] + ((segright[5] - segright[2]) * ((volume.getYmaxTile4326() - segright[1])/(segright[4] - segright[1])));
           }
           if(y > 1)
           {
              segright[y-1] = (((segright[y-4] - segright[y-1]) / (segright[y-3] - segright[y])) * ((volume.getYmaxTile4326()) - (segright[y]))) + segright[y-1];
              segright[y] = volume.getYmaxTile4326();
              segright[y+1] = segright[y+1] + (((segright[y-2] - segright[y+1]) * ((volume.getYmaxTile4326() - segright[y]) / (segright[y - 3] - segright[y + 0])))) ;
           }
        }

        status_bool = 0;

        y = 0;

        for( int ik = 0; ik < segright.length ; ik += 3 ) 
        {
           if(segright[ik+1] < volume.getYminTile4326())
           {
              status_bool = 1;
              y = ik+1;

           }
        }
        if(status_bool != 0)
        {
           if(y > 1)
           {
              segright[y-1] = (((segright[y-1] - segright[y-4]) / (segright[y] - segright[y-3]))) * ((volume.getYminTile4326()) - (segright[y])) + segright[y-1];
              segright[y] = volume.getYminTile4326();
              segright[y+1] = segright[y-2] + ( (segright[y+1] - segright[y-2] ) * ((volume.getYminTile4326() - segright[y-3]) / (segright[y+1] - segright[y-3])) );
           }
           if(y == 1)
           {
              segright[y-1] = (((segright[3] - segright[0]) / (segright[4] - segright[1])) * ((volume.getYminTile4326()) - (segright[4]))) + segright[3];
              segright[y] = volume.getYminTile4326();
              segright[y+1] = (segright[2] + (segright[5] - segright[2])*((volume.getYminTile4326() - segright[1])/(segright[4] - segright[1]))) ;
           }
        }

        int cnt =0;
        for( i = 0; i<countright; i++)
        {
          coords[ii+0] = segright[cnt + 3];
          coords[ii+1] = segright[cnt + 4];
          coords[ii+2] = segright[cnt + 5];
          coords[ii+3] = segright[cnt + 0];
          coords[ii+4] = segright[cnt + 1];
          coords[ii+5] = segright[cnt + 2];
          coords[ii+6] = volume.getXmaxTile4326();
          coords[ii+7] = segright[cnt + 1];
          coords[ii+8] = 0;
          coords[ii+9] = segright[cnt + 3];
          coords[ii+10] =segright[cnt + 4];
          coords[ii+11] =segright[cnt + 5];
          coords[ii+12] =volume.getXmaxTile4326();
          coords[ii+13] =segright[cnt + 1];
          coords[ii+14] =0;
          coords[ii+15] =volume.getXmaxTile4326();
          coords[ii+16] =segright[cnt + 4];
          coords[ii+17] =0;
          cnt+= 6;
          ii += 18;
        }
    }

    // Horizon only at the highest level: the last point beyond Xmax and then the last point below
    // Xmin are each snapped to that x and to y = levelMAX, and every edge is then joined to the
    // Ymax line. At a tileLevel equal to neither levelMIN nor levelMAX, neither horizon-only block
    // writes triangles.
    if((counthorizon != 0) && (countright == 0) && (countleft==0) && (tileLevel == levelMAX))
    {
       int status_bool = 0;
       int x = 0;
        for( int ik = 0; ik < seghorizon.length ; ik += 3 ) 
        {
           if(seghorizon[ik+0] > volume.getXmaxTile4326())
           {
              status_bool = 1;
              x = ik;
           }
       }
       if(status_bool != 0)
       {
          if(x == 0) 
          {
             seghorizon[x] = volume.getXmaxTile4326();
             seghorizon[x+1] = levelMAX;
             seghorizon[x+2] = seghorizon[2] + ((seghorizon[5] - seghorizon[2]) * ((volume.getXmaxTile4326() - seghorizon[0])/(seghorizon[3] - seghorizon[0])));
          }
          if(x > 0 ) 
          {
             seghorizon[x] = volume.getXmaxTile4326();
             seghorizon[x+1] = levelMAX;
             seghorizon[x+2] = seghorizon[x-1] + (( seghorizon[x+2] - seghorizon[x-1]) * ((volume.getXmaxTile4326() - seghorizon[x-3])/(seghorizon[x] -seghorizon[x-3]))); 
          }
       }

       status_bool = 0;
       x = 0;
       for( int ik = 0; ik < seghorizon.length ; ik += 3 ) 
       {
          if(seghorizon[ik+0] < volume.getXminTile4326())
          {
             status_bool = 1;
             x = ik;

          }
       }
       if(status_bool != 0)
       {
          if(x > 0)
          {
             seghorizon[x] = volume.getXminTile4326();
             seghorizon[x+1] = levelMAX;
             seghorizon[x+2] = seghorizon[x-1] + (( seghorizon[x+2] - seghorizon[x-1]) * ((volume.getXminTile4326() - seghorizon[x-3])/(seghorizon[x] -seghorizon[x-3]))); 
          }
          if(x == 0 ) 
          {
             seghorizon[x] = volume.getXminTile4326();
             seghorizon[x+1] = levelMAX;
             seghorizon[x+2] = seghorizon[2] + ((seghorizon[5] - seghorizon[2]) * ((volume.getXminTile4326() - seghorizon[0])/(seghorizon[3] - seghorizon[0]))); 
          }
       }


       int cnt =0;
       for( i = 0; i<counthorizon; i++)
       {
          coords[ii+0]=seghorizon[cnt+3];
          coords[ii+1]=volume.getYmaxTile4326();
          coords[ii+2]=0;
          coords[ii+3]=seghorizon[cnt+3];
          coords[ii+4]=seghorizon[cnt+4];
          coords[ii+5]=seghorizon[cnt+5];
          coords[ii+6]=seghorizon[cnt+0];
          coords[ii+7]=seghorizon[cnt+1];
          coords[ii+8]=seghorizon[cnt+2];
          coords[ii+9]=seghorizon[cnt+3];
          coords[ii+10]=volume.getYmaxTile4326();
          coords[ii+11]=0;
          coords[ii+12]=seghorizon[cnt+0];
          coords[ii+13]=seghorizon[cnt+1];
          coords[ii+14]=seghorizon[cnt+2];
          coords[ii+15]=seghorizon[cnt+0];
          coords[ii+16]=volume.getYmaxTile4326();
          coords[ii+17]=0;
          ii += 18;
          cnt += 6;
       }
    }
    // Horizon only at the lowest level: the same snapping with y = levelMIN, and each edge is
    // joined to the Ymin line.
    if((counthorizon != 0) && (countright == 0) && (countleft==0) && (tileLevel == levelMIN))
    {
       int status_bool = 0;
       int x = 0;

       for( int ik = 0; ik < seghorizon.length ; ik += 3 ) 
       {
          if(seghorizon[ik+0] > volume.getXmaxTile4326())
          {
             status_bool = 1;
             x = ik;

          }
       }
       if(status_bool != 0)
       {
          if(x == 0) 
          {
             seghorizon[x] = volume.getXmaxTile4326();
             seghorizon[x+1] = levelMIN;
             seghorizon[x+2] = seghorizon[2] + ((seghorizon[5] - seghorizon[2]) * ((volume.getXmaxTile4326() - seghorizon[0])/(seghorizon[3] - seghorizon[0])));
          }
          if(x > 0 ) 
          {
             seghorizon[x] = volume.getXmaxTile4326();
             seghorizon[x+1] = levelMIN;
             seghorizon[x+2] = seghorizon[x-1] + (( seghorizon[x+2] - seghorizon[x-1]) * ((volume.getXmaxTile4326() - seghorizon[x-3])/(seghorizon[x] -seghorizon[x-3]))); 
          }
       }

       status_bool = 0;
       x = 0;
       for( int ik = 0; ik < seghorizon.length ; ik += 3 ) 
       {
         if(seghorizon[ik+0] < volume.getXminTile4326())
         {
            status_bool = 1;
            x = ik;

         }
       }
       if(status_bool != 0)
       {
         if(x > 0)
         {
            seghorizon[x] = volume.getXminTile4326();
            seghorizon[x+1] = levelMIN;
            seghorizon[x+2] = seghorizon[x-1] + (( seghorizon[x+2] - seghorizon[x-1]) * ((volume.getXminTile4326() - seghorizon[x-3])/(seghorizon[x] -seghorizon[x-3]))); 
         }
         if(x == 0 ) 
         {
            seghorizon[x] = volume.getXminTile4326();
            seghorizon[x+1] = levelMIN;
            seghorizon[x+2] = seghorizon[2] + ((seghorizon[5] - seghorizon[2]) * ((volume.getXminTile4326() - seghorizon[0])/(seghorizon[3] - seghorizon[0]))); 
         }
       }


       int cnt =0;
       for( i = 0; i<counthorizon; i++)
       {
          coords[ii+0]=seghorizon[cnt+0];
          coords[ii+1]=seghorizon[cnt+1];
          coords[ii+2]=seghorizon[cnt+2];
          coords[ii+3]=seghorizon[cnt+0];
          coords[ii+4]=volume.getYminTile4326();
          coords[ii+5]=0;
          coords[ii+6]=seghorizon[cnt+3];
          coords[ii+7]=volume.getYminTile4326();
          coords[ii+8]=0;
          coords[ii+9]=seghorizon[cnt+0];
          coords[ii+10]=seghorizon[cnt+1];
          coords[ii+11]=seghorizon[cnt+2];
          coords[ii+12]=seghorizon[cnt+3];
          coords[ii+13]=volume.getYminTile4326();
          coords[ii+14]=0;
          coords[ii+15]=seghorizon[cnt+3];
          coords[ii+16]=seghorizon[cnt+4];
          coords[ii+17]=seghorizon[cnt+5];
          ii += 18;
          cnt += 6;
       }
    }
    
    // Corner pair where the left side meets the horizon, also written when right edges exist. At
    // the lowest level, m ends at the y index of the left point whose y is nearest levelMIN, and
    // two triangles fill the corner between (Xmin, Ymin), that point's x on the Ymin line and its
    // y on the Xmin line.
    if(countleft != 0 && counthorizon != 0)
    {
       if(tileLevel == levelMIN)
       {
          coords[ii+0] = volume.getXminTile4326();
          coords[ii+1] = volume.getYminTile4326();
          coords[ii+2] = 0;

          int m = 0;
          for( i = 0; i< segleft.length; i += 3) 
          {
             // m is 0 only before the first point, so the first point seeds the choice, and later
             // points win ties; ys 4, 2, 3 with levelMIN 2 give m = 4, the second point's y index.
             if(m == 0 || Math.abs(segleft[i+1] - levelMIN) <= Math.abs(segleft[m] - levelMIN)) { m = i+1; } 
          }
          
          coords[ii+3] = segleft[m-1];
          coords[ii+4] = volume.getYminTile4326();
          coords[ii+5] = 0;
          coords[ii+6] = volume.getXminTile4326();
          coords[ii+7] = segleft[m];
          coords[ii+8] = 0;
          coords[ii+9] = volume.getXminTile4326();
          coords[ii+10] = segleft[m];
          coords[ii+11] = 0;
          coords[ii+12]=segleft[m-1];
          coords[ii+13]=volume.getYminTile4326();
          coords[ii+14]=0;
          coords[ii+15]=segleft[m-1];
          coords[ii+16]=segleft[m];
          coords[ii+17]=segleft[m+1];
          
          ii+=18;
        }
        // At the highest level the left point nearest levelMAX, p, is chosen the same way, giving
        // triangles ((Xmin, Ymax, 0), (Xmin, levelMAX, 0), p) and (p, (x, Ymax, 0), (Xmin, Ymax,
        // 0)).
        if(tileLevel == levelMAX)
        {
          coords[ii+0] = volume.getXminTile4326();
          coords[ii+1] = volume.getYmaxTile4326();
          coords[ii+2] = 0;
          coords[ii+3] = volume.getXminTile4326();
          coords[ii+4] = levelMAX;
          coords[ii+5] = 0;
          i = 0;
          int n = 0;
          for( i = 0; i< segleft.length; i += 3) 
          {
            if(n == 0 || Math.abs(segleft[i+1] - levelMAX) <= Math.abs(segleft[n] - levelMAX)) { n = i+1; }
          }
          coords[ii+6]=segleft[n-1];
          coords[ii+7]=segleft[n];
          coords[ii+8]=segleft[n+1];
          coords[ii+9]=segleft[n-1];
          coords[ii+10]=segleft[n];
          coords[ii+11]=segleft[n+1];
          coords[ii+12]=segleft[n-1];
          coords[ii+13]=volume.getYmaxTile4326();
          coords[ii+14]=0;
          coords[ii+15]=volume.getXminTile4326();
          coords[ii+16]=volume.getYmaxTile4326();
          coords[ii+17]=0;
          ii += 18;
        }
    } 
    // Corner pair for the right side and horizon, built against Xmax: at the lowest level (p, (x,
    // Ymin, 0), (Xmax, Ymin, 0)) and ((Xmax, Ymin, 0), (Xmax, y, 0), p), where p is the right
    // point nearest levelMIN.
    if((countright != 0) && (counthorizon != 0))
    {
       if(tileLevel == levelMIN)
       {
          i = 0;
          int m = 0;
          for( i = 0; i< segright.length; i += 3) 
          {
            if(m == 0 || Math.abs(segright[i+1] - levelMIN) <= Math.abs(segright[m] - levelMIN)) { m = i+1; }
          }
         
          coords[ii+0]=segright[m-1];
          coords[ii+1]=segright[m];
          coords[ii+2]=segright[m+1];
          coords[ii+3]=segright[m-1];
          coords[ii+4]=volume.getYminTile4326();
          coords[ii+5]=0;
          coords[ii+6]=volume.getXmaxTile4326();
          coords[ii+7]=volume.getYminTile4326();
          coords[ii+8]=0;
          coords[ii+9]=volume.getXmaxTile4326();
          coords[ii+10]=volume.getYminTile4326();
          coords[ii+11]=0;
          coords[ii+12]=volume.getXmaxTile4326();
          coords[ii+13]=segright[m];
          coords[ii+14]=0;
          coords[ii+15]=segright[m-1];
          coords[ii+16]=segright[m];
          coords[ii+17]=segright[m+1];
          ii += 18;
        }
        // At the highest level the triangles are ((x, Ymax, 0), p, (Xmax, y, 0)) and ((Xmax, y,
        // 0), (Xmax, Ymax, 0), (x, Ymax, 0)), with p the right point nearest levelMAX.
        if(tileLevel == levelMAX)
        {
          i = 0;
          int n = 0;
          for( i = 0; i< segright.length; i += 3) 
          {
            if(n == 0 || Math.abs(segright[i+1] - levelMAX) <= Math.abs(segright[n] - levelMAX)) { n = i+1; }
          }
          coords[ii+0]=segright[n-1];
          coords[ii+1]=volume.getYmaxTile4326();
          coords[ii+2]=0;
          coords[ii+3]=segright[n-1];
          coords[ii+4]=segright[n];
          coords[ii+5]=segright[n+1];
          coords[ii+6]=volume.getXmaxTile4326();
          coords[ii+7]=segright[n];   
          coords[ii+8]=0;
          coords[ii+9]=volume.getXmaxTile4326();
          coords[ii+10]=segright[n];
          coords[ii+11]=0;
          coords[ii+12]=volume.getXmaxTile4326();
          coords[ii+13]=volume.getYmaxTile4326();
          coords[ii+14]=0;
          coords[ii+15]=segright[n-1];
          coords[ii+16]=volume.getYmaxTile4326();
          coords[ii+17]=0;
          ii += 18;
        }
    }
    
    // Tile vertices keep the tile's own texture coordinates, and Arrays.copyOf pads with zeros to
    // the new length. Each added vertex then gets u and v from its x and y scaled to the tile
    // bounds, leaving the third component 0; Xmin 10, Xmax 20 and x 15 give u 0.5.
    float[] texCoordsTile = java.util.Arrays.copyOf(m_mapTile.getTextureCoordinates(), coords.length);
    for( i = coordsTileMap.length; i < coords.length; i += 3)
    {
      texCoordsTile[i+0] = (float)((coords[i+0] - volume.getXminTile4326()) / (volume.getXmaxTile4326() - volume.getXminTile4326()));
      texCoordsTile[i+1] = (float)((coords[i+1] - volume.getYminTile4326()) / (volume.getYmaxTile4326() - volume.getYminTile4326()));
    }

    // The transform below writes into this array in place.
    double[] coordstemp = new double[coords.length];
    System.arraycopy(coords,0,coordstemp,0,coords.length);

    coords = coordstemp;
    
    // Transform into the local frame and take the bounds as in loadNode, with the first vertex
    // seeding all six values.
    for( i = 0; i< coords.length; i+=3)
    {
      // transform
      srid.m_navigation.tfmSdoToJ3dLocalCS(coords, i);
      
      if( i == 0 )
      {
        xmaxparent = coords[0]; ymaxparent = coords[1];
        xminparent = coords[0]; yminparent = coords[1]; zminparent = coords[2];zmaxparent = coords[2];
      }
      
      if( coords[i+0] > xmaxparent ) xmaxparent = coords[i+0];
      if( coords[i+1] > ymaxparent ) ymaxparent = coords[i+1];
      
      if( coords[i+0] < xminparent ) xminparent = coords[i+0];
      if( coords[i+1] < yminparent ) yminparent = coords[i+1];
      if( coords[i+2] < zminparent ) zminparent = coords[i+2];
      if( coords[i+2] > zmaxparent ) zmaxparent = coords[i+2];

    }
    

    // Real Pick, currently for box          
    if(coords.length != 0  )
    {
      // The bounding sphere is the centre of the transformed box with half its diagonal as radius,
      // as in loadNode.
      out_solid_center.set(
        (xminparent+xmaxparent)/2, (yminparent+ymaxparent)/2, (zminparent+zmaxparent)/2);
  
      out_solid_radius[0] = Math.sqrt(
        (xmaxparent-xminparent)*(xmaxparent-xminparent) + (ymaxparent-yminparent)*(ymaxparent-yminparent) + 
        (zmaxparent-zminparent)*(zmaxparent-zminparent) )/2;
     }
     else
     {
        // default shape
        double[] bounds = volume.getMBR();
        // Reached only when the tile has no coordinates and no edge adds any; the MBR supplies a
        // transformed centre and an untransformed radius.
        double[] coord = new double[3];

        coord[0] = (bounds[0] + bounds[3])/2;
        coord[1] = (bounds[1] + bounds[4])/2;
        coord[2] = (bounds[2] + bounds[5])/2;

        srid.m_navigation.tfmSdoToJ3dLocalCS(coord, 0);

        out_solid_center.set(coord[0], coord[1], coord[2]);

        out_solid_radius[0] 
         = Math.sqrt(
           (bounds[3]-bounds[0])*(bounds[3]-bounds[0]) + 
           (bounds[4]-bounds[1])*(bounds[4]-bounds[1]) + 
           (bounds[5]-bounds[2])*(bounds[5]-bounds[2])           
          )/2;
          
        // A single small triangle replaces the empty array so gi receives one triangle; it is set
        // after the transform loop, so its values go in as local coordinates unchanged.
        coords = new double[9]; 
        coords[0]=0; coords[1]=0; coords[2]=0;
        coords[3]=0.01; coords[4]=0.01; coords[5]=0.1;
        coords[6]=0.02; coords[7]=0.02; coords[8]=0.2;
     }

    Texture2D tileTexture = volume.getTexture();
    // Cut or padded to match the coordinate count, which changes anything only in the placeholder
    // case, where coords grew to 9 and the texture coordinates become zeros.
    float ft_crd[]    = java.util.Arrays.copyOf(texCoordsTile, coords.length);
    appearance.setTexture(tileTexture);

    gi.setTextureCoordinateParams(1, 3);
    gi.setTextureCoordinates(0,ft_crd);

    gi.setCoordinates(coords);
    // Normals need the coordinates already set on gi.
    if( normal)
    {
      new NormalGenerator().generateNormals(gi);
    }
    System.out.println("Length of coords!! "+coords.length);
    // The cast relies on the TRIANGLE_ARRAY primitive chosen when gi was created.
    TriangleArray tris =(TriangleArray)gi.getGeometryArray();
    shape[0] = new Shape3D(tris, appearance);
    
    return shape;
     
  }  
  
  /**
   * Value key for an integer x, y pair; as a non-static inner class each instance needs an
   * enclosing GeometryLoader_TINBlock, such as LOADER, to be created.
   */
  public class Tiles
  {
    int ps_x;
    int ps_y;
     Tiles(int x, int y)
     {
        this.ps_x = x;
        this.ps_y = y;
     }
  
     /**
      * Hash of the decimal digits of x and y run together, so pairs such as (1, 23) and (12, 3)
      * share a hash while equals still tells them apart.
      */
     public int hashCode()
     {
        return(""+ ps_x + ps_y).hashCode();
     }
  
     public boolean equals(Object obj)
     {
        // Any object that is not a Tiles, null included, is unequal; otherwise both fields must
        // match.
        if (obj == null || !(obj instanceof Tiles))
          return false;
        else
        {
          return(ps_x == ((Tiles)obj).ps_x && ps_y == ((Tiles)obj).ps_y);
        }
     }
  
     public int getX()
     {
        return this.ps_x;
     }
  
     public int getY()
     {
        return this.ps_y;
     }
  }

  
  /**
   * Edge between point pt1 of block blk1 and point pt2 of block blk2, carrying four coordinates
   * and two text labels.
   */
  public class Edges 
  {
     int blk1;
     int pt1;
     int blk2;
     int pt2;
     double coord1;
     double coord2;
     double coord3;
     double coord4;
     String medge;
     String mhandside;
     double cxmin;
     double cymin;
     double cxmax;
     double cymax;

     /**
      * Stores the ten arguments unchanged.
      */
     Edges( int blk1, int pt1, int blk2, int pt2, double coord1, double coord2, double coord3, double coord4, String medge, String mhandside)
     {
        this.blk1 = blk1;
        this.pt1  = pt1;
        this.blk2 = blk2;
        this.pt2  = pt2;
        this.coord1 = coord1;
        this.coord2 = coord2;
        this.coord3 = coord3;
        this.coord4 = coord4;
        this.medge  = medge;
        this.mhandside = mhandside;
     }

     int getblk1()
     {
        return this.blk1;
     }

     /**
      * The int point id is widened to double on return, as in getpt2.
      */
     double getpt1()
     {
        return this.pt1;
     }

     int getblk2()
     {
        return this.blk2;
     }

     double getpt2()
     {
        return this.pt2;
     }

     double getc1()
     {
        return this.coord1;
     }

     double getc2()
     {
        return this.coord2;
     }

     double getc3()
     {
        return this.coord3;
     }

     double getc4()
     {
        return this.coord4;
     }

     /**
      * Returns mhandside, the second label, not medge.
      */
     String getedgetype()
     {
        return this.mhandside;
     }

     public int hashCode()
     {
        // Hashes the string of the four ids in stored order; ids 1, 2, 3, 4 hash as the string
        // "1234".
        return (""+ blk1+ pt1 + blk2 + pt2).hashCode(); 
     } 
   
     public boolean equals(Object obj)
     {
        if (obj == null || !(obj instanceof Edges))
          return false;
        else
        {
           // Equality is undirected: the ids match either as stored or with the two end points
           // swapped, so (1, 2)-(3, 4) equals (3, 4)-(1, 2).
           return(blk1==((Edges)obj).blk1 && pt2==((Edges)obj).pt2 && blk2==((Edges)obj).blk2 && pt1==((Edges)obj).pt1) ||
               (blk2==((Edges)obj).blk1 && pt2==((Edges)obj).pt1 && blk1==((Edges)obj).blk2 && pt1==((Edges)obj).pt2);
        }
    }

    public String getString()
    {
        // Comma-separated text of all ten constructor values in argument order.
        return blk1+","+pt1+","+blk2+","+pt2+","+coord1+","+coord2+","+coord3+","+coord4+","+medge+","+mhandside;
    }
 } 
}
