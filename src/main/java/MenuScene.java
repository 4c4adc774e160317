import javax.microedition.lcdui.Graphics;

/**
 * The main menu (-4): GameText.mainMenuItems in three rotating slots, the middle one selected.
 * Entry 0, continue, is offered only once a profile is saved.
 */
public class MenuScene {

  /**
   * The selected entry, kept while the menu is rebuilt.
   */
  public static int cursor;
  public GameCanvas game;
  public int[] slots = new int[3];
  public int next = -1;

  public MenuScene(GameCanvas game) {
    this.game = game;
  }

  /**
   * The start menu during play reuses slots, so they are set again from cursor.
   */
  public void enter() {
    game.unloadBackground();
    if (cursor < firstEntry()) cursor = firstEntry();
    setSlots();
    next = -1;
  }

  public int tick() {
    update();
    int state = next;
    next = -1;
    return state;
  }

  /**
   * Keeps the menu music on, also under the dialogs drawn over the menu.
   */
  public void update() {
    if (game.soundOn && game.soundState != 1) game.soundState = 1;
  }

  public void drawBackground(Graphics g) {
    g.setClip(0, 0, 208, 208);
    g.setColor(1971015);
    g.fillRect(0, 0, 208, 208);
    g.drawImage(game.logo, 104, 5, 17);
  }

  public void paint(Graphics g) {
    drawBackground(g);
    game.drawStripes(g, 0);
    for (int i = 0; i < 3; i++) {
      String item = GameText.mainMenuItems[GameCanvas.languageIndex][slots[i]];
      if (GameCanvas.languageIndex == 0) {
        GameCanvas.fontRenderer.drawString(g, item, 104, 75 + i * 20, 17, (i == 1) ? GameCanvas.fontMedium : GameCanvas.fontImage1, (i == 1) ? 9 : 7, (i == 1) ? 17 : 11);
      }
      else {
        g.setColor((i == 1) ? 16777215 : 7829367);
        g.drawString(item, 104, 78 + i * 20, 17);
      }
    }
    Decor.drawSoftKey(g, game.frameImage, GameText.okBackLabels[0], 1);
  }

  public void keyPressed(int key) {
    switch (key) {
      case 2:
      case 50: {
        if (cursor > firstEntry()) cursor--;
        else cursor = 6;
        setSlots();
        break;
      }
      case 8:
      case 56: {
        if (cursor < 6) cursor++;
        else cursor = firstEntry();
        setSlots();
        break;
      }
      case 10: {
        select();
        break;
      }
    }
  }

  public void keyReleased(int key) {}

  /**
   * The menu draws no image of its own; the logo, stripes and soft key are shared with the
   * screens drawn over it, so nothing is released here.
   */
  public void leave() {}

  private int firstEntry() {
    if (game.nameSaved) return 0;
    return 1;
  }

  private void setSlots() {
    slots[1] = cursor;
    slots[0] = (cursor > firstEntry()) ? cursor - 1 : 6;
    slots[2] = (cursor < 6) ? cursor + 1 : firstEntry();
  }

  /**
   * Continue and Game Start change screens; the other entries open a dialog over the menu.
   */
  private void select() {
    switch (cursor) {
      case 0: {
        next = -15;
        return;
      }
      case 1: {
        if (game.nameSaved) next = -24;
        else next = -17;
        return;
      }
      case 2: {
        next = -18;
        break;
      }
      case 3: {
        next = -10;
        break;
      }
      case 4: {
        next = -11;
        break;
      }
      case 5: {
        next = -8;
        break;
      }
      case 6: {
        next = -7;
        break;
      }
    }
    game.dialogShowing = true;
    game.dialogAnim = 0;
    game.dialogOpen = false;
  }
}
