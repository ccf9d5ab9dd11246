package oracle.pgx.common.types;

/**
 * The kinds of collection the server holds.
 */
public enum CollectionType {
  VERTEX_SET,
  VERTEX_SEQUENCE,
  EDGE_SET,
  EDGE_SEQUENCE
}
