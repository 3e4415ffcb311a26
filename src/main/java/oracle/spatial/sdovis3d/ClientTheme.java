/*
 * Turns the rows of one database theme into Java 3D scene-graph nodes. The constructor reads the
 * theme's geometry column type and style into display flags. queryTheme opens an iterator over the
 * theme's tuples, from the database or from a streaming servlet. Each loadNextNode call converts
 * one tuple through the loadObject chain (appearance setup, then dispatch by geometry code or
 * block kind to a loader) and queues the result. addNodesToSceneGraph later drains that queue into
 * a pool of sub-groups under the theme's root group, and addThemeBGToParent attaches that root to
 * the scene once; queryTheme must come first, then loadNextNode while hasNextNode is true.
 */
package oracle.spatial.sdovis3d;

import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.Set;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.Material;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TextureAttributes;
import javax.vecmath.Color3b;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.sdovis3d.db.DbTheme;
import oracle.spatial.sdovis3d.db.SharedDbTextures;

/**
 * There is one instance per theme: the display flags are fixed in the constructor and read by
 * every loadObject call, while the node queue and the sub-group pool link the loading calls to the
 * scene-building calls.
 */
public class ClientTheme
{

    ///////////////////////////////////////////////////////////////////////////////////////
    //        member variables
    ///////////////////////////////////////////////////////////////////////////////////////

    protected final boolean    m_generateNormals;
    protected final String     m_whereClause;

    // other stuff (mostly determined or derived at construction time (though not final)
    protected boolean          m_showColors;
    protected boolean          m_showTextures;
    protected boolean          m_showIntensityColor;
    protected boolean          m_showCategoryColor;
    protected boolean          m_showRGBColor;  //3D
    protected int              m_currentShape3D;
    protected boolean          m_showTextureshardcoded;
    protected boolean          m_showTexturesURL;
    protected float[]          m_textureCoords;
    protected TextureLoaderForDEMsAndTINs m_textureLoader;
    protected Texture2D        m_texture2D;
    public final DbTheme   m_dbTheme;            // needed for loading of shared textures

    private final Vis3dThemeBG m_themeBG;  // this is the node of this theme to be added to the scene graph
    /**
     * The sub-group that currently receives features; it is replaced by the next pooled sub-group
     * once it holds 1000 children.
     */
    private Vis3dThemeSubBG    m_themeSubBG;
    /**
     * Sub-groups that are already attached to m_themeBG but not yet filled; the constructor leaves
     * 999 of them here.
     */
    private Vector<Vis3dThemeSubBG> m_availableSubBGs;

    /**
     * Counts only tuples that produced a node, unlike m_maxRemainingNodesToLoad, which counts
     * every tuple read.
     */
    protected int              m_geomsLoaded;

    private SdoIterator        m_iterator;             // the iterator where the info of this theme is loaded from (db or streaming servlet (url))
    private URL                m_streamingServletUrl;  // iterator points to here (if not NULL)

    protected Appearance       m_appearance;
    protected Vis3DJFrame.DbThemeInfoMenu m_assignedMenu = null;
    /**
     * Caps the tuples read per theme: loadNextNode decrements it for each tuple and ends the query
     * at zero, so at most 4000 tuples are read even if the iterator has more.
     */
    private int                m_maxRemainingNodesToLoad = 4000;

