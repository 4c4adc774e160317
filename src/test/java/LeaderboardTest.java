/*
 * Runs the game against a local leaderboard HTTP server, whose address reaches the MIDlet through
 * a generated JAD property. Each test plays stage 0 to its result screen and opens the leaderboard
 * form. The helpers drive the steps in order: play, open, upload, leave. One test seeds the server
 * with 500 first, so the first upload ranks second of two and a later, higher total ranks first of
 * three. The other points the JAD at a port nothing listens on and expects exception text as the
 * answer, with leaving still working.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.URL;

import javax.microedition.lcdui.Display;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * High Score on the result screen uploads the total score to the leaderboard server and
 * shows the rank it answers; leaving goes through the pause screen to stage select.
 */
public class LeaderboardTest {

  /**
   * Writes a temporary JAD with the MIDlet attributes and a Leaderboard-URL property naming the
   * server; the file is deleted when the JVM exits.
   */
  static File jad(String url) throws Exception {
    File file = File.createTempFile("game", ".jad");
    file.deleteOnExit();
    try (PrintWriter out = new PrintWriter(file, "UTF-8")) {
      out.println("MIDlet-Name: KungFu");
      out.println("MIDlet-Version: 1.0");
      out.println("MIDlet-1: KungFu, , Main");
      out.println("Leaderboard-URL: " + url);
    }
    return file;
  }

  /**
   * Plays stage 0 from its intro with the given hits and four misses, and picks High Score on the
   * result screen.
   */
  static void playAndOpenLeaderboard(GameDriver game, int hits) throws Exception {
    // Waits until the stage's opening banners have finished before any strike.
    game.waitFor("the ready and go banners pass", 15000, () -> GameCanvas.stage != null && GameCanvas.stage.finished);
    for (int i = 0; i < hits; i++) TekkenTest.strike(game, true);
    while (!SceneManager.stageLocked) TekkenTest.strike(game, false);
    game.waitState(-22, 10000);
    game.waitFor("the comment slides in", 3000, () -> game.midlet.canvas.dialogSlide == 0);
    game.press(GameDriver.SOFT_LEFT);
    // In state -20 the left soft key opens the leaderboard form, which suspends the navigator.
    game.waitState(-20, 5000);
    game.press(GameDriver.SOFT_LEFT);
    game.waitFor("the leaderboard shows", 3000, () -> Display.getDisplay(game.midlet).getCurrent() == GameCanvas.navigator.form);
    assertTrue(GameCanvas.navigator.isSuspended());
  }

  static String upload(GameDriver game) throws Exception {
    Navigator navigator = GameCanvas.navigator;
    game.command(navigator.uploadCommand);
    // The answer reads "..." while the upload is pending; any other text is the server's reply or
    // the failure message.
    game.waitFor("the answer", 5000, () -> !"...".equals(navigator.answer.getText()));
    return navigator.answer.getText();
  }

  /**
   * Leaves the leaderboard, confirms the pause screen and arrives at stage select.
   */
  static void leave(GameDriver game) throws Exception {
    game.command(GameCanvas.navigator.exitCommand);
    game.waitState(-16, 3000);
    game.press(GameDriver.SOFT_LEFT);
    game.waitState(-15, 3000);
  }

  @Test
  public void uploadShowsTheRankAmongTheScoresTheServerHolds() throws Exception {
    HttpServer server = LeaderboardServer.start(0);
    String url = "http://localhost:" + server.getAddress().getPort() + "/score";
    // Seeds mode 0 with a score of 500 from outside the game, so the game's first upload ranks
    // below it.
    try (InputStream other = new URL(url + "?mode=0&score=500").openStream()) {
      other.read();
    }
    GameDriver game = GameDriver.startWithProfile("leaderboard", "ABC", 1, "--propertiesjad", jad(url).getPath());
    game.playStage(0);
    playAndOpenLeaderboard(game, 2);
    // Two hits at 50 each give 100.
    assertEquals(100, GameCanvas.navigator.score);
    // The server holds 500 and 100; one score is above 100, so the rank is 2 of 2.
    assertEquals("rank 2 of 2", upload(game));
    leave(game);

    GameCanvas canvas = game.midlet.canvas;
    game.waitFor("the map opens", 5000, () -> canvas.worldPhase == 1 && canvas.markerXDone);
    game.press(GameDriver.SOFT_LEFT);
    game.waitState(-23, 5000);
    game.waitFor("the intro slides in", 3000, () -> canvas.dialogSlide == 0);
    game.press(GameDriver.SOFT_LEFT);
    playAndOpenLeaderboard(game, 9);
    // The navigator's score is the running total: 100 from the first game plus 9 hits at 50 gives
    // 550.
    assertEquals(550, GameCanvas.navigator.score);
    // 550 beats both 500 and 100, so the rank is 1 of 3.
    assertEquals("rank 1 of 3", upload(game));
    leave(game);
    game.exit();
    server.stop(0);
  }

  @Test
  public void withoutTheServerTheFailureShowsAndLeavingStillReturns() throws Exception {
    int port;
    // Binds port 0 to get a free port, then closes it, so nothing listens there when the game
    // connects.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    GameDriver game = GameDriver.startWithProfile("noserver", "ABC", 1, "--propertiesjad", jad("http://localhost:" + port + "/score").getPath());
    game.playStage(0);
    playAndOpenLeaderboard(game, 0);
    String answer = upload(game);
    // The connection failure shows as exception text in the answer, and the leaderboard form stays
    // current.
    assertTrue(answer, answer.contains("Exception"));
    assertSame(GameCanvas.navigator.form, Display.getDisplay(game.midlet).getCurrent());
    leave(game);
    game.exit();
  }
}
