/*
 * Checks how connecting a Control fails. Each helper builds a ClientConfig holding only a base
 * URL, calls createControl with a realm that has no token, and returns the cause of the
 * ExecutionException from the future. Every failure, even a malformed URL, must therefore arrive
 * through the future rather than be thrown by createControl. The second helper runs a short-lived
 * HTTP server that answers /version as each case chooses, so each case fails at a known step of
 * connecting.
 */
package oracle.pgx.api;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import oracle.pgx.api.internal.PgxRealmClient;
import oracle.pgx.client.RemoteControlImpl;
import oracle.pgx.config.ClientConfig;

import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.Test;

class ConnectErrorsTest {

  static Throwable connectFailure(String baseUrl) {
    Map<ClientConfig.Field, Object> values = new EnumMap<>(ClientConfig.Field.class);
    values.put(ClientConfig.Field.BASE_URL, baseUrl);
    // A null token means no bearer token is sent, unlike the "bob-token" realm in ControlTest.
    PgxFuture<?> future = new ClientApiProvider().createControl(new ClientConfig(values), new PgxRealmClient(null));
    return assertThrows(ExecutionException.class, () -> future.get(10, SECONDS)).getCause();
  }

  /** A server whose /version answers with the given status, content type and body, and whose /token sets no cookie. */
  static Throwable connectFailure(int status, String contentType, String body) throws Exception {
    // Port 0 lets the system pick a free loopback port, and a backlog of 0 keeps the system
    // default.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      boolean version = exchange.getRequestURI().getPath().equals("/version");
      // Only /version gets the case's status, type and body. Every other path answers 200 with
      // "{}" as JSON, and the body is encoded first because sendResponseHeaders needs its length.
      byte[] bytes = (version ? body : "{}").getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", version ? contentType : "application/json");
      exchange.sendResponseHeaders(version ? status : 200, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    server.start();
    try {
      return connectFailure("http://localhost:" + server.getAddress().getPort());
    } finally {
      // Stopping in finally frees the port even when connecting throws or times out.
      server.stop(0);
    }
  }

  @Test
  void malformedBaseUrlFailsFuture() {
    assertInstanceOf(IllegalArgumentException.class, connectFailure("no-scheme:7007"));
  }

  @Test
  void badVersionAnswersFailConnection() throws Exception {
    // A 500, then a 200 with text/plain, each fail with a message naming the problem. The third
    // answer passes the version check, so it fails later at /token, which sets no cookie, and that
    // message mentions CSRF.
    assertTrue(connectFailure(500, "application/json", "{}").getMessage().contains("status 500"));
    assertTrue(connectFailure(200, "text/plain", "3.1.0").getMessage().contains("content type"));
    assertTrue(connectFailure(200, "application/json", "{\"apiVersion\": \"3.1.0\"}").getMessage().contains("CSRF"));
  }

  @Test
  void incompatibleServerApiVersionFails() throws Exception {
    // An apiVersion of 4.0.0 is refused with IllegalArgumentException, while 3.1.0 connects in the
    // other tests.
    try (StandIn standIn = new StandIn("{\"apiVersion\": \"4.0.0\"}")) {
      assertInstanceOf(IllegalArgumentException.class, connectFailure(standIn.baseUrl()));
    }
  }

  @Test
  void requestRefusedBeforeItsAcceptanceFailsFuture() throws Exception {
    try (StandIn standIn = new StandIn("{\"apiVersion\": \"3.1.0\"}")) {
      // Building ClientContext by hand with "forged" skips createControl's connect steps.
      // assertEquals on the class demands exactly SecurityException, not a subclass.
      ClientContext context = new ClientContext(standIn.config(), HttpClients.createDefault(),
          Executors.newSingleThreadExecutor(), "forged", null);
      PgxFuture<?> start = new RemoteControlImpl(context).start("{}", null, null, true, null);
      Throwable refused = assertThrows(ExecutionException.class, () -> start.get(10, SECONDS)).getCause();
      assertEquals(SecurityException.class, refused.getClass());
    }
  }
}
