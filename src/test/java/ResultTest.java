import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A game of stage 0 that ends with a score for third place gets its rating and the
 * NPC's comment, enters the level's table and the profile, unlocks the next stage, and all of it
 * is still there after a restart.
 */
public class ResultTest {

  @Test
  public void aThirdPlaceEntersTheTableUnlocksTheNextStageAndSurvivesARestart() throws Exception {
    GameDriver game = GameDriver.startWithProfile("result", "ABC", 1);
    game.playStage(0);
    while (GameCanvas.score <= 3000) {
      TekkenTest.strike(game, true);
    }
    assertTrue("every 16 hits a level-up speeds the targets up", GameCanvas.stage.tekkenScene.scrollSpeed > 6);
    while (!SceneManager.stageLocked) {
      TekkenTest.strike(game, false);
    }
    int score = GameCanvas.score;
    game.waitState(-22, 10000);
    assertEquals(6, GameCanvas.stage.resultTier);
    assertEquals(GameText.npcTalkTexts[1][6], game.midlet.canvas.menuText.text);
    game.waitFor("the comment slides in", 3000, () -> game.midlet.canvas.dialogSlide == 0);
    game.press(GameDriver.SOFT_LEFT);
    game.waitState(-20, 5000);
    GameCanvas canvas = game.midlet.canvas;
    assertEquals(2, canvas.rankIndex);
    assertEquals(score, canvas.highScores[0][2]);
    assertEquals("ABC", canvas.highNames[0][2]);
    assertEquals(3000, canvas.highScores[0][3]);
    game.press(GameDriver.DOWN);
    game.press(GameDriver.SOFT_LEFT);
    game.waitState(-5, 3000);
    game.waitFor("restart plays the stage again", 10000, () -> GameCanvas.score == 0);
    assertEquals(2, canvas.unlockedStages);
    game.exit();

    GameDriver again = GameDriver.startToMenu("--rms", "file", "--id", "result");
    canvas = again.midlet.canvas;
    assertEquals(score, canvas.highScores[0][2]);
    assertEquals("ABC", canvas.highNames[0][2]);
    assertEquals(score, GameCanvas.totalScore);
    assertEquals("the unlock is in the saved profile", 2, canvas.unlockedStages);
    assertTrue(canvas.nameSaved);
    again.exit();
  }
}
