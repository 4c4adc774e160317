import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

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
    // A phone starts each MIDlet in a fresh VM; here the static menu cursor outlives a run.
    MenuScene.cursor = 0;
    Headless.main(args.toArray(new String[0]));
    GameDriver driver = new GameDriver();
    driver.waitFor("the MIDlet starts", 10000, () -> MIDletBridge.getCurrentMIDlet() instanceof Main
        && ((Main) MIDletBridge.getCurrentMIDlet()).canvas != null);
    driver.midlet = (Main) MIDletBridge.getCurrentMIDlet();
    return driver;
  }

  /**
   * Starts Main and goes through the logo screen to the main menu.
   */
  public static GameDriver startToMenu(String... extra) throws Exception {
    GameDriver game = start(extra);
    game.waitState(-9, 10000);
    game.waitFor("the logo settles", 3000, () -> game.midlet.canvas.logoOffset == 0);
    game.press(FIRE);
    game.waitState(-4, 3000);
    return game;
  }

  /**
   * Starts Main on file RMS under the given id with a saved profile (record 2), then goes to the
   * main menu: the first run creates the records, the second, with the extra arguments, reads them.
   */
  public static GameDriver startWithProfile(String id, String name, int unlockedStages, String... extra) throws Exception {
    GameDriver first = startToMenu(newFileStore(id));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeBoolean(true);
    out.writeUTF(name);
    out.writeInt(unlockedStages);
    out.writeInt(0);
    out.writeInt(0);
    GameCanvas.store.write(2, bytes.toByteArray());
    first.exit();
    List<String> args = new ArrayList<String>(Arrays.asList("--rms", "file", "--id", id));
    args.addAll(Arrays.asList(extra));
    return startToMenu(args.toArray(new String[0]));
  }

  /**
   * Emulator arguments for file RMS under id, emptied first; the emulator keeps it under
   * user.home, which the build points at target/home.
   */
  public static String[] newFileStore(String id) throws Exception {
    Path dir = Paths.get(System.getProperty("user.home"), ".microemulator", id);
    if (Files.exists(dir)) {
      try (Stream<Path> files = Files.walk(dir)) {
        files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
      }
    }
    return new String[] {"--rms", "file", "--id", id};
  }

  public void waitFor(String what, long millis, BooleanSupplier condition) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError(what + ": not within " + millis + " ms; state " + GameCanvas.prevState);
      Thread.sleep(10);
    }
  }

  /**
   * Waits until the screen in effect is the given state.
   */
  public void waitState(int state, long millis) throws Exception {
    waitFor("state " + state, millis, () -> GameCanvas.prevState == state);
  }

  /**
   * Press, hold for about two frames, release, and give the screen two frames to take it.
   */
  public void press(int code) throws Exception {
    hold(code, 150);
    Thread.sleep(150);
  }

  public void hold(int code, long millis) throws Exception {
    midlet.canvas.keyPressed(code);
    Thread.sleep(millis);
    midlet.canvas.keyReleased(code);
  }

  /**
   * Goes to the main menu entry and confirms it.
   */
  public void openMenuEntry(int entry) throws Exception {
    while (MenuScene.cursor != entry) press(DOWN);
    press(SOFT_LEFT);
  }

  /**
   * Opens a dialog entry of the main menu and waits until the dialog has grown open.
   */
  public void openDialog(int entry, int state) throws Exception {
    openMenuEntry(entry);
    waitState(state, 2000);
    waitFor("the dialog opens", 2000, () -> midlet.canvas.dialogOpen);
  }

  /**
   * From the main menu, with a profile saved: continue, stage select, the stage's intro, play.
   */
  public void playStage(int level) throws Exception {
    openMenuEntry(0);
    waitState(-15, 3000);
    waitFor("the map opens", 5000, () -> midlet.canvas.worldPhase == 1 && midlet.canvas.markerXDone);
    while (GameCanvas.currentLevel < level) {
      press(RIGHT);
      waitFor("the marker arrives", 3000, () -> midlet.canvas.markerXDone);
    }
    press(SOFT_LEFT);
    waitState(-23, 5000);
    waitFor("the intro slides in", 3000, () -> midlet.canvas.dialogSlide == 0);
    press(SOFT_LEFT);
    waitState(-5, 5000);
    waitFor("the ready and go banners pass", 15000, () -> GameCanvas.stage.finished);
  }

  /**
   * A command of the screen shown, as the emulator's soft keys give it.
   */
  public void command(Command c) {
    MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(c, Display.getDisplay(midlet).getCurrent());
  }

  /**
   * Ends the MIDlet as the platform does and waits until it is gone.
   */
  public void exit() throws Exception {
    midlet.canvas.stop();
    midlet.destroyApp(true);
    waitFor("the MIDlet ends", 5000, () -> MIDletBridge.getCurrentMIDlet() != midlet);
    Thread.sleep(200);
  }
}
