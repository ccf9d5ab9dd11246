/*
 * Wraps the prepared statement data it is given in a RemotePreparedStatementProxy, without any
 * network call.
 */
package oracle.pgx.client;

import oracle.pgql.lang.ir.StatementType;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.PreparedStatementProxy;
import oracle.pgx.common.PgxId;
import oracle.pgx.common.pojo.GraphConfigContainer;
import oracle.pgx.common.util.RemotePreparedStatementProxyFactory;

public class RemotePreparedStatementProxyFactoryImpl implements RemotePreparedStatementProxyFactory {

  @Override
  public PreparedStatementProxy createRemotePreparedStatementProxy(SessionContext sessionContext,
      String preparedStatementId, int bindVariableCount, PgxId graphId, StatementType statementType,
      GraphConfigContainer config) {
    // The constructor takes the config before the statement type, the reverse of this method's
    // parameter order.
    return new RemotePreparedStatementProxy(sessionContext, preparedStatementId, bindVariableCount, graphId, config,
        statementType);
  }
}
