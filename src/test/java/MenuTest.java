/*
 * Starts the game at the main menu before each test and exits it after each. The tests check that
 * the three visible slots rotate around the cursor. They also check that the high-score dialog
 * cycles its level cursor over three values in both directions, and that help scrolls under held
 * keys only as far as its text overflows the box. The about dialog must scroll by itself. Each
 * dialog returns to state -4 on the left soft key.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The main menu and the dialogs it opens over itself.
 */
public class MenuTest {

  GameDriver game;

  @Before
  public void start() throws Exception {
    game = GameDriver.startToMenu();
  }

  @After
  public void end() throws Exception {
    game.exit();
  }

  @Test
  public void upAndDownRotateTheSlotsWithoutContinueBeforeAProfile() throws Exception {
    assertEquals(1, MenuScene.cursor);
    // Without a profile the ring of entries runs from 1 to 6, so cursor 1 shows 6, 1, 2, and up
    // from 1 wraps to 6.
    assertArrayEquals(new int[] {6, 1, 2}, GameCanvas.menu.slots);
    game.press(GameDriver.DOWN);
    assertArrayEquals(new int[] {1, 2, 3}, GameCanvas.menu.slots);
    game.press(GameDriver.UP);
    game.press(GameDriver.UP);
    assertEquals(6, MenuScene.cursor);
    assertArrayEquals(new int[] {5, 6, 1}, GameCanvas.menu.slots);
    game.press(GameDriver.DOWN);
    assertEquals(1, MenuScene.cursor);
  }

  @Test
  public void highScoreBrowsesTheThreeLevelsAndCloses() throws Exception {
    game.openDialog(2, -18);
    assertEquals(0, game.midlet.canvas.scoreCursor);
    // Left from level 0 wraps to 2; two presses right then go 2, 0, 1.
    game.press(GameDriver.LEFT);
    assertEquals(2, game.midlet.canvas.scoreCursor);
    game.press(GameDriver.RIGHT);
    game.press(GameDriver.RIGHT);
    assertEquals(1, game.midlet.canvas.scoreCursor);
    game.press(GameDriver.SOFT_LEFT);
    game.waitState(-4, 2000);
  }

  @Test
  public void helpShowsTheHelpTextAndScrollsOnlyWhenItOverflows() throws Exception {
    game.openDialog(4, -11);
    TextPane help = game.midlet.canvas.mainText;
    assertEquals(GameText.helpText[1], help.text);
    // The overflow is how far the text's height in language 1 exceeds the box height; the scroll
    // offset is kept in stateTimer.
    int overflow = help.getHeight(1) - game.midlet.canvas.boxHeight;
    game.hold(GameDriver.DOWN, 400);
    Thread.sleep(150);
    // With both sides capped at 30, a short overflow requires the scroll to stop exactly at it,
    // and a long one requires at least 30.
    assertEquals(Math.min(overflow, 30), Math.min(GameCanvas.stateTimer, 30));
    game.hold(GameDriver.UP, 400);
    Thread.sleep(150);
    // Holding up brings the offset back to 0 and no lower.
    assertEquals(0, GameCanvas.stateTimer);
    game.press(GameDriver.SOFT_LEFT);
    game.waitState(-4, 2000);
  }

  @Test
  public void aboutScrollsByItself() throws Exception {
    game.openDialog(5, -8);
    // About advances stateTimer with no key pressed, so it grows over half a second.
    int before = GameCanvas.stateTimer;
    Thread.sleep(500);
    assertTrue(GameCanvas.stateTimer > before);
    game.press(GameDriver.SOFT_LEFT);
    game.waitState(-4, 2000);
  }
}
