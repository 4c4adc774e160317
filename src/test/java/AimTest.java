/*
 * Plays stage 2 from a saved profile with three stages unlocked and checks its aim-and-power
 * round. In each attempt, the first fire press fixes barFill and the second scores;
 * scene.accumulatedScore keeps the running sum.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Stage 2, where 5 fixes the aim, 5 again stops the power meter, and three attempts are
 * summed.
 */
public class AimTest {

  @Test
  public void threeAttemptsOfAimAndPowerAreSummed() throws Exception {
    GameDriver game = GameDriver.startWithProfile("aim", "ABC", 3);
    game.playStage(2);
    assertEquals("the last stage's intro names no unlock requirement", GameText.stageIntroTexts[1][2], game.midlet.canvas.menuText.text);
    SceneManager.AimScene scene = GameCanvas.stage.aimScene;
    int total = 0;
    for (int attempt = 0; attempt < 3; attempt++) {
      // Each attempt starts only after the banner has settled, the scene is back at aim stage 0
      // and the previous attempt's score is cleared.
      game.waitFor("attempt " + attempt, 20000, () -> GameCanvas.stage.bannerOffset == 0 && scene.aimStage == 0 && GameCanvas.score == 0);
      game.press(GameDriver.FIRE);
      assertEquals(1, scene.aimStage);
      int aim = scene.barFill;
      Thread.sleep(300);
      assertEquals("the aim stays fixed", aim, scene.barFill);
      game.press(GameDriver.FIRE);
      assertEquals(2, scene.aimStage);
      assertTrue(GameCanvas.score > 0);
      total += GameCanvas.score;
      if (attempt < 2) {
        int tier = attempt + 1;
        // scoreTier counts finished count-ups: it reaches 1 after attempt 0 and 2 after attempt 1.
        game.waitFor("the count-up ends", 30000, () -> scene.scoreTier == tier);
        assertEquals(total, scene.accumulatedScore);
        game.press(GameDriver.FIRE);
        assertEquals("5 during the next attempt's banner fixes no aim", 0, scene.aimStage);
      }
    }
    game.waitFor("the stage ends", 30000, () -> SceneManager.stageLocked);
    assertEquals(total, scene.accumulatedScore);
    // At the end GameCanvas.score holds the whole sum rather than one attempt's score.
    assertEquals(total, GameCanvas.score);
    game.waitState(-22, 10000);
    game.exit();
  }
}
