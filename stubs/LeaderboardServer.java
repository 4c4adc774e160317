// Stand-in for the game's leaderboard server: keeps the scores it receives, per mode, and answers the rank of the one just sent.
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * GET /score?mode=M&amp;score=S on the loopback address answers "rank R of N": R is 1 plus the
 * number of kept scores of mode M above S, N how many that mode holds now.
 */
public class LeaderboardServer implements HttpHandler {

  private final Map<Integer, List<Integer>> scores = new HashMap<>();

  public static void main(String[] args) throws IOException {
    HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    System.out.println("leaderboard stand-in on http://localhost:" + server.getAddress().getPort() + "/score");
  }

  /**
   * Port 0 takes a free port.
   */
  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/score", new LeaderboardServer());
    server.start();
    return server;
  }

  public void handle(HttpExchange exchange) throws IOException {
    Map<String, String> query = new HashMap<>();
    for (String pair : exchange.getRequestURI().getQuery().split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) query.put(pair.substring(0, eq), pair.substring(eq + 1));
    }
    int mode = Integer.parseInt(query.get("mode"));
    int score = Integer.parseInt(query.get("score"));
    String body;
    synchronized (scores) {
      List<Integer> kept = scores.computeIfAbsent(mode, m -> new ArrayList<>());
      kept.add(score);
      int rank = 1;
      for (int other : kept) {
        if (other > score) rank++;
      }
      body = "rank " + rank + " of " + kept.size();
    }
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
    exchange.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
