package oracle.spatial.sdovis3d.db;

import com.sun.j3d.utils.image.TextureLoader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;
import javax.media.j3d.Appearance;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.Texture2D;

import oracle.jdbc.LargeObjectAccessMode;
import oracle.jdbc.OracleBlob;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.sdovis3d.ClientTheme;
import oracle.spatial.sdovis3d.SdoId;
import oracle.spatial.sdovis3d.Vis3DConfig;
import oracle.spatial.sdovis3d.Vis3dThemeSubSubLOD;
import oracle.spatial.util.JDBCUtil;

/**
 * <SharedDbTextures> caches the textures of all themes, one per theme
 * and texture id, loaded from the theme's texture table or from a URL.
 * Appearances asking for a texture get it through the requests queued
 * in m_cacheTextureRequests, which the streaming thread executes.
 */
public class SharedDbTextures {
  /** Loaded textures by theme and texture id; null for a texture that could not be loaded. */
  private static final HashMap<DbTheme, HashMap<SdoId, Texture2D>> m_textures = new HashMap<DbTheme, HashMap<SdoId, Texture2D>>();

  /** Appearances waiting for a texture being loaded from a URL, by theme and texture id. */
  private static final HashMap<DbTheme, HashMap<SdoId, Vector<Appearance>>> m_urlLoads = new HashMap<DbTheme, HashMap<SdoId, Vector<Appearance>>>();

  /** Appearances waiting for a texture still to be read from the database, by theme and texture id. */
  private static HashMap<DbTheme, HashMap<SdoId, Vector<Appearance>>> m_dbLoads = new HashMap<DbTheme, HashMap<SdoId, Vector<Appearance>>>();

  /** Textures ready to be put on their appearances. */
  public static final Vector<TextureRequest> m_cacheTextureRequests = new Vector<TextureRequest>();

  /** Texture shown where a texture could not be loaded; null if none is configured. */
  private static Texture2D m_defaultTexture = null;

  private static final int NUM_URL_LOADERS = 4;

  /** Background loaders of URL textures. */
  private static final ExecutorService m_urlLoaders = Executors.newFixedThreadPool(NUM_URL_LOADERS,
    new ThreadFactory() {
      public Thread newThread(Runnable r) {
        Thread t = new Thread(r, "SharedDbTextures URL loader");
        t.setDaemon(true);
        return t;
      }
    });

  /**
   * Prepares the default texture from the configuration, once.
   */
  public static synchronized void setup() {
    if (m_defaultTexture == null && Vis3DConfig.DEFAULT_TEXTURE != null) {
      m_defaultTexture = (Texture2D) new TextureLoader(Vis3DConfig.DEFAULT_TEXTURE).getTexture();
    }
  }

  /**
   * Asks for the texture of the given theme and id to be put on the appearance:
   * at once if it is loaded, after its URL load if one is running, otherwise
   * after the next streamTexturesFromDB().
   */
  public static synchronized void requestLoadingOfSharedTexture(DbTheme theme, SdoId textureId, Appearance appearance) {
    HashMap<SdoId, Texture2D> textures = m_textures.get(theme);
    if (textures != null && textures.containsKey(textureId)) {
      m_cacheTextureRequests.add(new TextureRequest(textures.get(textureId), appearance));
      return;
    }
    Vector<Appearance> appearances = getAppearances(m_urlLoads, theme, textureId);
    if (appearances == null) {
      appearances = getAppearances(m_dbLoads, theme, textureId);
      if (appearances == null) {
        appearances = new Vector<Appearance>();
        putAppearances(m_dbLoads, theme, textureId, appearances);
      }
    }
    appearances.add(appearance);
  }

  /**
   * Reads the textures asked for since the last call from the texture tables of their themes,
   * with the theme's query of a single texture, and queues them for their appearances.
   */
  public static synchronized void streamTexturesFromDB()
    throws SQLException, IOException
  {
    HashMap<DbTheme, HashMap<SdoId, Vector<Appearance>>> dbLoads = m_dbLoads;
    m_dbLoads = new HashMap<DbTheme, HashMap<SdoId, Vector<Appearance>>>();
    for (DbTheme theme : dbLoads.keySet()) {
      HashMap<SdoId, Vector<Appearance>> themeLoads = dbLoads.get(theme);
      for (SdoId textureId : themeLoads.keySet()) {
        textureLoaded(theme, textureId, queryTexture(theme, textureId), themeLoads.get(textureId));
      }
    }
  }

