/*
 * Opens stage select with one stage unlocked and waits for the map marker to settle before each
 * move. The right key reaches locked stage 1, where confirm leaves the state at -15. Back on stage
 * 0, confirm opens the intro. The intro's right soft key returns to the map, and its left soft key
 * starts play in state -5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Stage select moves over the three stages, a locked stage does not start, and a stage
 * starts through its intro, which names the unlock requirement.
 */
public class StageSelectTest {

  @Test
  public void lockedStagesStayAndTheIntroLeadsToPlayOrBackToTheMap() throws Exception {
    // The last argument is the number of unlocked stages, here only stage 0.
    GameDriver game = GameDriver.startWithProfile("stages", "ABC", 1);
    game.openMenuEntry(0);
    game.waitState(-15, 2000);
    GameCanvas canvas = game.midlet.canvas;
    game.waitFor("the map opens", 5000, () -> canvas.worldPhase == 1 && canvas.markerXDone);
    game.press(GameDriver.LEFT);
    assertEquals(0, GameCanvas.currentLevel);
    game.press(GameDriver.RIGHT);
    assertEquals(1, GameCanvas.currentLevel);
    game.waitFor("the marker arrives", 3000, () -> canvas.markerXDone);
    game.press(GameDriver.SOFT_LEFT);
    // Half a second gives time for any state change; prevState staying -15 shows none happened.
    Thread.sleep(500);
    assertEquals("a locked stage does not start", -15, GameCanvas.prevState);
    game.press(GameDriver.LEFT);
    game.waitFor("the marker arrives", 3000, () -> canvas.markerXDone);
    game.press(GameDriver.SOFT_LEFT);
    game.waitState(-23, 5000);
    assertTrue(canvas.menuText.text.startsWith(GameText.stageIntroTexts[1][0]));
    // The intro contains the unlock text of stage 0 in language 1, followed by the number 3.
    assertTrue(canvas.menuText.text.contains(GameText.unlockTexts[1][0] + 3));
    game.waitFor("the intro slides in", 3000, () -> canvas.dialogSlide == 0);
    game.press(GameDriver.SOFT_RIGHT);
    game.waitState(-15, 3000);
    game.waitFor("the map opens", 5000, () -> canvas.worldPhase == 1 && canvas.markerXDone);
    game.press(GameDriver.SOFT_LEFT);
    game.waitState(-23, 5000);
    game.waitFor("the intro slides in", 3000, () -> canvas.dialogSlide == 0);
    game.press(GameDriver.SOFT_LEFT);
    game.waitState(-5, 3000);
    game.exit();
  }
}
