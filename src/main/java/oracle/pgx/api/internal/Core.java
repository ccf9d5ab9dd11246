/*
 * Gives access to seven factories, one for each kind of server-side object a client reads:
 * collections, maps, properties, components, all-paths results, query result sets and prepared
 * statements. A caller gets a factory here and builds proxies from it.
 */
package oracle.pgx.api.internal;

import oracle.pgx.common.util.RemoteAllPathsProxyFactory;
import oracle.pgx.common.util.RemoteCollectionProxyFactory;
import oracle.pgx.common.util.RemoteComponentsProxyFactory;
import oracle.pgx.common.util.RemoteMapProxyFactory;
import oracle.pgx.common.util.RemotePgqlResultSetProxyFactory;
import oracle.pgx.common.util.RemotePreparedStatementProxyFactory;
import oracle.pgx.common.util.RemotePropertyProxyFactory;

/**
 * Hands on the factories of the proxies to server-side data.
 */
public interface Core {

  RemoteCollectionProxyFactory getRemoteCollectionProxyFactory();

  RemoteMapProxyFactory getRemoteMapProxyFactory();

  RemotePropertyProxyFactory getRemotePropertyProxyFactory();

  RemoteComponentsProxyFactory getRemoteComponentsProxyFactory();

  RemoteAllPathsProxyFactory getRemoteAllPathsProxyFactory();

  RemotePgqlResultSetProxyFactory getRemotePgqlResultSetProxyFactory();

  RemotePreparedStatementProxyFactory getRemotePreparedStatementProxyFactory();
}
