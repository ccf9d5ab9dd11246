/*
 * Keeps the session id and sticky cookie value passed to the constructor and returns them
 * unchanged. Nothing checks them, so either may be null.
 */
package oracle.pgx.api.internal;

import oracle.pgx.api.SessionContext;

/**
 * A session context made of the values it is given.
 */
public class ClientSessionContext implements SessionContext {
  private final String sessionId;
  private final String stickyCookieValue;

  public ClientSessionContext(String sessionId, String stickyCookieValue) {
    this.sessionId = sessionId;
    this.stickyCookieValue = stickyCookieValue;
  }

  @Override
  public String getSessionId() {
    return sessionId;
  }

  @Override
  public String getStickyCookieValue() {
    return stickyCookieValue;
  }
}