  /**
   * Reads one texture from the theme's texture table: a BLOB holds the image,
   * a VARCHAR2 names its file or URL. Null if there is no such texture.
   */
  private static Texture2D queryTexture(DbTheme theme, SdoId textureId)
    throws SQLException, IOException
  {
    Texture2D texture = null;
    OraclePreparedStatement ps = theme.m_queryStmSingleSharedTexture;
    for (int i = 0; i<textureId.m_id.length; i++) {
      ps.setString(i+1, textureId.m_id[i]);
    }
    OracleResultSet rs = (OracleResultSet) ps.executeQuery();
    if (rs.next()) {
      if (theme.m_textureColumnType == DbTheme.TEXTURE_COLUMN_TYPE_BLOB) {
        OracleBlob blob = JDBCUtil.safeCastBLOB(rs, 1);
        if (blob != null) {
          blob.open(LargeObjectAccessMode.MODE_READONLY);
          InputStream in = blob.getBinaryStream();
          BufferedImage image = ImageIO.read(in);
          in.close();
          blob.close();
          if (image != null) {
            texture = imageToTexture2D(image);
          }
        }
      }
      else if (theme.m_textureColumnType == DbTheme.TEXTURE_COLUMN_TYPE_VARCHAR2) {
        String location = rs.getString(1);
        if (location != null) {
          try {
            texture = urlTextureToTexture2D(new URL(location));
          } catch (MalformedURLException e) {
            texture = urlTextureToTexture2D(location);
          }
        }
      }
    }
    rs.close();
    return texture;
  }

  /**
   * Starts loading the texture at the URL in the background, to be kept under
   * the given theme and id. Nothing happens if it is loaded or loading already.
   */
  public static synchronized void loadTextureAsync(final DbTheme theme, final SdoId textureId, final URL url) {
    HashMap<SdoId, Texture2D> textures = m_textures.get(theme);
    if ((textures != null && textures.containsKey(textureId)) || getAppearances(m_urlLoads, theme, textureId) != null) {
      return;
    }
    putAppearances(m_urlLoads, theme, textureId, new Vector<Appearance>());
    m_urlLoaders.execute(new Runnable() {
      public void run() {
        Texture2D texture = null;
        try {
          texture = urlTextureToTexture2D(url);
        } finally { // a failed load leaves no texture
          synchronized (SharedDbTextures.class) {
            textureLoaded(theme, textureId, texture, m_urlLoads.get(theme).remove(textureId));
          }
        }
      }
    });
  }

  /**
   * Keeps a loaded texture and queues it for the appearances waiting for it.
   */
  private static void textureLoaded(DbTheme theme, SdoId textureId, Texture2D texture, Vector<Appearance> appearances) {
    HashMap<SdoId, Texture2D> textures = m_textures.get(theme);
    if (textures == null) {
      textures = new HashMap<SdoId, Texture2D>();
      m_textures.put(theme, textures);
    }
    textures.put(textureId, texture);
    for (Appearance appearance : appearances) {
      m_cacheTextureRequests.add(new TextureRequest(texture, appearance));
    }
  }

  private static Vector<Appearance> getAppearances(HashMap<DbTheme, HashMap<SdoId, Vector<Appearance>>> loads, DbTheme theme, SdoId textureId) {
    HashMap<SdoId, Vector<Appearance>> themeLoads = loads.get(theme);
    return themeLoads == null ? null : themeLoads.get(textureId);
  }

  private static void putAppearances(HashMap<DbTheme, HashMap<SdoId, Vector<Appearance>>> loads, DbTheme theme, SdoId textureId, Vector<Appearance> appearances) {
    HashMap<SdoId, Vector<Appearance>> themeLoads = loads.get(theme);
    if (themeLoads == null) {
      themeLoads = new HashMap<SdoId, Vector<Appearance>>();
      loads.put(theme, themeLoads);
    }
    themeLoads.put(textureId, appearances);
  }

  /**
   * Loads the texture image in the given file, or else in the class-path resource of that name.
   *
   * @param fileName  the name of the image file.
   */
  public static Texture2D urlTextureToTexture2D (String fileName) {
    File file = new File(fileName);
    try {
      return urlTextureToTexture2D(file.exists() ? file.toURI().toURL() : SharedDbTextures.class.getClassLoader().getResource(fileName));
    } catch (MalformedURLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Loads the texture image at the given URL.
   *
   * @param url  the url of the image file.
   */
  public static Texture2D urlTextureToTexture2D (URL url) {
    Texture2D texture = (Texture2D) new TextureLoader(url, null).getTexture();
    texture.getImage(0).setCapability(ImageComponent.ALLOW_IMAGE_READ);
    return texture;
  }

  private static Texture2D imageToTexture2D (BufferedImage image) {
    Texture2D texture = (Texture2D) new TextureLoader(image).getTexture();
    texture.getImage(0).setCapability(ImageComponent.ALLOW_IMAGE_READ);
    return texture;
  }

// TextureRequest
  /**
   * A texture to be put on an appearance. The appearance's user data, if any, is the
   * level-of-detail node whose distance was reduced while the texture was loading.
   */
  public static class TextureRequest {
    private final Texture2D m_texture;
    private final Appearance m_appearance;

    public TextureRequest(Texture2D texture, Appearance appearance) {
      m_texture = texture != null ? texture : m_defaultTexture;
      m_appearance = appearance;
    }

    public void execute() {
      ClientTheme.setTexture(m_texture, m_appearance);
      Vis3dThemeSubSubLOD lod = (Vis3dThemeSubSubLOD) m_appearance.getUserData();
      if (lod != null) {
        lod.revertDistance();
      }
    }
  }
}
