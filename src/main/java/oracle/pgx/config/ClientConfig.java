package oracle.pgx.config;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import oracle.pgx.client.RemoteUtils;

/**
 * The client's configuration: a value for each field, or the field's default.
 */
public class ClientConfig {

  /**
   * The client's configuration keys; each is written as its lower-case name.
   */
  public enum Field {
    BASE_URL(null),
    USERNAME(null),
    PASSWORD(null),
    TLS_VERSION("TLSv1.2"),
    /** Socket timeout of the client's requests, in milliseconds; 0 waits without limit. */
    REMOTE_FUTURE_TIMEOUT(0),
    MAX_CLIENT_HTTP_CONNECTIONS(20),
    /** How long to wait before asking again for a value that is still pending, in milliseconds. */
    REMOTE_FUTURE_PENDING_RETRY_INTERVAL(500),
    /** How many elements a proxy fetches in one request. */
    PREFETCH_SIZE(2048),
    CLIENT_SERVER_INTERACTION_MODE(InteractionMode.ASYNC_POLLING),
    /** Logs each call made on the Control and the Core. */
    ENABLE_CLIENT_TRACING(false);

    private final Object defaultValue;

    Field(Object defaultValue) {
      this.defaultValue = defaultValue;
    }

    @Override
    public String toString() {
      return name().toLowerCase(Locale.ROOT);
    }
  }

  private final Map<Field, Object> values = new EnumMap<>(Field.class);

  /**
   * Values may be given as their type or as text.
   */
  public ClientConfig(Map<Field, Object> values) {
    for (Field field : Field.values()) {
      this.values.put(field, values.getOrDefault(field, field.defaultValue));
    }
  }

  private String getString(Field field) {
    Object value = values.get(field);
    return value == null ? null : value.toString();
  }

  private int getInt(Field field) {
    return Integer.parseInt(getString(field));
  }

  /**
   * The base URL without a trailing slash.
   */
  public String getCleanedBaseUrl() {
    return RemoteUtils.stripTrailingSlash(getString(Field.BASE_URL));
  }

  public String getUsername() {
    return getString(Field.USERNAME);
  }

  public String getPassword() {
    return getString(Field.PASSWORD);
  }

  public String getTlsVersion() {
    return getString(Field.TLS_VERSION);
  }

  public int getRemoteFutureTimeout() {
    return getInt(Field.REMOTE_FUTURE_TIMEOUT);
  }

  public int getMaxClientHttpConnections() {
    return getInt(Field.MAX_CLIENT_HTTP_CONNECTIONS);
  }

  public int getRemoteFuturePendingRetryInterval() {
    return getInt(Field.REMOTE_FUTURE_PENDING_RETRY_INTERVAL);
  }

  public int getPrefetchSize() {
    return getInt(Field.PREFETCH_SIZE);
  }

  public InteractionMode getClientServerInteractionMode() {
    return InteractionMode.valueOf(getString(Field.CLIENT_SERVER_INTERACTION_MODE).toUpperCase(Locale.ROOT));
  }

  public boolean isEnableClientTracing() {
    return Boolean.parseBoolean(getString(Field.ENABLE_CLIENT_TRACING));
  }
}