    public ClientTheme(final DbTheme dbTheme,
                       final java.net.URL streamingServletUrl)
    {
      m_dbTheme      = dbTheme;
      // Normal generation is fixed per theme from its style and passed to every geometry loader.
      m_generateNormals   = m_dbTheme.getStyle().getNormalsStyle().getGenerateNormals();
      m_whereClause  = "";
      // Colours are on by default; only the DEM/TIN branch with URL textures turns them off.
      m_showColors = true;
      
      // The column type decides which display flags apply; a flag that a branch does not set keeps
      // Java's default of false.
      switch (m_dbTheme.getGeometryColumnType())
      {
      case 1:  // 3 dimensional
        // Plain 3D geometry shows textures only when the theme has texture id columns.
        m_showTextures = m_dbTheme.getTextureIdColumns() != null;
        break;
        
      case 2:  // 3 dimensional with significant measure
        m_showIntensityColor=false;
        m_showCategoryColor=false;
        m_showRGBColor=false; // 3D
        
        // Each colour source is switched on separately when the style defines it, so several can
        // be on at once; the point-cloud loader receives all three flags.
        if (m_dbTheme.getStyle().getTextureStyle().isIntensityColorDefined()!=null)
        {
            System.out.println ("Intensity Color used ...");
            m_showIntensityColor = true;
        }
        if (m_dbTheme.getStyle().getTextureStyle().isCategoryColorDefined()!=null)
        {
            System.out.println ("Category Color used ...");
            m_showCategoryColor = true;
        }
        if (m_dbTheme.getStyle().getTextureStyle().isRGBColorDefined()!=null) // 3D
        {
            System.out.println ("RGB Color used ...");
            m_showRGBColor = true; // 3D
        }
        break;
        
                
      case 3:      // DEM
      case 4:      // TIN
        m_showTextures=false;
        // Textures are used only when the style defines no elevation colours; with elevation
        // colours both texture-source flags stay false, and blocks go to the hard-coded-colour
        // branches of loadObject.
        if (m_dbTheme.getStyle().getTextureStyle().isElevationDefined()==null)
        {
          System.out.println ("No elevation colors tag found, textures will be used....");
          m_showTextures = true;
        
          // With texture URLs the vertex colours are turned off; with local textures m_showColors
          // stays true.
          if (m_dbTheme.getStyle().getTextureStyle().isTextureURLDefined()!=null)
          {
            System.out.println ("Textures retrieved from Url's....");
            m_showTexturesURL=true;
            m_showTextureshardcoded = false;
            m_showColors = false;
          } else {
              System.out.println ("Textures retrieved locally....");
              m_showTexturesURL=false;
              m_showTextureshardcoded = true;
          }
        }
        break;
        
      case 5:      // raster
        m_showTextures = true;
        break;
        
      default:
        // Any other column type makes construction fail, so every ClientTheme has one of the five
        // handled types.
        throw new RuntimeException("Geometry Type " + m_dbTheme.getGeometryColumnType() + " not supported.");
        
      }
        
      m_geomsLoaded = 0;
      m_streamingServletUrl = streamingServletUrl;

      m_themeBG = new Vis3dThemeBG();
      m_availableSubBGs = new Vector<Vis3dThemeSubBG>();
      // All 1000 sub-groups are created and attached up front at detail level 0; addBGChild leaves
      // each new one in m_themeSubBG, which is why the field is read right after the call.
      for (int i=0; i<1000; ++i)
      {
        addBGChild(0);
        m_availableSubBGs.add(m_themeSubBG);
      }
      // The first pooled sub-group becomes current, and the remaining 999 stay in reserve for when
      // it fills.
      m_themeSubBG = m_availableSubBGs.remove(0);
    }
    
    private void addBGChild(int detailLevel)
    {
      // Attaches the new sub-group to the theme root at once, so pooled groups are already in the
      // graph when they are later taken from the pool.
      m_themeSubBG = new Vis3dThemeSubBG(detailLevel, null);
      m_themeBG.addChild(m_themeSubBG);
    }
    
    protected void addChildToThemeBG(Vis3dFeatureBG child, Set<Vis3dFeatureBG> nodesToBeCompiled)
    {
      // Moves to the next pre-attached sub-group once the current one has 1000 children; because
      // that group is already a child of m_themeBG, nothing else is attached here.
      if (m_themeSubBG.numChildren() >= 1000)
      {
        m_themeSubBG = m_availableSubBGs.remove(0);
      }
      m_themeSubBG.addFeature(child, nodesToBeCompiled);
    }

    /**
     * This flag stops the same root group from being attached to a parent twice; later calls
     * return without touching the parent.
     */
    private boolean m_hasBeenAddedToSceneGraph = false;
    protected void addThemeBGToParent(Vis3dSceneBG parent)
    {
      if (m_hasBeenAddedToSceneGraph)
      {
        return;
      }
      parent.addChild(m_themeBG);
      m_hasBeenAddedToSceneGraph = true;
    }

