/*
 * Entry iterator over the key-value pairs of a remote property; it adds nothing to
 * AbstractRemoteEntryIterator and only forwards the URL, proxy id, page size and the key and value
 * type details used to decode entries.
 */
package oracle.pgx.client;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;

import org.apache.http.client.fluent.Executor;

public final class RemotePropertyEntryIterator<K, V> extends AbstractRemoteEntryIterator<K, V> {

  public RemotePropertyEntryIterator(Executor httpExecutor, String requestUrl, String proxyId, int prefetchSize,
      PropertyType keyType, IdType keyNodeEdgeValueType, PropertyType valueType, IdType valueNodeEdgeValueType,
      int dimension) {
    super(httpExecutor, requestUrl, proxyId, prefetchSize, keyType, keyNodeEdgeValueType, valueType,
        valueNodeEdgeValueType, dimension);
  }

}
