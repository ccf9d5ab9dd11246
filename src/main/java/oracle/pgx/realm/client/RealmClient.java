package oracle.pgx.realm.client;

import org.apache.http.cookie.Cookie;

/**
 * The realm a client authenticates in: its bearer token and the server instance it sticks to.
 */
public interface RealmClient {

  String getToken();

  Cookie getPgxInstanceStickyCookie();
}
