/*
 * Builds remote map proxies for a client. It derives the map-proxy URL from the base URI and
 * creates an HTTP executor bound to that URL, the session, and the client's CSRF token and sticky
 * cookie. It then passes these, together with the configured prefetch size, to a new
 * `RemoteMapProxy`.
 */
package oracle.pgx.client;

import java.net.URI;

import oracle.pgx.api.ClientContext;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.MapProxy;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.RemoteMapProxyFactory;
import oracle.pgx.config.LinkTemplate;

import org.apache.http.client.HttpClient;
import org.apache.http.client.fluent.Executor;

public class RemoteMapProxyFactoryImpl implements RemoteMapProxyFactory {
  private final ClientContext context;
  private final URI baseUri;

  public RemoteMapProxyFactoryImpl(ClientContext context, URI baseUri) {
    this.context = context;
    this.baseUri = baseUri;
  }

  public <K, V> MapProxy<K, V> createRemoteMapProxy(SessionContext sessionContext, String mapProxyUUID, int size,
      PropertyType keyType, IdType keyNodeEdgeValueType, PropertyType valueType, IdType valueNodeEdgeValueType,
      String mapName) {
    // The same URL is both the executor's target and the base path the proxy uses for key and
    // entry iteration.
    final String url = LinkTemplate.MAP_PROXY_SELF.generateUrl(baseUri);
    HttpClient httpClient = context.getHttpClient();
    // Each proxy gets its own executor carrying the session and client headers, so its requests
    // are made in that session.
    Executor executor = RemoteUtils.newHttpExecutor(httpClient,
        url, sessionContext, context.getCsrfToken(), context.getClientStickyCookie());
    // The prefetch size is read from the client config when the proxy is created, and later config
    // changes do not affect it.
    return new RemoteMapProxy<>(executor, url, baseUri, size, context.getConfig().getPrefetchSize(),
        keyType, keyNodeEdgeValueType, valueType, valueNodeEdgeValueType, mapName, mapProxyUUID);
  }
}
