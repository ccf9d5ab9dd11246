package oracle.pgx.api.internal;

import oracle.pgx.realm.client.RealmClient;

import org.apache.http.cookie.Cookie;

/**
 * The client's own realm: a bearer token it is given (may be null) and the instance sticky cookie
 * found when connecting.
 */
public class PgxRealmClient implements RealmClient {
  private final String token;
  private volatile Cookie instanceStickyCookie;

  public PgxRealmClient(String token) {
    this.token = token;
  }

  @Override
  public String getToken() {
    return token;
  }

  @Override
  public Cookie getPgxInstanceStickyCookie() {
    return instanceStickyCookie;
  }

  public void setInstanceStickyCookie(Cookie instanceStickyCookie) {
    this.instanceStickyCookie = instanceStickyCookie;
  }
}
