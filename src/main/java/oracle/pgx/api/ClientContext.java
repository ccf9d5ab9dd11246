/*
 * Immutable bundle of what the remote Control and Core implementations share after setup: the
 * config, HTTP client, executor, CSRF token and sticky cookie. The constructor sets every field
 * once. When built by ClientApiProvider, the cookie may be null if none was resolved, but the
 * token is always present because a missing token fails setup.
 */
package oracle.pgx.api;

import java.util.concurrent.ExecutorService;

import oracle.pgx.config.ClientConfig;

import org.apache.http.client.HttpClient;
import org.apache.http.cookie.Cookie;

public class ClientContext {

  private final ClientConfig config;
  private final HttpClient httpClient;
  private final ExecutorService executorService;
  private final String csrfToken;
  private final Cookie clientStickyCookie;

  public ClientContext(ClientConfig config, HttpClient httpClient,
      ExecutorService executorService, String csrfToken, Cookie clientStickyCookie) {
    this.config = config;
    this.httpClient = httpClient;
    this.executorService = executorService;
    this.csrfToken = csrfToken;
    this.clientStickyCookie = clientStickyCookie;
  }

  public ClientConfig getConfig() {
    return config;
  }

  public HttpClient getHttpClient() {
    return httpClient;
  }

  public ExecutorService getExecutorService() {
    return executorService;
  }

  public String getCsrfToken() {
    return csrfToken;
  }

  public Cookie getClientStickyCookie() {
    return clientStickyCookie;
  }
}