    /**
     * Must run exactly once and before loadNextNode, because m_hasNextNode starts true and
     * m_iterator is set only here. The assigned menu also marks the theme as queried, so a second
     * call throws.
     */
    public void queryTheme(boolean viaUrl)
    {
      if (m_assignedMenu == null)
      {
         m_assignedMenu = WrapVis3D.WRAPPER.m_topLevel.createDbThemeInfoMenu(m_dbTheme);
      
         // query theme:
         if (viaUrl)
         {
           m_iterator = m_dbTheme.getVis3dDataFromUrl(m_streamingServletUrl);
         }
         else
         {
           m_iterator = m_dbTheme.getVis3dDataFromDb();
         }
         // Primes the flag, so an empty result makes hasNextNode false at once and loadNextNode
         // does nothing.
         m_hasNextNode = m_iterator.hasNext();
      }
      else
        throw new RuntimeException("Theme already assigned to menu.");
    }

    /**
     * Reads the first six characters as hex RRGGBB pairs and ignores any further characters. A
     * shorter string throws StringIndexOutOfBoundsException, non-hex digits throw
     * NumberFormatException, and null yields null.
     */
    public static final DbTheme.MyColor3b parseColor(String color)
    {
      if (color == null)
        return null;
      
      // byteValue keeps the low eight bits, so values above 127 become negative but keep their bit
      // pattern: "FF8000" gives r=-1, g=-128, b=0.
      byte r = (Integer.decode("0x" + color.substring(0,2))).byteValue();
      byte g = (Integer.decode("0x" + color.substring(2,4))).byteValue();
      byte b = (Integer.decode("0x" + color.substring(4,6))).byteValue();
      if (r > 127)
        r -= 256;
      if (g > 127)
        g -= 256;
      if (b > 127)
        b -= 256;
        
      return new DbTheme.MyColor3b(r,g,b);
    }

    protected Vector<Vis3dFeatureBG> m_nodesToBeAddedToSceneGraph = new Vector<Vis3dFeatureBG>();
    
    /**
     * Static, so it counts calls to the public loadObject across all themes, including calls that
     * produce no node.
     */
    public static int numFeaturesLoaded = 0;
    
    /**
     * Reads one tuple and converts it with the theme's own colour and texture flags and no LOD
     * node, then queues any result; nothing is added to the scene graph here.
     */
    public final void loadNextNode(Vis3dFeatureBG parent) throws java.sql.SQLException,
                                                                 java.io.IOException
    {
      if (m_hasNextNode)
      {
        Vis3dFeatureBG vis3dFeatureNode = loadObject((SdoIterator.Sdo3dTuple) m_iterator.next(), m_showColors, m_showTextures, null, parent);
       
        // A null result, such as from an unsupported gtype, is not queued but still uses up one
        // unit of the cap below.
        if (vis3dFeatureNode != null)
        {
          // the node is attached to the scene graph later on
          queueNextNode(vis3dFeatureNode);
          ++m_geomsLoaded;
          if (m_geomsLoaded % 1000 == 0)
          {
             System.out.print(m_geomsLoaded + " ...");
          }
        }
        // The flag is refreshed before the cap check, so the cap can end loading even while the
        // iterator still has rows.
        m_hasNextNode = m_iterator.hasNext();

        // safety switch to prevent the remote servers from doing a bad job for
        // too long
        m_maxRemainingNodesToLoad -= 1;
        
        // Example: after 4000 tuples the counter reaches 0, the flag is forced false and the
        // summary is printed even if rows remain.
        if (m_maxRemainingNodesToLoad == 0)
        {
          m_hasNextNode = false;
          System.out.println("Max features per theme loaded.");
        }
        // closeThemeQuery runs only on the call that reads the last tuple or hits the cap, because
        // every later call skips the whole block.
        if (!m_hasNextNode)
        {
          closeThemeQuery();
        }
      }
    }
    
