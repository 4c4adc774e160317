import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A block of text broken into lines: at each "/n" (a slash and an n) and wherever a line would be
 * wider than the pane. Language 0 measures in bitmap font cells, other languages in the platform
 * font. Lines are centred in the pane's width.
 */
public class TextPane {

  public int cellWidth;
  public int cellHeight;
  public String text = "";
  public int width = 208;
  public int height;
  public String[] lines = new String[0];

  public TextPane(int cellW, int cellH) {
    cellWidth = cellW;
    cellHeight = cellH;
  }

  public void setText(String s) {
    text = s;
    wrap();
  }

  /**
   * Lines wrap to w; drawFont and drawPlain centre the block in h when it is shorter.
   */
  public void setBounds(int w, int h) {
    width = w;
    height = h;
    wrap();
  }

  public int getHeight(int language) {
    return lines.length * lineHeight(language);
  }

  public void drawFont(Graphics g, int x, int y, int color, int firstLine, Image image) {
    int top = y + Math.max(0, height - getHeight(0) >> 1);
    for (int i = firstLine; i < lines.length; i++) {
      GameCanvas.fontRenderer.drawString(g, lines[i], x + (width >> 1), top + (i - firstLine) * cellHeight, 17, image, cellWidth, cellHeight);
    }
  }

  public void drawPlain(Graphics g, int x, int y, int color, int firstLine) {
    int top = y + Math.max(0, height - getHeight(1) >> 1);
    g.setColor(color);
    g.setFont(plainFont());
    for (int i = firstLine; i < lines.length; i++) {
      g.drawString(lines[i], x + (width >> 1), top + (i - firstLine) * lineHeight(1), 17);
    }
  }

  /**
   * Draws from y down, only the lines whose top lies between top and bottom; the caller's clip
   * cuts off what hangs below.
   */
  public void drawRangeFont(Graphics g, int x, int y, int color, int top, int bottom) {
    FontRenderer font = GameCanvas.fontRenderer;
    for (int i = 0; i < lines.length; i++) {
      int lineY = y + i * cellHeight;
      if (lineY >= top && lineY <= bottom) {
        font.drawString(g, lines[i], x + (width >> 1), lineY, 17, font.fontImage, font.cellWidth, font.cellHeight);
      }
    }
  }

  public void drawRangePlain(Graphics g, int x, int y, int color, int top, int bottom) {
    g.setColor(color);
    g.setFont(plainFont());
    for (int i = 0; i < lines.length; i++) {
      int lineY = y + i * lineHeight(1);
      if (lineY >= top && lineY <= bottom) {
        g.drawString(lines[i], x + (width >> 1), lineY, 17);
      }
    }
  }

  private static Font plainFont() {
    return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  }

  private int lineHeight(int language) {
    if (language == 0) return cellHeight;
    return plainFont().getHeight();
  }

  private int measure(String s) {
    if (GameCanvas.languageIndex == 0) return s.length() * cellWidth;
    return plainFont().stringWidth(s);
  }

  /**
   * A line breaks after the last space that fits, or else after the last character that fits.
   */
  private void wrap() {
    Vector found = new Vector();
    int start = 0;
    while (start <= text.length()) {
      int end = text.indexOf("/n", start);
      if (end < 0) end = text.length();
      String rest = text.substring(start, end);
      do {
        int cut = rest.length();
        while (cut > 1 && measure(rest.substring(0, cut)) > width) {
          cut--;
        }
        if (cut < rest.length()) {
          int space = rest.lastIndexOf(' ', cut);
          if (space > 0) cut = space;
        }
        found.addElement(rest.substring(0, cut).trim());
        rest = rest.substring(cut).trim();
      } while (rest.length() > 0);
      start = end + 2;
    }
    lines = new String[found.size()];
    found.copyInto(lines);
  }
}
