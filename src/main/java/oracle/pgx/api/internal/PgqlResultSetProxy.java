/*
 * Reads a query result held by the server: its graph, row count and column descriptions. Rows can
 * be read all through an iterable, one at a time by cursor, or as a page of size rows from start.
 */
package oracle.pgx.api.internal;

import java.util.Collection;
import java.util.List;

import oracle.pgql.lang.PgqlException;
import oracle.pgx.api.PgqlResultElement;
import oracle.pgx.common.PgxId;
import oracle.pgx.config.GraphConfig;

/**
 * The result set of a query, held by the server.
 */
public interface PgqlResultSetProxy {

  String getId();

  PgxId getGraphId();

  long getNumResults();

  GraphConfig getCreatePropertyGraphConfig();

  List<PgqlResultElement> getResultElements();

  Iterable<List<Object>> getResults();

  List<Object> getResultRow(long cursor) throws PgqlException;

  Collection<List<Object>> getNextElements(int start, int size);
}