    /**
     * Public entry, which loadNextNode calls with a null LOD; it unpacks the tuple's geometry,
     * texture id, texture coordinates and parsed colour for the private overloads.
     */
    public Vis3dFeatureBG loadObject(SdoIterator.Sdo3dTuple node, boolean showColors,
                                                   boolean showTextures, Vis3dThemeSubSubLOD themeSetSubSubLOD,
                                                   Vis3dFeatureBG parent)
    throws java.sql.SQLException, java.io.IOException
    {
      ++numFeaturesLoaded;
      return loadObject(node, node.getGeom(), node.getTextureId(), node.getTextureCoords(), parseColor(node.getColor()),showColors, showTextures, themeSetSubSubLOD, parent);
    }
    /**
     * Gives every tuple a lit Appearance. When textures are shown and the tuple has a texture id,
     * it prepares that appearance for a shared texture, then dispatches on the geometry.
     */
    private Vis3dFeatureBG loadObject(SdoIterator.Sdo3dTuple node, JGeometry geom, SdoId textureId, float[] textureCoords, Color3b color, boolean showColors,
                               boolean showTextures, Vis3dThemeSubSubLOD themeSetSubSubLOD,
                               Vis3dFeatureBG parent)
        throws java.sql.SQLException, java.io.IOException
    {

      Vis3dFeatureBG result = null;
      
      // DEM blocks drawn with hard-coded colours, or with textures off, never request a shared
      // texture, even when a texture id is present.
      if (node.getDEMBlock() != null &&  (m_showTextureshardcoded || !m_showTextures)) //  DEM with hard-coded colors
      {
         boolean useTextureCoordinates = false;

        // at least an empty appearance is set for each shape
        Appearance appearance = new Appearance();

        setMaterial(appearance);
        result = loadObject(node, geom, appearance, textureCoords, useTextureCoordinates, color, showColors, showTextures, parent);
      }
      else
      {
        // at least an empty appearance is set for each shape
        Appearance appearance = new Appearance();

        setMaterial(appearance);

        
        boolean useTextureCoordinates = false;
        // Texture setup needs both the showTextures argument and a texture id on the tuple;
        // without an id the shape stays untextured and keeps its vertex colours.
        if (showTextures && textureId != null)
        {
         useTextureCoordinates = true;
         // The texture attributes are being set up, along with the appearance
         TextureAttributes ta = new TextureAttributes();
         // MODULATE multiplies the texture by the lit material colour, so lighting still shades
         // textured surfaces.
         ta.setTextureMode(TextureAttributes.MODULATE);
         appearance.setTextureAttributes(ta);
         // The write capability allows the texture to be set after the shape is live or compiled
         // in the scene graph.
         appearance.setCapability(appearance.ALLOW_TEXTURE_WRITE);
         // The LOD node, which may be null, is stored on the appearance as user data, and its
         // distance is reduced temporarily when present.
         appearance.setUserData(themeSetSubSubLOD);
         if ( themeSetSubSubLOD != null)
         {
           themeSetSubSubLOD.temporarilyReduceDistance();
         }
         SharedDbTextures.requestLoadingOfSharedTexture(m_dbTheme, textureId, appearance);
        }        
        result = loadObject(node, geom, appearance, textureCoords, useTextureCoordinates, color, showColors, showTextures, parent);
      }
      return result;
    }

