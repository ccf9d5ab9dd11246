package oracle.pgx.common.util;

import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.ComponentsProxy;
import oracle.pgx.common.PgxId;

/**
 * Creates the proxies of components held by the server.
 */
public interface RemoteComponentsProxyFactory {

  ComponentsProxy createRemoteComponentsProxy(SessionContext session, String id, long count, PgxId propId,
      PgxId componentNamespace);
}
