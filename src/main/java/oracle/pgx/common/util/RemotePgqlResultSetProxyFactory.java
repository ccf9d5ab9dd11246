package oracle.pgx.common.util;

import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.PgqlResultSetProxy;
import oracle.pgx.common.PgxId;
import oracle.pgx.common.pojo.GraphConfigContainer;

/**
 * Creates the proxies of query result sets held by the server.
 */
public interface RemotePgqlResultSetProxyFactory {

  PgqlResultSetProxy createPgqlResultSetProxy(SessionContext sessionContext, String resultSetProxyId,
      PgxId graphId, long numResults, GraphConfigContainer config);
}
