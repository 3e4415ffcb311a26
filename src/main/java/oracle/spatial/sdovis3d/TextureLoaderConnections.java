/*
 * Loads textures from URLs in parallel, one thread per index: setURL starts a loader thread,
 * loadAll spins until every started thread has ended, and getTextures then returns that thread's
 * texture. Reading an index before loadAll returns may give null, and reading an index never set
 * throws a NullPointerException.
 */
package oracle.spatial.sdovis3d;

import com.sun.j3d.utils.image.TextureLoader;

import java.net.URL;

import javax.media.j3d.ImageComponent;
import javax.media.j3d.Texture2D;

public class TextureLoaderConnections {

  private int                 maxSize     = 0;

  private TextureLoaderThread[] loaderThreads;

  public TextureLoaderConnections(final int givenMaxSize) {
    maxSize = givenMaxSize;
    loaderThreads = new TextureLoaderThread[maxSize];
  }

  public void setURL(final int index, final URL url) {
    // Indexes at or beyond the capacity given to the constructor are ignored without error.
    if (index >= maxSize) return;
    // Calling again for the same index replaces the earlier thread, whose texture is then
    // unreachable.
    loaderThreads[index] = new TextureLoaderThread();
    loaderThreads[index].setUrl(url);
    loaderThreads[index].start();
  }

  // busy-waits until no loader thread is alive anymore
  public void loadAll() {
    boolean finished=false;
    while(!finished){
      boolean anyAlive=false;
      // Unset slots are skipped, so with no URLs set the loop ends after one pass.
      for (int i=0; i<maxSize; i++) {
        if (loaderThreads[i] != null) 
          if(loaderThreads[i].isAlive())
          {anyAlive=true; break;}
      }
      if(!anyAlive){finished=true;}
    }

  }

  public Texture2D getTextures(final int index) {
    return loaderThreads[index].getTextures();
  }

  public class TextureLoaderThread extends Thread {
    private URL url;
    TextureLoader textureLoader = null;
    Texture2D urlTexture = null;

    @Override
    public void run() {
      textureLoader = new TextureLoader(getUrl(), null);
      urlTexture = (Texture2D) textureLoader.getTexture();
      // Makes the level 0 image readable, so its pixels can still be read after the texture is
      // live.
      urlTexture.getImage(0).setCapability(
          ImageComponent.ALLOW_IMAGE_READ);
    }

    public void setUrl(final URL url) {
      this.url = url;
    }

    public URL getUrl() {
      return url;
    }

    public Texture2D getTextures() {
      return urlTexture;
    }

  }
}
