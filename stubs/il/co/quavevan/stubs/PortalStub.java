package il.co.quavevan.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the appointment portal (https://portal.example), which can't be had here: serves
 * GET /app/alerts.json on a free loopback port, answering each request with the alerts document
 * of the session its Cookie names, or 401 when it names no session the portal knows.
 */
public final class PortalStub implements AutoCloseable {

  private final Map<String, String> alerts = new ConcurrentHashMap<>();
  private final HttpServer server;

  public PortalStub() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/app/alerts.json", this::alerts);
    server.start();
  }

  /** The portal's address, for AlarmStore.BASE. */
  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** Sets a logged-in session's alerts document, as the portal's own pages would. */
  public void setAlerts(String session, String json) {
    alerts.put(session, json);
  }

  private void alerts(HttpExchange ex) throws IOException {
    String doc = null;
    String cookie = ex.getRequestHeaders().getFirst("Cookie");
    for (String c : cookie == null ? new String[0] : cookie.split(";\\s*")) {
      if (c.startsWith("session=")) doc = alerts.get(c.substring(8));
    }
    int code = !"GET".equals(ex.getRequestMethod()) ? 405 : doc == null ? 401 : 200;
    byte[] body = (code == 200 ? doc : "{}").getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(code, body.length);
    ex.getResponseBody().write(body);
    ex.close();
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
