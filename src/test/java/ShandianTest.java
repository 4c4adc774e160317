/*
 * Plays stage 1 with two stages unlocked and follows the player's lean, a jump and the lightning.
 * A helper pushes against the lean whenever the row index reaches 2. It fails if the stage ends or
 * a minute passes first. The test jumps inside the strike countdown and keeps three lives. It then
 * lets the next strike land, so the knock-down lowers the count to two, and it waits for the
 * result state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * Stage 1, where left and right keep the balance, 5 jumps over the lightning and a strike
 * costs a life.
 */
public class ShandianTest {

  /**
   * Read anew from the current stage on each call.
   */
  static SceneManager.ShandianScene scene() {
    return GameCanvas.stage.shandianScene;
  }

  /**
   * Leans back against the lean whenever it has gone two rows out, until the condition holds.
   */
  static void balanceUntil(GameDriver game, String what, BooleanSupplier condition) throws Exception {
    long end = System.currentTimeMillis() + 60000;
    while (!condition.getAsBoolean()) {
      assertFalse(what + ": the stage ended first", SceneManager.stageLocked);
      assertTrue(what + ": not within a minute", System.currentTimeMillis() < end);
      // When rowDirection is 0 the right key is held, otherwise the left, each for 100 ms; below
      // two rows no key is pressed.
      if (scene().rowIndex >= 2) {
        game.hold(scene().rowDirection == 0 ? GameDriver.RIGHT : GameDriver.LEFT, 100);
      }
      Thread.sleep(30);
    }
  }

  @Test
  public void balanceJumpLightningAndTheFall() throws Exception {
    GameDriver game = GameDriver.startWithProfile("shandian", "ABC", 2);
    game.playStage(1);
    Sprite player = GameCanvas.stage.sprites[0];
    game.waitFor("the lean grows", 3000, () -> scene().rowIndex >= 2);
    int score = GameCanvas.score;
    assertTrue(score > 0);
    balanceUntil(game, "leaning back", () -> scene().rowIndex < 2);
    // Number key 4 pushes as well; after its press and release, moveDirection returns to -1.
    game.press('4');
    assertEquals("letting go of the number key 4 ends the push", -1, scene().moveDirection);
    balanceUntil(game, "leaning back", () -> scene().rowIndex < 2);

    int lean = player.state;
    game.press(GameDriver.FIRE);
    assertEquals(8, player.state);
    // State 8 is the jump; the player's y less its frame's top offset less 48 measures a lift of
    // 30.
    assertEquals(30, player.y - player.getBounds(0)[1] - 48);
    game.waitFor("the jump ends", 3000, () -> player.state != 8);
    // When the jump ends, the player returns to the lean state held before it.
    assertEquals(lean, player.state);

    // Waits for the score to pass 1000 and the strike countdown to be within 1 to 6, the window in
    // which the jump is pressed.
    balanceUntil(game, "the count-down's end", () -> GameCanvas.score > 1000 && scene().strikeDelay > 0 && scene().strikeDelay <= 6);
    game.press(GameDriver.FIRE);
    // sprites[1] at state 1 shows the strike and is back at 0 once it passes.
    game.waitFor("the strike", 3000, () -> GameCanvas.stage.sprites[1].state == 1);
    game.waitFor("the strike ends", 3000, () -> GameCanvas.stage.sprites[1].state == 0);
    assertEquals("a jump clears the strike", 3, SceneManager.extraLives);

    game.waitFor("the jump ends", 3000, () -> player.state != 8);
    balanceUntil(game, "the next strike", () -> GameCanvas.stage.sprites[1].state == 1);
    // Waits until sprites[2] is back at state 0 after the knock-down.
    game.waitFor("the knock-down ends", 5000, () -> GameCanvas.stage.sprites[2].state == 0);
    assertEquals("a strike costs a life", 2, SceneManager.extraLives);
    game.waitState(-22, 20000);
    assertTrue(SceneManager.stageLocked);
    game.exit();
  }
}
