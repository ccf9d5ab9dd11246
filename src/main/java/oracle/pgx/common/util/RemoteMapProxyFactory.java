package oracle.pgx.common.util;

import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.MapProxy;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;

/**
 * Creates the proxies of maps held by the server.
 */
public interface RemoteMapProxyFactory {

  <K, V> MapProxy<K, V> createRemoteMapProxy(SessionContext sessionContext, String mapProxyUUID, int size,
      PropertyType keyType, IdType keyNodeEdgeValueType, PropertyType valueType, IdType valueNodeEdgeValueType,
      String mapName);
}
