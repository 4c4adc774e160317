import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * A new game asks for a name, greets, and opens stage select; with a profile the
 * menu offers continue, and Game Start first asks whether to start over.
 */
public class NewGameTest {

  @Test
  public void nameEntryGreetingStageSelectThenContinueAndRestartPrompt() throws Exception {
    GameDriver game = GameDriver.startToMenu();
    game.openMenuEntry(1);
    game.waitState(-17, 2000);
    game.press(GameDriver.DOWN);
    game.press(GameDriver.DOWN);
    game.press(GameDriver.RIGHT);
    game.press(GameDriver.UP);
    game.press(GameDriver.RIGHT);
    game.press(GameDriver.SOFT_LEFT);
    game.waitState(-22, 2000);
    assertEquals("CZA", game.midlet.canvas.playerName);
    assertEquals(GameText.npcGreeting[1], game.midlet.canvas.menuText.text);
    game.waitFor("the greeting slides in", 3000, () -> game.midlet.canvas.dialogSlide == 0);
    game.press(GameDriver.SOFT_LEFT);
    game.waitState(-15, 3000);
    assertEquals(1, game.midlet.canvas.unlockedStages);

    game.waitFor("the map opens", 5000, () -> game.midlet.canvas.worldPhase == 1);
    game.press(GameDriver.SOFT_RIGHT);
    game.waitState(-4, 5000);
    assertArrayEquals(new int[] {6, 0, 1}, GameCanvas.menu.slots);
    game.openMenuEntry(0);
    game.waitState(-15, 2000);
    game.waitFor("the map opens", 5000, () -> game.midlet.canvas.worldPhase == 1);
    game.press(GameDriver.SOFT_RIGHT);
    game.waitState(-4, 5000);

    game.openMenuEntry(1);
    game.waitState(-24, 2000);
    game.press(GameDriver.SOFT_LEFT);
    game.waitState(-4, 2000);
    game.openMenuEntry(1);
    game.waitState(-24, 2000);
    game.press(GameDriver.UP);
    assertTrue(game.midlet.canvas.yesSelected);
    // the total of the profile about to be deleted
    GameCanvas.totalScore = 500;
    game.press(GameDriver.SOFT_LEFT);
    game.waitState(-17, 2000);
    game.press(GameDriver.SOFT_LEFT);
    game.waitState(-22, 2000);
    assertEquals("the new profile starts without the old total", 0, GameCanvas.totalScore);
    game.exit();
  }

  @Test
  public void theGreetingScrolledToItsEndShowsItsLastLine() throws Exception {
    GameDriver game = GameDriver.startToMenu();
    game.openMenuEntry(1);
    game.waitState(-17, 2000);
    game.press(GameDriver.SOFT_LEFT);
    game.waitState(-22, 2000);
    game.waitFor("the greeting slides in", 3000, () -> game.midlet.canvas.dialogSlide == 0);
    TextPane text = game.midlet.canvas.menuText;
    game.midlet.canvas.keyPressed(GameDriver.DOWN);
    game.waitFor("the text scrolls to its end", 5000, () -> GameCanvas.stateTimer == text.getHeight(1) - 65);
    game.midlet.canvas.keyReleased(GameDriver.DOWN);
    game.midlet.canvas.stop();
    Thread.sleep(200);
    Image screen = Image.createImage(208, 208);
    game.midlet.canvas.paint(screen.getGraphics());
    // the box clips the text to y 120..185; at the end the last line stands at its bottom
    int lineHeight = text.getHeight(1) / text.lines.length;
    int[] band = new int[text.width * lineHeight];
    screen.getRGB(band, 0, text.width, 74, 185 - lineHeight, text.width, lineHeight);
    int bright = 0;
    // the text is drawn white, smoothed; the box and its grid are grey
    for (int pixel : band) if ((pixel & 0xc0c0c0) == 0xc0c0c0) bright++;
    assertTrue("text pixels in the last line's band", bright > 0);
    game.exit();
  }
}
