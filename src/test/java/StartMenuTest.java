/*
 * Plays stage 0, scores one hit, and opens the in-game start menu, state -13, with the left soft
 * key. Its first entry resumes the same stage object with the score of 50 kept. The second opens
 * help and returns to the menu. The third asks for confirmation: the right soft key goes back, and
 * the left one ends the game and returns to the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * The start menu during play resumes, shows help, and leaves to the main menu after a
 * confirmation.
 */
public class StartMenuTest {

  @Test
  public void resumeHelpAndLeaveAfterConfirmation() throws Exception {
    GameDriver game = GameDriver.startWithProfile("startmenu", "ABC", 1);
    game.playStage(0);
    // Kept to check that resume returns to this same stage object.
    SceneManager scene = GameCanvas.stage;
    TekkenTest.strike(game, true);
    game.press(GameDriver.SOFT_LEFT);
    game.waitState(-13, 2000);
    // The cursor starts at entry 0, shown between entries 2 and 1.
    assertArrayEquals(new int[] {2, 0, 1}, GameCanvas.menu.slots);
    game.press(GameDriver.SOFT_LEFT);
    game.waitState(-5, 2000);
    assertSame("resume keeps the game", scene, GameCanvas.stage);
    assertEquals(50, GameCanvas.score);

    game.press(GameDriver.SOFT_LEFT);
    game.waitState(-13, 2000);
    // One step down selects help; a second, later, selects leave.
    game.press(GameDriver.DOWN);
    game.press(GameDriver.SOFT_LEFT);
    game.waitState(-11, 2000);
    game.waitFor("the help opens", 2000, () -> game.midlet.canvas.dialogOpen);
    game.press(GameDriver.SOFT_LEFT);
    game.waitState(-13, 2000);

    game.press(GameDriver.DOWN);
    game.press(GameDriver.SOFT_LEFT);
    game.waitState(-6, 2000);
    game.waitFor("the confirmation opens", 2000, () -> game.midlet.canvas.dialogOpen);
    game.press(GameDriver.SOFT_RIGHT);
    game.waitState(-13, 2000);
    game.press(GameDriver.SOFT_LEFT);
    game.waitState(-6, 2000);
    game.waitFor("the confirmation opens", 2000, () -> game.midlet.canvas.dialogOpen);
    game.press(GameDriver.SOFT_LEFT);
    game.waitState(-4, 2000);
    // Leaving clears the active flag and drops the stage.
    assertFalse(GameCanvas.gameActive);
    assertNull(GameCanvas.stage);
    game.exit();
  }
}
