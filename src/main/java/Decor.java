import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Small drawing helpers shared by the screens, and the game's random numbers.
 */
public class Decor {

  /**
   * Draws a soft key label on the soft key image, at the bottom left for side 1 and the bottom
   * right for side 2.
   */
  public static void drawSoftKey(Graphics g, Image image, String label, int side) {
    g.setClip(0, 0, 208, 208);
    int x = (side == 1) ? 0 : 208 - image.getWidth();
    int y = 208 - image.getHeight();
    g.drawImage(image, x, y, 0);
    g.setColor(16777215);
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    g.drawString(label, x + (image.getWidth() >> 1), 208 - ((image.getHeight() - g.getFont().getHeight()) >> 1), 33);
  }

  /**
   * A 5 x 9 triangle with its box at x, y, pointing left for direction 0 and right for 1.
   */
  public static void drawArrow(Graphics g, int x, int y, int direction, int color) {
    g.setClip(0, 0, 208, 208);
    g.setColor(color);
    if (direction == 0) g.fillTriangle(x, y + 4, x + 4, y, x + 4, y + 8);
    else g.fillTriangle(x + 4, y + 4, x, y, x, y + 8);
  }

  /**
   * A 9 x 5 triangle with its box at x, y, pointing up for direction 0 and down for 1.
   */
  public static void drawVerticalArrow(Graphics g, int x, int y, int direction, int color) {
    g.setClip(0, 0, 208, 208);
    g.setColor(color);
    if (direction == 0) g.fillTriangle(x + 4, y, x, y + 4, x + 8, y + 4);
    else g.fillTriangle(x + 4, y + 4, x, y, x + 8, y);
  }

  /**
   * A random int from 0 to n - 1.
   */
  public static int randomInt(int n) {
    return (GameCanvas.random.nextInt() >>> 1) % n;
  }

  /**
   * The area that two boxes {x, y, width, height} share, 0 when they do not meet.
   */
  public static int overlap(int[] a, int[] b) {
    int w = Math.min(a[0] + a[2], b[0] + b[2]) - Math.max(a[0], b[0]);
    int h = Math.min(a[1] + a[3], b[1] + b[3]) - Math.max(a[1], b[1]);
    if (w <= 0 || h <= 0) return 0;
    return w * h;
  }
}
