/*
 * Client-side record of a prepared statement held on the server. It stores the id, bind variable
 * count, graph id, statement type and the session's graph config given at construction, and its
 * getters return them unchanged.
 */
package oracle.pgx.client;

import java.net.URI;

import oracle.pgql.lang.ir.StatementType;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.internal.PreparedStatementProxy;
import oracle.pgx.common.PgxId;
import oracle.pgx.common.pojo.GraphConfigContainer;
import oracle.pgx.config.GraphConfig;

public class RemotePreparedStatementProxy implements PreparedStatementProxy {
  private final String id;
  private final PgxId graphId;
  private final int bindVariableCount;
  private final GraphConfig graphConfig;
  private final StatementType statementType;

  public RemotePreparedStatementProxy(SessionContext sessionContext, String id, int bindVariableCount, PgxId graphId,
      GraphConfigContainer container, StatementType statementType) {
    this.id = id;
    this.bindVariableCount = bindVariableCount;
    this.graphId = graphId;
    // The graph config is resolved once for this session; a null container makes
    // getCreatePropertyGraphConfig return null.
    this.graphConfig = container == null ? null : container.getGraphConfig(sessionContext.getSessionId());
    this.statementType = statementType;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public int getBindVariableCount() {
    return bindVariableCount;
  }

  @Override
  public PgxId getGraphId() {
    return graphId;
  }

  private URI getBaseUri() {
    return null;
  }

  @Override
  public StatementType getStatementType() {
    return statementType;
  }

  @Override
  public GraphConfig getCreatePropertyGraphConfig() {
    return graphConfig;
  }
}
