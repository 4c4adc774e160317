/**
 * Built by SceneManager.paintFrame when a stage ends; the result screen itself is drawn by
 * GameCanvas (-20).
 */
public class ResultScreen {

  public static int step;

  public ResultScreen(GameCanvas game) {}
}
