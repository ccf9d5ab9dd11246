/*
 * Creates RemoteComponentsProxy instances: it builds the proxy URL from the base URI and the
 * server-side id, binds an HTTP executor to that URL and the session's CSRF token and sticky
 * cookie, and passes the same id on as the proxy UUID.
 */
package oracle.pgx.client;

import java.net.URI;

import oracle.pgx.api.ClientContext;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.ComponentsProxy;
import oracle.pgx.common.PgxId;
import oracle.pgx.common.util.RemoteComponentsProxyFactory;
import oracle.pgx.config.LinkTemplate;

import org.apache.http.client.fluent.Executor;

public class RemoteComponentsProxyFactoryImpl implements RemoteComponentsProxyFactory {

  private final ClientContext context;
  private final URI baseUri;

  public RemoteComponentsProxyFactoryImpl(ClientContext context, URI baseUri) {
    this.context = context;
    this.baseUri = baseUri;
  }

  @Override
  public ComponentsProxy createRemoteComponentsProxy(SessionContext session, String id, long count, PgxId propId, PgxId componentNamespace) {
    // Unlike the collection-proxy URL, this one embeds the id.
    String componentsProxyPath = LinkTemplate.COMPONENTS_PROXY_SELF.generateUrl(baseUri, id);
    Executor executor = RemoteUtils.newHttpExecutor(context.getHttpClient(), componentsProxyPath, session,
        context.getCsrfToken(), context.getClientStickyCookie());
    // The id is sent later in the x-proxy-id header of each component lookup.
    return new RemoteComponentsProxy(executor, count, baseUri, propId, componentNamespace, id);
  }
}
