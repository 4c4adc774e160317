import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text from a bitmap font: a font image holds one row of equal cells, and mapChars says
 * which character each cell shows. Characters without a cell leave a gap of one cell.
 */
public class FontRenderer {

  public Image fontImage;
  public int cellWidth;
  public int cellHeight;
  public int[] cellOfChar = new int[128];

  public FontRenderer() {
    for (int i = 0; i < cellOfChar.length; i++) {
      cellOfChar[i] = -1;
    }
  }

  /**
   * The font that TextPane draws with.
   */
  public void setFont(Image image, int cellW, int cellH) {
    fontImage = image;
    cellWidth = cellW;
    cellHeight = cellH;
  }

  /**
   * Cells first .. first + count - 1 show the characters of map in order. The first letters of
   * them also stand for their lower-case forms.
   */
  public void mapChars(int first, int letters, int count, String map) {
    for (int i = 0; i < count; i++) {
      char c = map.charAt(i);
      cellOfChar[c] = first + i;
      if (i < letters) cellOfChar[Character.toLowerCase(c)] = first + i;
    }
  }

  /**
   * anchor takes the MIDP values: HCENTER (1) and RIGHT (8) place x, BOTTOM (32) places y; 0 is
   * TOP | LEFT. Each cell sets its own clip; the caller's clip is restored afterwards.
   */
  public void drawString(Graphics g, String text, int x, int y, int anchor, Image image, int cellW, int cellH) {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    int width = text.length() * cellW;
    if ((anchor & Graphics.HCENTER) != 0) x -= width >> 1;
    else if ((anchor & Graphics.RIGHT) != 0) x -= width;
    if ((anchor & Graphics.BOTTOM) != 0) y -= cellH;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      int cell = (c < cellOfChar.length) ? cellOfChar[c] : -1;
      if (cell >= 0) {
        g.setClip(x + i * cellW, y, cellW, cellH);
        g.drawImage(image, x + i * cellW - cell * cellW, y, 0);
      }
    }
    g.setClip(clipX, clipY, clipW, clipH);
  }
}
