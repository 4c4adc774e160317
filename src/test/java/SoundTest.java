/*
 * Opens the sound dialog on a file-backed record store, moves the slider and flips the toggle, and
 * saves with the left soft key. It then restarts on the same store and reads the level back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The sound menu sets the volume in steps of 20 and on/off, and the level it
 * saves in record 1 survives a restart.
 */
public class SoundTest {

  @Test
  public void volumeAndToggleAreSetAndTheLevelSurvivesARestart() throws Exception {
    // A new file store named sound starts at the default level 4.
    GameDriver game = GameDriver.startToMenu(GameDriver.newFileStore("sound"));
    assertEquals(4, game.midlet.canvas.soundLevel);
    game.openDialog(3, -10);
    game.press(GameDriver.RIGHT);
    game.press(GameDriver.RIGHT);
    game.press(GameDriver.RIGHT);
    game.press(GameDriver.RIGHT);
    // Four steps right from 4 would pass 10, but the slider stops there; one step left then gives
    // 8.
    assertEquals(10, game.midlet.canvas.sliderLevel);
    game.press(GameDriver.LEFT);
    assertEquals(8, game.midlet.canvas.sliderLevel);
    game.press(GameDriver.DOWN);
    boolean toggle = game.midlet.canvas.soundToggle;
    // On the second row, left flips the toggle and leaves the level at 8.
    game.press(GameDriver.LEFT);
    assertEquals(!toggle, game.midlet.canvas.soundToggle);
    assertEquals(8, game.midlet.canvas.sliderLevel);
    game.press(GameDriver.SOFT_LEFT);
    game.waitState(-4, 2000);
    assertEquals(!toggle, game.midlet.canvas.soundOn);
    // Record 1 holds the level in its first byte.
    assertEquals(8, GameCanvas.store.read(1)[0]);
    game.exit();

    // Restarting with the same file store id reads back level 8.
    game = GameDriver.startToMenu("--rms", "file", "--id", "sound");
    assertEquals(8, game.midlet.canvas.soundLevel);
    game.exit();
  }
}
