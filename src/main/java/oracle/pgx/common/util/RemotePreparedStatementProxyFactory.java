/*
 * One factory method builds a client proxy for a statement prepared on the server, tied to one
 * graph by graphId.
 */
package oracle.pgx.common.util;

import oracle.pgql.lang.ir.StatementType;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.PreparedStatementProxy;
import oracle.pgx.common.PgxId;
import oracle.pgx.common.pojo.GraphConfigContainer;

/**
 * Creates the proxies of prepared statements held by the server.
 */
public interface RemotePreparedStatementProxyFactory {

  /**
   * The container lets the proxy look up the graph configuration each session sees.
   */
  PreparedStatementProxy createRemotePreparedStatementProxy(SessionContext sessionContext,
      String preparedStatementId, int bindVariableCount, PgxId graphId, StatementType statementType,
      GraphConfigContainer config);
}
