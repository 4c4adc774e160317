public class Constants {

  /**
   * Base names of the bitmap fonts; GameCanvas.loadAssets appends "", "L", "1" and "XL".
   */
  public static String[] fontNames = {"font"};

  /**
   * The characters of each font image, one cell each from the left: 26 letters, then 10 digits.
   */
  public static String[] charMaps = {"ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"};

  /**
   * The letters offered by name entry.
   */
  public static String[] letters = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
      "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

  /**
   * Rows of the 10-row word4 and word41 images for the start menu's entries: resume, help and
   * leave to the main menu. Rows 0..6 hold GameText.mainMenuItems, 7 resume, 8 restart and 9 back
   * to the map.
   */
  public static int[] wordFrames = {7, 4, 6};
}
