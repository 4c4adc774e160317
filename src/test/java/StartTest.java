import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

  /**
   * Splash, loading bar, sound check, logo with "press any key", main menu.
   */
  @Test
  public void startReachesTheMainMenuThroughTheLogo() throws Exception {
    GameDriver game = GameDriver.start();
    game.waitState(-9, 10000);
    assertEquals(8, game.midlet.canvas.progressTick);
    game.press(GameDriver.FIRE);
    assertEquals("a key before the logo settles is ignored", -9, GameCanvas.prevState);
    Thread.sleep(1000);
    game.press(GameDriver.FIRE);
    game.waitState(-4, 3000);
    game.exit();
  }
}
