/*
 * Creates RemoteAllPathsProxy instances for a session, each with its own HTTP executor.
 * RemoteUtils.newHttpExecutor builds that executor from the client's shared HttpClient, CSRF token
 * and sticky cookie, together with the proxy's ALLPATH_PROXY_SELF URL. The same base URI is used
 * both for that URL and by the proxy itself.
 */
package oracle.pgx.client;

import java.net.URI;

import oracle.pgx.api.ClientContext;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.AllPathsProxy;
import oracle.pgx.common.util.RemoteAllPathsProxyFactory;
import oracle.pgx.config.LinkTemplate;

import org.apache.http.client.HttpClient;
import org.apache.http.client.fluent.Executor;

/**
 * Factory for concrete instance of remote allpaths proxy
 */
public class RemoteAllPathsProxyFactoryImpl implements RemoteAllPathsProxyFactory {
  /**
   * Read on every create call for the HttpClient, CSRF token and sticky cookie.
   */
  private final ClientContext context;
  private final URI baseUri;

  public RemoteAllPathsProxyFactoryImpl(ClientContext context, URI baseUri) {
    this.context = context;
    this.baseUri = baseUri;
  }

  @Override
  public AllPathsProxy createRemoteAllPathsProxy(SessionContext sessionContext, String allPathsProxyUUID) {
    // The proxy's own URL, built from baseUri and the UUID, is passed to newHttpExecutor.
    String allPathsWorkspace =
        LinkTemplate.ALLPATH_PROXY_SELF.generateUrl(baseUri, allPathsProxyUUID);
    HttpClient httpClient = context.getHttpClient();
    Executor httpExecutor =
        RemoteUtils.newHttpExecutor(
            httpClient,
            allPathsWorkspace,
            sessionContext,
            context.getCsrfToken(),
            context.getClientStickyCookie()
        );
    return new RemoteAllPathsProxy(httpExecutor, baseUri, allPathsProxyUUID);
  }
}
