/*
 * Holds the types of one result column: its element type, the element type of a collection column,
 * and the id type used for vertices or edges.
 */
package oracle.pgx.api;

import oracle.pgx.common.types.IdType;

/**
 * Describes one column of a query result, as the server sends it.
 */
public class PgqlResultElement {

  /**
   * The kinds a column value can have. collectionElementType uses the same constants.
   */
  public enum Type {
    ARRAY,
    VERTEX,
    EDGE,
    INTEGER,
    DATE,
    TIME,
    LONG,
    TIMESTAMP,
    DOUBLE,
    STRING,
    EDGE_LABEL,
    FLOAT,
    BOOLEAN,
    VERTEX_LABELS,
    TIME_WITH_TIMEZONE,
    TIMESTAMP_WITH_TIMEZONE,
    POINT2D
  }

  private Type elementType;
  private Type collectionElementType;
  private IdType vertexEdgeIdType;

  public Type getElementType() {
    return elementType;
  }

  public Type getCollectionElementType() {
    return collectionElementType;
  }

  public IdType getVertexEdgeIdType() {
    return vertexEdgeIdType;
  }
}
