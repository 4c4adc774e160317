import java.util.ArrayList;
import java.util.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet under MicroEmulator's headless host in this JVM and drives it through
 * key codes, as the emulator's keypad sends them.
 */
public class GameDriver {

  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  public Main midlet;

  /**
   * Starts Main; extra arguments go to the emulator before the class name.
   */
  public static GameDriver start(String... extra) throws Exception {
    List<String> args = new ArrayList<String>();
    args.add("--appclassloader");
    args.add("system");
    args.add("--resizableDevice");
    args.add("208");
    args.add("208");
    for (String a : extra) args.add(a);
    args.add("Main");
    Headless.main(args.toArray(new String[0]));
    GameDriver driver = new GameDriver();
    long end = System.currentTimeMillis() + 10000;
    while (!(MIDletBridge.getCurrentMIDlet() instanceof Main) || ((Main) MIDletBridge.getCurrentMIDlet()).canvas == null) {
      if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not start");
      Thread.sleep(20);
    }
    driver.midlet = (Main) MIDletBridge.getCurrentMIDlet();
    return driver;
  }

  /**
   * Waits until the screen in effect is the given state.
   */
  public void waitState(int state, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (GameCanvas.prevState != state) {
      if (System.currentTimeMillis() > end) throw new AssertionError("state " + state + " not reached; still at " + GameCanvas.prevState);
      Thread.sleep(10);
    }
  }

  /**
   * Press, hold for about two frames, release, and give the screen two frames to take it.
   */
  public void press(int code) throws Exception {
    midlet.canvas.keyPressed(code);
    Thread.sleep(150);
    midlet.canvas.keyReleased(code);
    Thread.sleep(150);
  }

  public void stop() {
    midlet.canvas.stop();
  }
}
