/*
 * Reads what the server holds for a prepared statement: its id, graph, statement type, bind
 * variable count and graph config.
 */
package oracle.pgx.api.internal;

import oracle.pgql.lang.ir.StatementType;
import oracle.pgx.common.PgxId;
import oracle.pgx.config.GraphConfig;

/**
 * A statement prepared on the server.
 */
public interface PreparedStatementProxy {

  String getId();

  int getBindVariableCount();

  PgxId getGraphId();

  StatementType getStatementType();

  GraphConfig getCreatePropertyGraphConfig();
}
