/*
 * Builds RemoteCollectionProxy instances for one client context. It resolves the collection-proxy
 * URL from the base URI and creates an HTTP executor bound to that URL, the session, the CSRF
 * token and the sticky cookie. The proxy then gets the prefetch size from the client
 * configuration, so iteration follows that setting.
 */
package oracle.pgx.client;

import java.net.URI;

import oracle.pgx.api.ClientContext;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.CollectionProxy;
import oracle.pgx.common.types.CollectionType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.RemoteCollectionProxyFactory;
import oracle.pgx.config.LinkTemplate;

import org.apache.http.client.HttpClient;
import org.apache.http.client.fluent.Executor;

/**
 * Implements the RemoteCollectionProxyFactory which creates RemoteCollectionProxies.
 */
public class RemoteCollectionProxyFactoryImpl implements RemoteCollectionProxyFactory {

  private final ClientContext context;
  private final URI baseUri;

  public RemoteCollectionProxyFactoryImpl(ClientContext context, URI baseUri) {
    this.context = context;
    this.baseUri = baseUri;
  }

  @Override
  public CollectionProxy createRemoteCollectionProxy(SessionContext session,
      String id,
      CollectionType collectionType,
      int size,
      PropertyType collectionValueType,
      Boolean wrappedEntities) {

    // The URL does not depend on the id; the collection is identified by the id passed separately
    // to the proxy.
    String url = LinkTemplate.COLLECTION_PROXY_SELF.generateUrl(baseUri);

    HttpClient httpClient = context.getHttpClient();
    Executor executor = RemoteUtils.newHttpExecutor(httpClient,
        url,
        session,
        context.getCsrfToken(),
        context.getClientStickyCookie());

    // The same URL goes to both the executor and the proxy, so element requests are built under
    // the path the executor was set up for.
    return new RemoteCollectionProxy(executor,
        url,
        id,
        collectionType,
        size,
        context.getConfig().getPrefetchSize(),
        collectionValueType,
        wrappedEntities);
  }
}