    /**
     * Scratch buffer shared by all themes and calls; it is reset at the start of each dispatch, so
     * its contents hold only until the next call.
     */
    private static final TempGeomRepresentation geomRepresentation = new TempGeomRepresentation();
    /**
     * Chooses a loader: a JGeometry first, otherwise TIN, point-cloud or DEM blocks in the order
     * below. For each block, rotationAndOffset and the one-element distance array are created here
     * and handed to both the loader and the feature group.
     */
    private Vis3dFeatureBG loadObject(SdoIterator.Sdo3dTuple node, JGeometry geom, Appearance appearance,
                               float[] textureCoords, boolean useTextureCoordinates,
                               Color3b color, boolean showColors,
                               boolean showTextures, Vis3dFeatureBG parent)
        throws java.sql.SQLException, java.io.IOException
    {

      Vis3dFeatureBG featureBG = null;
      geomRepresentation.reset();
      if (geom != null)
      {
        int gtype = geom.getType();
  
        // Builds a code prefixed by the dimension count: type 3 on a 3-dimensional geometry
        // becomes 3 + 3*1000 = 3003, while a type already at or above 1000 is used as it is.
        if (gtype < 1000)
        {
          gtype += ( geom.getDimensions() * 1000);
        }
  
        // 2003 is the only two-dimensional code handled; every other case expects a
        // three-dimensional code.
        switch (gtype)
        {
        case 2003:
          // Vertex colours are dropped whenever texture coordinates are in use, and the same
          // expression is passed to every geometry loader.
          featureBG = wrapInBG(GeometryLoader_2003.LOADER.loadNode(geom, m_dbTheme.getTargetSRID(),
                                      appearance, textureCoords, color, showColors & !useTextureCoordinates,
                                      showTextures, m_generateNormals, geomRepresentation), node, null, null, parent);
          break;
        
        case 3001:
            featureBG = wrapInBG(GeometryLoader_3001.LOADER.loadNode(geom, m_dbTheme.getTargetSRID(),
                                             appearance, textureCoords, color, showColors & !useTextureCoordinates,
                                             showTextures, m_generateNormals, geomRepresentation), node, null, null, parent);
            break;
          
        case 3002:
          featureBG = wrapInBG(GeometryLoader_3002.LOADER.loadNode(geom, m_dbTheme.getTargetSRID(),
                                                         appearance, textureCoords, color, showColors & !useTextureCoordinates,
                                                         showTextures, m_generateNormals, geomRepresentation), node, null, null, parent);
          break;
        
        case 3003:
          featureBG = wrapInBG(GeometryLoader_3003.LOADER.loadNode(geom, m_dbTheme.getTargetSRID(),
                                                         appearance, textureCoords, color, showColors & !useTextureCoordinates,
                                                         showTextures, m_generateNormals, geomRepresentation), node, null, null, parent);
          break;
        
        case 3005:
          featureBG = wrapInBG(GeometryLoader_3005.LOADER.loadNode(geom, m_dbTheme.getTargetSRID(),
                                                         appearance, textureCoords, color, showColors & !useTextureCoordinates,
                                                         showTextures, m_generateNormals, geomRepresentation), node, null, null, parent);
          break;
        
        case 3007:
          featureBG = wrapInBG(GeometryLoader_3007.LOADER.loadNode(geom, m_dbTheme.getTargetSRID(),
                                                         appearance, textureCoords, color, showColors & !useTextureCoordinates,
                                                         showTextures, m_generateNormals, geomRepresentation), node, null, null, parent);
          break;
        
        case 3008:
          featureBG = wrapInBG(GeometryLoader_3008.LOADER.loadNode(geom, m_dbTheme.getTargetSRID(),
                                                         appearance, textureCoords, color, showColors & !useTextureCoordinates,
                                                         showTextures, m_generateNormals, geomRepresentation), node, null, null, parent);
          break;
        
        case 3009:
          featureBG = wrapInBG(GeometryLoader_3009.LOADER.loadNode(geom, m_dbTheme.getTargetSRID(),
                                                         appearance, textureCoords, color, showColors & !useTextureCoordinates,
                                                         showTextures, m_generateNormals, geomRepresentation), node, null, null, parent);
          break;
        
        
        // Unsupported codes return null before dropGeom, so the tuple keeps its geometry.
        default:
          System.out.println("gtype " + gtype + " not supported, yet");
          return null;
        }
        // Drops the geometry from the tuple after conversion; each block branch below does the
        // same for its own block.
        node.dropGeom();
      }
      else  
      if (node.getTINBlock() != null &&   (m_showTexturesURL) )    //Textures retrieved from Url
      {
        // For TIN blocks, URL textures are checked first and use loadNodeBG, while the next branch
        // uses loadNode for hard-coded colours or no textures.
        Vis3dNavigation.Point3dJ3dLocal rotationAndOffset = new Vis3dNavigation.Point3dJ3dLocal();
        double[] distanceOfFurthestPoint = new double[1];
        
        featureBG = wrapInBG(GeometryLoader_TINBlock.LOADER.loadNodeBG(m_dbTheme, node.getTINBlock(), rotationAndOffset, distanceOfFurthestPoint,
                                                         m_dbTheme.getTargetSRID(), appearance, color, showColors, m_generateNormals), node, rotationAndOffset, distanceOfFurthestPoint, parent);
        node.dropTINBlock();
      }
      else
      if (node.getTINBlock() != null &&  (m_showTextureshardcoded || !m_showTextures)) //  TIN with hard-coded colors
      {
        Vis3dNavigation.Point3dJ3dLocal rotationAndOffset = new Vis3dNavigation.Point3dJ3dLocal();
        double[] distanceOfFurthestPoint = new double[1];
        
        featureBG = wrapInBG(GeometryLoader_TINBlock.LOADER.loadNode(m_dbTheme, node.getTINBlock(), rotationAndOffset, distanceOfFurthestPoint,
                                                         m_dbTheme.getTargetSRID(), appearance, null, color, showColors, showTextures,m_showTextureshardcoded, m_showTexturesURL, m_generateNormals), node, rotationAndOffset, distanceOfFurthestPoint, parent);
        node.dropTINBlock();
      }
      else
      if (node.getPcBlock() != null)
      {
        // Point-cloud blocks also receive the intensity, category and RGB flags that the
        // constructor sets for column type 2.
        Vis3dNavigation.Point3dJ3dLocal rotationAndOffset = new Vis3dNavigation.Point3dJ3dLocal();
        double[] distanceOfFurthestPoint = new double[1];
        
        featureBG = wrapInBG(GeometryLoader_PcBlock.LOADER.loadNode(node.getPcBlock(), rotationAndOffset, distanceOfFurthestPoint,
                                                         m_dbTheme.getTargetSRID(), appearance, color, showColors & !useTextureCoordinates, m_showIntensityColor,
                                                                    m_showCategoryColor,m_showRGBColor,m_generateNormals), node, rotationAndOffset, distanceOfFurthestPoint, parent);
        

        node.dropPcBlock();
      }
      
      
      else
      if (node.getDEMBlock() != null &&  (m_showTextureshardcoded || !m_showTextures)) //  DEM with hard-coded colors
      {
        // For DEM blocks the hard-coded-colour test comes before the textured one, matching the
        // first branch of the texture-setup overload.
        Vis3dNavigation.Point3dJ3dLocal rotationAndOffset = new Vis3dNavigation.Point3dJ3dLocal();
        double[] distanceOfFurthestPoint = new double[1];
        featureBG = wrapInBG(GeometryLoader_DEMBlock.LOADER.loadNode(node.getDEMBlock(), rotationAndOffset, distanceOfFurthestPoint,
                                                         m_dbTheme.getTargetSRID(), appearance, color, showColors, showTextures,m_showTextureshardcoded, m_showTexturesURL, m_generateNormals), node, rotationAndOffset, distanceOfFurthestPoint, parent);
        node.dropDEMBlock();
      }
      else
      if (node.getDEMBlock() != null &&  m_showTextures)
      {
        Vis3dNavigation.Point3dJ3dLocal rotationAndOffset = new Vis3dNavigation.Point3dJ3dLocal();
        double[] distanceOfFurthestPoint = new double[1];
        
        // Reached only for DEM blocks with textures on and the hard-coded flag off, which is the
        // URL-texture setting from the constructor.
        featureBG = wrapInBG(GeometryLoader_DEMBlock.LOADER.loadNodeBG(m_dbTheme, node.getDEMBlock(), rotationAndOffset, distanceOfFurthestPoint,
                           m_dbTheme.getTargetSRID(), appearance, color, showColors, m_generateNormals), node, rotationAndOffset, distanceOfFurthestPoint, parent);
        node.dropDEMBlock();
      }
      // Null when no branch matches, for example a tuple that has neither a geometry nor a block.
      return featureBG;
    }

