/*
 * Each instance owns one running server and stops it on close, so tests use it in
 * try-with-resources or close it after each test.
 */
package oracle.pgx.api;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import oracle.pgx.config.ClientConfig;

import standin.StandInServer;

/**
 * Starts the server stand-in on a free loopback port with a test's data and makes client configs for it.
 */
final class StandIn implements AutoCloseable {
  final StandInServer server;

  StandIn(String dataJson) throws IOException {
    // Port 0 makes the server take any free port.
    server = StandInServer.start(0, new ObjectMapper().readTree(dataJson));
  }

  String baseUrl() {
    return "http://localhost:" + server.getPort() + "/";
  }

  ClientConfig config(Object... fieldsAndValues) {
    Map<ClientConfig.Field, Object> values = new EnumMap<>(ClientConfig.Field.class);
    values.put(ClientConfig.Field.BASE_URL, baseUrl());
    values.put(ClientConfig.Field.REMOTE_FUTURE_PENDING_RETRY_INTERVAL, 5);
    // Arguments alternate field and value, and a later field overrides the defaults set above. An
    // odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < fieldsAndValues.length; i += 2) {
      values.put((ClientConfig.Field) fieldsAndValues[i], fieldsAndValues[i + 1]);
    }
    return new ClientConfig(values);
  }

  @Override
  public void close() {
    server.stop();
  }
}
