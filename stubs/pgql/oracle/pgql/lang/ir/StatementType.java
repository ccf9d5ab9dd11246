/*
 * Stand-in for the query-language library's statement kinds: the library itself is not available
 * here, so this keeps only what the client calls.
 */
package oracle.pgql.lang.ir;

/**
 * The kinds of statement a prepared statement can be.
 */
public enum StatementType {
  SELECT,
  GRAPH_MODIFY,
  CREATE_PROPERTY_GRAPH,
  DROP_PROPERTY_GRAPH
}
