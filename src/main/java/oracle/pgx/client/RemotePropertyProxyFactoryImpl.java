/*
 * Creates a RemotePropertyProxy for a given property proxy UUID. Each proxy is paired with an HTTP
 * executor built from the client context and session, and with the configured prefetch size.
 */
package oracle.pgx.client;

import java.net.URI;

import oracle.pgx.api.ClientContext;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.PropertyProxy;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.RemotePropertyProxyFactory;
import oracle.pgx.config.LinkTemplate;

import org.apache.http.client.HttpClient;
import org.apache.http.client.fluent.Executor;

public class RemotePropertyProxyFactoryImpl implements RemotePropertyProxyFactory {

  private final ClientContext context;
  private final URI baseUri;

  public RemotePropertyProxyFactoryImpl(ClientContext context, URI baseUri) {
    this.context = context;
    this.baseUri = baseUri;
  }

  @Override
  public <T> PropertyProxy<T> createRemotePropertyProxy(SessionContext sessionContext, String propertyProxyUUID,
      long size, PropertyType keyType, IdType keyNodeEdgeValueType, PropertyType valueType, IdType nodeEdgeValueType,
      int dimension) {
    // This URL becomes the proxy's base path for the bulk value endpoints, while getValueFor
    // builds its own URL from baseUri, so both are passed on.
    String url = LinkTemplate.PROPERTY_PROXY_SELF.generateUrl(baseUri);
    HttpClient httpClient = context.getHttpClient();
    Executor executor =
        RemoteUtils.newHttpExecutor(httpClient, url, sessionContext, context.getCsrfToken(),
                context.getClientStickyCookie());
    return new RemotePropertyProxy<>(executor, baseUri, propertyProxyUUID, url, size,
        context.getConfig().getPrefetchSize(), keyType, keyNodeEdgeValueType, valueType, nodeEdgeValueType, dimension);
  }
}
