package oracle.pgx.client;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;

import org.apache.http.client.fluent.Executor;

/**
 * Class implementing Iterator on a Map.Entry of an PGX map. The class is used by the remote client implementation.
 * 
 *
 * @param <K> key type of the map
 * @param <V> value type of the map
 */
public final class RemoteMapEntryIterator<K, V> extends AbstractRemoteEntryIterator<K,V> {

  /**
   * Adds nothing to its base class. Key and value types, with their node/edge ID types, are passed
   * through so each entry is parsed by type.
   */
  public RemoteMapEntryIterator(Executor httpExecutor, String requestUrl, String proxyId, int prefetchSize, PropertyType keyType,
      IdType keyNodeEdgeValueType, PropertyType valueType, IdType valueNodeEdgeValueType) {
    super(httpExecutor, requestUrl, proxyId, prefetchSize, keyType, keyNodeEdgeValueType, valueType, valueNodeEdgeValueType);
  }
}