    /**
     * Both queue methods synchronize on the theme, so adding and draining the queue never
     * interleave.
     */
    protected synchronized void queueNextNode(Vis3dFeatureBG vis3dFeatureNode)
    {
      m_nodesToBeAddedToSceneGraph.add(vis3dFeatureNode);
    }


    /**
     * Moves queued nodes into the sub-group pool in load order; nodesToBeCompiled is passed
     * through to each sub-group's addFeature.
     */
    public final synchronized void addNodesToSceneGraph(Set<Vis3dFeatureBG> nodesToBeCompiled)
    {
      while (m_nodesToBeAddedToSceneGraph.size()>0)
      {
        addChildToThemeBG(m_nodesToBeAddedToSceneGraph.remove(0), nodesToBeCompiled);
      }
    }

    //////////////////////     iterator access  //////////////////

    protected boolean m_hasNextNode = true;
    public boolean  hasNextNode()
    {
      return m_hasNextNode;
    }

    protected final void closeThemeQuery()
    {
      // report how many theme nodes have been loaded when loading has finished
      
      if (m_geomsLoaded==1)
      {
        System.out.println(m_geomsLoaded + " geom loaded.");
      }
      else
      {
        System.out.println(m_geomsLoaded + " geoms loaded.");
      }
    }

    //////////////   JAVA OBJECT ACCESS OF GEOMETRY  //////////////

