/**
 * Whether the device can play sound: true when the Mobile Media API is present.
 */
public class SoundSupport {

  public static boolean enabled;

  static {
    try {
      Class.forName("javax.microedition.media.Player");
      enabled = true;
    }
    catch (Throwable ex) {
      enabled = false;
    }
  }
}
