package oracle.spatial.sdovis3d.ws;

import com.sun.j3d.utils.image.TextureLoader;

import java.net.URL;
import java.util.HashMap;

import javax.media.j3d.ImageComponent;
import javax.media.j3d.Texture2D;

/**
 * <SharedWsTextures> caches the textures loaded from URLs,
 * one per URL.
 *
 */
public class SharedWsTextures {
  private static HashMap<URL, Texture2D> m_textures = new HashMap<URL, Texture2D>();

  public static Texture2D shareTexture (URL url) {
    Texture2D texture = m_textures.get(url);
    if (texture == null) {
      texture = urlTextureToTexture2D(url);
      m_textures.put(url, texture);
    }
    return texture;
  }

  /**
   * Loads the texture image at the given URL.
   *
   * @param url  the url of the image file.
   */
  public static Texture2D urlTextureToTexture2D (URL url) {
    Texture2D texture = null;

    urlTexture2Texture2D : {

      texture = (Texture2D)new TextureLoader(url, null).getTexture();

      // lets the loaded image be read
      texture.getImage(0).setCapability(ImageComponent.ALLOW_IMAGE_READ);
    }
    return texture;
  }
}
