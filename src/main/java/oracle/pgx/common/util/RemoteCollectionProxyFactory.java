/*
 * One factory method builds a client proxy for a collection held on the server, from its id, kind,
 * size and element type.
 */
package oracle.pgx.common.util;

import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.CollectionProxy;
import oracle.pgx.common.types.CollectionType;
import oracle.pgx.common.types.PropertyType;

/**
 * Creates the proxies of collections held by the server.
 */
public interface RemoteCollectionProxyFactory {

  CollectionProxy createRemoteCollectionProxy(SessionContext session,
      String id,
      CollectionType collectionType,
      int size,
      PropertyType collectionValueType,
      Boolean wrappedEntities);
}
