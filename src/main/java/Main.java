import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet and the start: builds the canvas and the leaderboard Navigator, shows the canvas and
 * starts its frame thread.
 */
public class Main extends MIDlet {

  public GameCanvas canvas;

  protected void startApp() {
    if (canvas != null) return;
    Display display = Display.getDisplay(this);
    canvas = new GameCanvas(this, display);
    GameCanvas.navigator = new Navigator(this, display, canvas);
    display.setCurrent(canvas);
    new Thread(canvas).start();
  }

  protected void pauseApp() {}

  public void destroyApp(boolean unconditional) {
    notifyDestroyed();
  }
}
