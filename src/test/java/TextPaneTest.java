import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Line breaking in language 0, where a character is one 7 px cell.
 */
public class TextPaneTest {

  @Test
  public void slashNBreaksAndLongLinesWrapAtSpaces() {
    GameCanvas.languageIndex = 0;
    TextPane pane = new TextPane(7, 11);
    pane.setBounds(70, 30);
    pane.setText("one two three four/nfive");
    assertArrayEquals(new String[] {"one two", "three four", "five"}, pane.lines);
    assertEquals(33, pane.getHeight(0));
  }

  @Test
  public void aWordWiderThanThePaneIsCut() {
    GameCanvas.languageIndex = 0;
    TextPane pane = new TextPane(7, 11);
    pane.setText("abcdefghij");
    pane.setBounds(28, 30);
    assertArrayEquals(new String[] {"abcd", "efgh", "ij"}, pane.lines);
  }

  @Test
  public void emptyLinesBetweenBreaksCount() {
    GameCanvas.languageIndex = 0;
    TextPane pane = new TextPane(7, 11);
    pane.setText("a/n/nb");
    assertArrayEquals(new String[] {"a", "", "b"}, pane.lines);
  }
}
