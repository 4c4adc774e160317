/*
 * Starts the game once for every test, so TextPane measures with the running MIDlet's platform
 * font, and first checks that language 1 is active. The tests check that /n splits lines, empty
 * ones included, with the height equal to the line count times the font height. They also check
 * that long text wraps within the width and loses no characters except spaces.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Line breaking as the game uses it, in language 1 with the platform font of the running MIDlet.
 */
public class TextPaneTest {

  static GameDriver game;

  @BeforeClass
  public static void start() throws Exception {
    game = GameDriver.startToMenu();
    assertEquals(1, GameCanvas.languageIndex);
  }

  @AfterClass
  public static void end() throws Exception {
    game.exit();
  }

  @Test
  public void slashNBreaksAndEmptyLinesCount() {
    TextPane pane = new TextPane(7, 11);
    pane.setBounds(188, 30);
    // The two characters /n, not a newline, break lines; two in a row give an empty line.
    pane.setText("版本: 1.0/n/n客服");
    assertArrayEquals(new String[] {"版本: 1.0", "", "客服"}, pane.lines);
    // Font.getFont(64, 0, 8) is the MIDP small, plain, proportional font; three lines give three
    // times its height.
    assertEquals(3 * Font.getFont(64, 0, 8).getHeight(), pane.getHeight(1));
  }

  @Test
  public void longLinesWrapToTheWidthWithNothingLost() {
    TextPane pane = new TextPane(7, 11);
    pane.setText(GameText.npcGreeting[1]);
    // The width is set after the text, so the text must be wrapped again when the bounds change.
    pane.setBounds(58, 0);
    assertTrue(pane.lines.length > 5);
    StringBuffer joined = new StringBuffer();
    for (String line : pane.lines) {
      assertTrue(line, Font.getFont(64, 0, 8).stringWidth(line) <= 58);
      joined.append(line);
    }
    // Spaces are dropped on both sides before comparing, since wrapping may remove them at breaks.
    assertEquals(GameText.npcGreeting[1].replace(" ", ""), joined.toString().replace(" ", ""));
  }
}
