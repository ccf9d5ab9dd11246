package oracle.pgx.common.util;

import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.PropertyProxy;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;

/**
 * Creates the proxies of properties held by the server.
 */
public interface RemotePropertyProxyFactory {

  <T> PropertyProxy<T> createRemotePropertyProxy(SessionContext sessionContext, String propertyProxyUUID,
      long size, PropertyType keyType, IdType keyNodeEdgeValueType, PropertyType valueType, IdType nodeEdgeValueType,
      int dimension);
}
