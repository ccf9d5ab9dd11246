package oracle.pgx.api.admin.internal;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.admin.Control;

/**
 * The administration calls that start a server and keep per-session user data.
 */
public interface InternalControl extends Control {

  /**
   * Told when a graph whose loading was deferred at start has been loaded.
   */
  interface DeferredPreloadedGraphLoadedCallback {
  }

  PgxFuture<Void> start(String json, String keyStorePath, char[] keyStorePassword, boolean autoPostStart,
      DeferredPreloadedGraphLoadedCallback preloadedGraphCallback);

  PgxFuture<Void> postStart(DeferredPreloadedGraphLoadedCallback preloadedGraphCallback);

  void addUserData(String sessionId, String key, Object data);

  Object getUserData(SessionContext sessionContext, String key);
}
