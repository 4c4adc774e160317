import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * The leaderboard screen. It shows a score and uploads it to the leaderboard server named by the
 * application property Leaderboard-URL, off the UI thread, then shows the server's answer. While
 * it is shown the canvas is suspended; leaving shows the canvas again.
 */
public class Navigator implements CommandListener, Runnable {

  public Main midlet;
  public Display display;
  public GameCanvas canvas;
  public Form form;
  public StringItem answer;
  public Command uploadCommand = new Command(GameText.uploadLabel, Command.SCREEN, 1);
  public Command confirmCommand = new Command(GameText.confirmLabel, Command.OK, 1);
  public Command exitCommand = new Command(GameText.exitLabel, Command.EXIT, 2);
  public boolean suspended;
  public int mode;
  public int score;
  public int resumeState;

  public Navigator(Main midlet, Display display, GameCanvas canvas) {
    this.midlet = midlet;
    this.display = display;
    this.canvas = canvas;
  }

  public boolean isSuspended() {
    return suspended;
  }

  /**
   * The screen is shown once the caller's frame is done. By then the caller has set the canvas's
   * returnState, which hiding the canvas overwrites, so it is kept here for leave.
   */
  public void submitScore(int mode, int score) {
    this.mode = mode;
    this.score = score;
    suspended = true;
    form = new Form(GameText.leaderboardTitle[0]);
    form.append(new StringItem(null, String.valueOf(score)));
    answer = new StringItem(null, "");
    form.append(answer);
    form.addCommand(uploadCommand);
    form.addCommand(exitCommand);
    form.setCommandListener(this);
    display.callSerially(new Runnable() {
      public void run() {
        resumeState = canvas.returnState;
        display.setCurrent(form);
      }
    });
  }

  public void commandAction(Command c, Displayable d) {
    if (c == uploadCommand) {
      form.removeCommand(uploadCommand);
      answer.setText("...");
      new Thread(this).start();
    }
    else {
      canvas.returnState = resumeState;
      display.setCurrent(canvas);
      suspended = false;
    }
  }

  /**
   * Uploads mode and score and shows the server's answer, or the failure.
   */
  public void run() {
    String text;
    HttpConnection connection = null;
    try {
      connection = (HttpConnection) Connector.open(new StringBuffer().append(midlet.getAppProperty("Leaderboard-URL"))
          .append("?mode=").append(mode).append("&score=").append(score).toString());
      InputStream in = connection.openInputStream();
      StringBuffer sb = new StringBuffer();
      int ch;
      while ((ch = in.read()) != -1) {
        sb.append((char) ch);
      }
      in.close();
      text = sb.toString();
    }
    catch (Exception ex) {
      text = ex.toString();
    }
    try {
      if (connection != null) connection.close();
    }
    catch (Exception ex) {}
    answer.setText(text);
    form.addCommand(confirmCommand);
  }
}
