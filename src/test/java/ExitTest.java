/*
 * Checks both ways out of the quit prompt, main menu entry 6, which opens as state -7. The right
 * soft key returns to the menu (-4); the left opens the more-games screen, where either soft key
 * ends the MIDlet and leaves canvas.running false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The quit prompt, the more-games screen, and the end of the MIDlet.
 */
public class ExitTest {

  @Test
  public void backOnThePromptReturnsAndConfirmThenBackEndsTheMidlet() throws Exception {
    GameDriver game = GameDriver.startToMenu();
    game.openDialog(6, -7);
    game.press(GameDriver.SOFT_RIGHT);
    game.waitState(-4, 2000);
    game.openDialog(6, -7);
    game.press(GameDriver.SOFT_LEFT);
    assertTrue(game.midlet.canvas.inMarket);
    // prevState stays -7 while the more-games screen is shown over the prompt.
    assertEquals(-7, GameCanvas.prevState);
    game.press(GameDriver.SOFT_RIGHT);
    // The MIDlet counts as ended once MIDletBridge no longer reports it as current.
    game.waitFor("the MIDlet ends", 3000, () -> MIDletBridge.getCurrentMIDlet() != game.midlet);
    assertFalse(game.midlet.canvas.running);
  }

  @Test
  public void confirmOnTheMoreGamesScreenEndsTheMidlet() throws Exception {
    GameDriver game = GameDriver.startToMenu();
    game.openDialog(6, -7);
    game.press(GameDriver.SOFT_LEFT);
    game.press(GameDriver.SOFT_LEFT);
    game.waitFor("the MIDlet ends", 3000, () -> MIDletBridge.getCurrentMIDlet() != game.midlet);
    assertFalse(game.midlet.canvas.running);
  }
}
