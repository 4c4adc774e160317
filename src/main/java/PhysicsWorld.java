import javax.microedition.lcdui.Image;

/**
 * What the sprites of the scene being played share: one sheet image per sprite type and the
 * animation table. A sheet holds one row of cells per action, in the order of the table, and one
 * column per frame.
 */
public class PhysicsWorld {

  /**
   * One row per scene (level index) and sprite type: scene, type, cell width, cell height, and
   * the cell's top left corner relative to the sprite's x and y.
   */
  public static int[][] spriteTypes = {
    {0, 0, 48, 64, -24, -64}, {0, 1, 48, 64, -24, -64}, {0, 2, 120, 8, 0, 0}, {0, 3, 14, 14, 0, 0},
    {1, 0, 32, 48, -16, -48}, {1, 1, 32, 27, -16, 0}, {1, 2, 48, 32, -24, -32}, {1, 3, 14, 14, 0, 0},
    {2, 0, 8, 8, -8, 0}
  };

  /**
   * One row per scene, type and action: scene, type, action, frames, game frames per frame, end
   * and lift. end -1 loops, -2 goes back to the sprite's lastState, and 0 or more is the action
   * that follows. lift raises the frame and its box by that many pixels.
   */
  public static int[][] actions = {
    {0, 0, 1, 2, 3, -1, 0}, {0, 0, 2, 3, 2, 1, 0}, {0, 0, 3, 3, 2, 1, 0}, {0, 0, 4, 3, 2, 1, 0},
    {0, 0, 5, 3, 2, 1, 0}, {0, 0, 6, 3, 2, 1, 0}, {0, 0, 7, 4, 3, 1, 0}, {0, 0, 16, 4, 3, 1, 0},
    {0, 1, 1, 2, 3, -1, 0}, {0, 1, 2, 3, 2, 1, 0}, {0, 1, 3, 3, 2, 1, 0}, {0, 1, 4, 3, 2, 1, 0},
    {0, 1, 5, 4, 3, 1, 0}, {0, 1, 6, 4, 3, 1, 0},
    {0, 2, 1, 2, 2, -1, 0},
    {0, 3, 1, 1, 1, -1, 0}, {0, 3, 2, 1, 1, -1, 0},
    {1, 0, 16, 1, 1, -1, 0}, {1, 0, 1, 1, 1, -1, 0}, {1, 0, 2, 1, 1, -1, 0}, {1, 0, 3, 1, 1, -1, 0},
    {1, 0, 4, 1, 1, -1, 0}, {1, 0, 5, 1, 1, -1, 0}, {1, 0, 6, 1, 1, -1, 0}, {1, 0, 9, 1, 1, -1, 0},
    {1, 0, 10, 1, 1, -1, 0}, {1, 0, 11, 1, 1, -1, 0}, {1, 0, 12, 1, 1, -1, 0}, {1, 0, 13, 1, 1, -1, 0},
    {1, 0, 14, 1, 1, -1, 0}, {1, 0, 8, 4, 4, -2, 30},
    {1, 1, 1, 3, 2, 0, 0},
    {1, 2, 1, 4, 3, 0, 0}, {1, 2, 2, 1, 1, -1, 0},
    {1, 3, 1, 1, 1, -1, 0}, {1, 3, 2, 1, 1, -1, 0},
    {2, 0, 2, 1, 1, -1, 0}, {2, 0, 3, 1, 1, -1, 0}, {2, 0, 4, 1, 1, -1, 0}
  };

  public int scene;
  public Image[] sheets;

  /**
   * Loads the sheets of the types that the count sprites use, for the scene of the current level.
   */
  public void init(int count, short[] types) {
    scene = GameCanvas.levelIndices[GameCanvas.currentLevel];
    sheets = new Image[4];
    for (int i = 0; i < count; i++) {
      if (sheets[types[i]] == null) {
        sheets[types[i]] = GameCanvas.loader.loadImage(new StringBuffer().append("actor").append(scene).append(types[i]).toString());
      }
    }
  }

  public void release() {
    sheets = null;
  }

  public int[] typeOf(int type) {
    for (int i = 0; i < spriteTypes.length; i++) {
      if (spriteTypes[i][0] == scene && spriteTypes[i][1] == type) return spriteTypes[i];
    }
    return null;
  }

  /**
   * The index in actions of the row for this type and action.
   */
  public int actionRow(int type, int action) {
    for (int i = 0; i < actions.length; i++) {
      if (actions[i][0] == scene && actions[i][1] == type && actions[i][2] == action) return i;
    }
    return -1;
  }

  /**
   * The row of the type's sheet that holds this action.
   */
  public int sheetRow(int type, int action) {
    int row = actionRow(type, action);
    int first = row;
    while (first > 0 && actions[first - 1][0] == scene && actions[first - 1][1] == type) {
      first--;
    }
    return row - first;
  }
}
