/*
 * Builds a RemotePgqlResultSetProxy for a given result set id. Each call derives the proxy URL
 * from the result-proxy link template and the base URI, and creates an HTTP executor from the
 * client context's HTTP client, the session, the CSRF token and the sticky cookie. It passes the
 * configured prefetch size to the proxy, where it sets both the buffer window and the iterator
 * page size.
 */
package oracle.pgx.client;

import java.net.URI;

import oracle.pgx.api.ClientContext;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.PgqlResultSetProxy;
import oracle.pgx.common.PgxId;
import oracle.pgx.common.pojo.GraphConfigContainer;
import oracle.pgx.common.util.RemotePgqlResultSetProxyFactory;
import oracle.pgx.config.LinkTemplate;

import org.apache.http.client.HttpClient;
import org.apache.http.client.fluent.Executor;

public class RemotePgqlResultSetProxyFactoryImpl implements RemotePgqlResultSetProxyFactory {

  private final ClientContext context;
  private final URI baseUri;

  public RemotePgqlResultSetProxyFactoryImpl(ClientContext context, URI baseUri) {
    this.context = context;
    this.baseUri = baseUri;
  }

  @Override
  public PgqlResultSetProxy createPgqlResultSetProxy(SessionContext sessionContext, String resultSetProxyId,
      PgxId graphId, long numResults, GraphConfigContainer config) {
    String url = LinkTemplate.PGQL_RESULT_PROXY_SELF.generateUrl(baseUri);
    HttpClient httpClient = context.getHttpClient();
    String sessionId = sessionContext.getSessionId();
    Executor executor =
        RemoteUtils.newHttpExecutor(httpClient, url, sessionContext, context.getCsrfToken(),
                context.getClientStickyCookie());
    return new RemotePgqlResultSetProxy(executor, url, sessionId, resultSetProxyId, graphId,
        context.getConfig().getPrefetchSize(), numResults, config);
  }
}
