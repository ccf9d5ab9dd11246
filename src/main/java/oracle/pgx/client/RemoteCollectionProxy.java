/*
 * Represents a collection held on the server and answers size, collection type and element type
 * from values fixed at construction, without any request. Only iteration goes to the server:
 * iterator() appends "/elements" to the proxy path and hands it, with the shared executor, proxy
 * id, prefetch size, value type and wrapped flag, to a new RemoteValueIterator. getId and
 * containsWrappedElement are not supported here and always throw.
 */
package oracle.pgx.client;

import java.net.URI;
import java.util.Iterator;

import oracle.pgx.api.internal.CollectionProxy;
import oracle.pgx.api.internal.ProxyException;
import oracle.pgx.common.types.CollectionType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.ClientConfig;

import org.apache.http.client.fluent.Executor;

/**
 * Proxy implementation which represents a collection which actually resides on the server behind the REST API.
 */
public class RemoteCollectionProxy implements CollectionProxy {
  private final Executor httpExecutor;

  private final String remoteCollectionProxyPath;
  private final String proxyId;
  private final CollectionType collectionType;
  private final int size;
  private final int prefetchSize;
  private final PropertyType valueType;
  private final Boolean wrappedEntities;

  private final URI baseUri;


  public RemoteCollectionProxy(Executor httpExecutor,
      String remoteCollectionProxyPath,
      String proxyId,
      CollectionType collectionType,
      int size,
      int prefetchSize,
      PropertyType valueType,
      Boolean wrappedEntities) {
    this.httpExecutor = httpExecutor;
    // The trailing slash is removed so that appending "/elements" in iterator() gives a single
    // separator, e.g. ".../proxy/" becomes ".../proxy/elements".
    this.remoteCollectionProxyPath = RemoteUtils.stripTrailingSlash(remoteCollectionProxyPath);
    this.proxyId = proxyId;
    this.collectionType = collectionType;
    this.size = size;
    this.prefetchSize = prefetchSize;
    this.valueType = valueType;
    this.wrappedEntities = wrappedEntities;

    this.baseUri = URI.create(ClientConfig.Field.BASE_URL.toString());
  }

  private Iterator<Object> getRemoteIterator(String urlSuffix) {
    // Each call builds a new iterator; successive iterators share only the executor and the fixed
    // settings.
    return new RemoteValueIterator<>(httpExecutor, urlSuffix, proxyId, prefetchSize, valueType, wrappedEntities);
  }

  @Override
  public String getId() {
    // Always throws, so callers must not ask this proxy for an id.
    throw new RuntimeException("getId() should never be called on RemoteCollectionProxy");
  }

  @Override
  public int size() throws ProxyException {
    // Returned as captured at construction, so it does not follow later changes on the server.
    return size;
  }

  @Override
  public CollectionType getType() throws ProxyException {
    return collectionType;
  }

  @Override
  public PropertyType getElementType() {
    return valueType;
  }

  @Override
  public boolean containsWrappedElement() throws ProxyException {
    // Always throws; the wrapped flag is only passed on to the iterator, not reported here.
    throw new RuntimeException("containsWrappedElement() should never be called on RemoteCollectionProxy");
  }

  @Override
  public Iterator<Object> iterator() throws ProxyException {
    String elementsUrl = remoteCollectionProxyPath + "/elements";
    return getRemoteIterator(elementsUrl);
  }

  @SuppressWarnings("unused")
  private URI getBaseUri() {
    return baseUri;
  }
}
