import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Stage 0, where the direction keys hit the matching targets, a hit plays a combo, a miss
 * costs a life, and a miss with no life left ends the game.
 */
public class TekkenTest {

  /** The key for each column of the targets: 0 up, 1 down, 2 right, 3 left. */
  static final int[] KEYS = {GameDriver.UP, GameDriver.DOWN, GameDriver.RIGHT, GameDriver.LEFT};

  /**
   * Waits until the focused target can be hit, then presses its key, or another one.
   */
  static void strike(GameDriver game, boolean matching) throws Exception {
    game.waitFor("a target in reach", 10000, () -> {
      SceneManager.TekkenScene scene = GameCanvas.stage.tekkenScene;
      return scene.phaseFlag == 3 && GameCanvas.stage.bannerOffset == 0 && GameCanvas.stage.sprites[0].state != 7
          && scene.laneX[scene.focusLane] < 180 && scene.laneX[scene.focusLane] > 0;
    });
    SceneManager.TekkenScene scene = GameCanvas.stage.tekkenScene;
    int column = scene.laneValues[scene.focusLane];
    game.hold(KEYS[matching ? column : (column + 1) % 4], 40);
    Thread.sleep(120);
  }

  @Test
  public void matchingKeysScoreAndComboAMissCostsALifeAndTheLastMissEnds() throws Exception {
    GameDriver game = GameDriver.startWithProfile("tekken", "ABC", 1);
    game.playStage(0);
    Sprite player = GameCanvas.stage.sprites[0];
    assertEquals(0, GameCanvas.score);
    strike(game, true);
    game.waitFor("a combo plays", 2000, () -> player.triggered && player.state > 1);
    game.waitFor("the combo ends", 3000, () -> !player.triggered && player.state == 1);
    strike(game, true);
    assertEquals(100, GameCanvas.score);
    assertEquals(3, SceneManager.extraLives);
    strike(game, false);
    assertEquals(7, player.state);
    game.waitFor("the hit ends", 3000, () -> player.state == 1);
    assertEquals(2, SceneManager.extraLives);
    assertEquals(100, GameCanvas.score);
    assertEquals(2, GameCanvas.stage.sprites[5].state);

    for (int miss = 0; miss < 2; miss++) strike(game, false);
    assertEquals(0, SceneManager.extraLives);
    assertFalse(SceneManager.stageLocked);
    strike(game, false);
    assertTrue(SceneManager.stageLocked);
    SceneManager.TekkenScene scene = GameCanvas.stage.tekkenScene;
    game.waitFor("the targets come back behind the banner", 3000, () -> player.state != 7 && scene.laneX[scene.focusLane] < 236);
    game.hold(KEYS[scene.laneValues[scene.focusLane]], 40);
    Thread.sleep(120);
    assertEquals("a key after the last miss scores nothing", 100, GameCanvas.score);
    game.waitState(-22, 10000);
    game.waitFor("the comment slides in", 3000, () -> game.midlet.canvas.dialogSlide == 0);
    game.press(GameDriver.SOFT_LEFT);
    game.waitState(-20, 5000);
    game.press(GameDriver.DOWN);
    game.press(GameDriver.DOWN);
    game.press(GameDriver.SOFT_LEFT);
    game.waitState(-15, 3000);
    game.exit();
  }
}
