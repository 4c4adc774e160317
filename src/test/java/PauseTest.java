/*
 * Hides the canvas by showing another Form, then shows it again, which must bring the pause state
 * -16; confirming with the left soft key returns to the state before it. The test checks this on
 * the main menu and on the sound dialog. On the sound dialog an unsaved slider change from 4 to 6
 * must survive the pause.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * Hiding and showing the canvas brings the pause screen, whose confirm returns to the
 * screen before.
 */
public class PauseTest {

  @Test
  public void showingTheCanvasAgainPausesUntilConfirm() throws Exception {
    GameDriver game = GameDriver.startToMenu();
    Display display = Display.getDisplay(game.midlet);
    // Showing another displayable hides the canvas, which sets its paused flag.
    display.setCurrent(new Form("call"));
    game.waitFor("the canvas is hidden", 2000, () -> game.midlet.canvas.paused);
    display.setCurrent(game.midlet.canvas);
    game.waitState(-16, 2000);
    game.press(GameDriver.SOFT_LEFT);
    game.waitState(-4, 2000);
    game.openDialog(3, -10);
    assertEquals("a pause on another screen leaves the sound menu's values", 4, game.midlet.canvas.sliderLevel);
    // One step right raises the slider from 4 to 6, an edit not yet saved.
    game.press(GameDriver.RIGHT);
    display.setCurrent(new Form("call"));
    game.waitFor("the canvas is hidden", 2000, () -> game.midlet.canvas.paused);
    display.setCurrent(game.midlet.canvas);
    game.waitState(-16, 2000);
    assertEquals(GameText.pauseText[1], game.midlet.canvas.mainText.text);
    game.press(GameDriver.SOFT_RIGHT);
    // The right soft key on the pause screen leaves the state at -16.
    assertEquals(-16, GameCanvas.prevState);
    game.press(GameDriver.SOFT_LEFT);
    game.waitState(-10, 2000);
    assertEquals("a pause on the sound menu keeps its unsaved edit", 6, game.midlet.canvas.sliderLevel);
    game.exit();
  }
}
