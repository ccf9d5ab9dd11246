package oracle.pgx.api;

/**
 * Identifies a server session, and the sticky cookie that routes its requests, if any.
 */
public interface SessionContext {

  String getSessionId();

  String getStickyCookieValue();
}
