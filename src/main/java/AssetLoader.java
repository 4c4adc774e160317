import javax.microedition.lcdui.Image;

/**
 * Loads the game's images, one PNG resource per name.
 */
public class AssetLoader {

  /**
   * Images are decoded on the calling thread, so the loader is ready whenever it is asked.
   */
  public boolean isReady() {
    return true;
  }

  public Image loadImage(String name) {
    try {
      return Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }
}
