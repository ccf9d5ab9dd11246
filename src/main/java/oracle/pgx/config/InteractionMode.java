package oracle.pgx.config;

/**
 * How the client waits for a server-side task: by polling its status before asking for its value,
 * or by asking for the value at once.
 */
public enum InteractionMode {
  ASYNC_POLLING,
  BLOCKING
}
