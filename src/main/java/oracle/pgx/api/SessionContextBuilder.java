package oracle.pgx.api;

import java.util.Objects;

import oracle.pgx.api.internal.ClientSessionContext;

/**
 * Only the session ID is required. The sticky cookie value may stay null, and each build call
 * creates a new context.
 */
public class SessionContextBuilder {
  private String sessionId = null;
  private String stickyCookieValue = null;

  /**
   * Set the existing session ID.
   *
   * @param sessionId Session ID of an existing session
   * @return SessionContextBuilder
   */
  public SessionContextBuilder setSessionId(String sessionId) {
    this.sessionId = sessionId;
    return this;
  }

  /**
   * Set the sticky (distributed) cookie value.
   *
   * @param stickyCookieValue Cookie value
   * @return SessionContextBuilder
   */
  public SessionContextBuilder setStickyCookieValue(String stickyCookieValue) {
    this.stickyCookieValue = stickyCookieValue;
    return this;
  }

  /**
   * Builds the SessionContext using the provided session ID and sticky cookie value.
   *
   * @return SessionContext
   * @throws NullPointerException if session ID is not set.
   */
  public SessionContext build() {
    // Checked only at build time, so the setters accept null.
    Objects.requireNonNull(sessionId, "sessionId");
    return new ClientSessionContext(sessionId, stickyCookieValue);
  }
}