    public static void setTexture(Texture2D texture2D, Appearance appearance)
    {
      // A null texture leaves whatever texture the appearance already has.
      if (texture2D != null)
      {
        appearance.setTexture(texture2D);
      }
    }

    protected void setMaterial(Appearance app)
    {
       // Java 3D's argument order is ambient, emissive, diffuse, specular, shininess: lit white
       // surfaces with no emission, and shininess 100 within the allowed 1–128.
       Material material = new Material(WrapVis3D.WHITE, WrapVis3D.BLACK,WrapVis3D.WHITE, WrapVis3D.WHITE, 100);
       material.setLightingEnable(true);
       app.setMaterial(material);
    }

    protected void setMaterial(Appearance[] apps)
    {
       // Each element is replaced by a new Appearance, and all of them share this one Material
       // instance.
       Material material = new Material(WrapVis3D.WHITE, WrapVis3D.BLACK,WrapVis3D.WHITE, WrapVis3D.WHITE, 100);
       material.setLightingEnable(true);
       for (int i = 0; i < apps.length; ++i)
       {
         apps[i] = new Appearance();
         apps[i].setMaterial(material);
       }
    }
    
    protected Vis3dFeatureBG wrapInBG(Shape3D shape, SdoIterator.Sdo3dTuple node, Vis3dNavigation.Point3dJ3dLocal rotationAndOffset, double[] distanceOfFurthestPoint, Vis3dFeatureBG parent)
    {
      Vis3dFeatureBG result = new Vis3dFeatureBG(node, rotationAndOffset, distanceOfFurthestPoint, parent);
      // Each shape carries its source tuple as user data.
      shape.setUserData(node);
      result.setShape(shape);
      return result;
    }
    
    protected Vis3dFeatureBG wrapInBG(Shape3D[] shapes, SdoIterator.Sdo3dTuple node, Vis3dNavigation.Point3dJ3dLocal rotationAndOffset, double[] distanceOfFurthestPoint, Vis3dFeatureBG parent)
    {
      Vis3dFeatureBG result = new Vis3dFeatureBG(node, rotationAndOffset, distanceOfFurthestPoint, parent);
      // Null entries are skipped when tagging, but the array is passed to the feature group
      // unchanged.
      for (int i = 0; i< shapes.length; ++i)
      {
        if (shapes[i] != null)
        {
          shapes[i].setUserData(node);
        }
      }
      result.setShape(shapes);
      return result;
    }

}
