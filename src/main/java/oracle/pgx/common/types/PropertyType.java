package oracle.pgx.common.types;

/**
 * The types of property, map and collection values. Vertices and edges travel as their ids, read
 * as whatever JSON value the id is.
 */
public enum PropertyType implements Type {
  INTEGER(Integer.class),
  LONG(Long.class),
  FLOAT(Float.class),
  DOUBLE(Double.class),
  BOOLEAN(Boolean.class),
  STRING(String.class),
  VERTEX(Object.class),
  EDGE(Object.class);

  private final Class<?> typeClass;

  PropertyType(Class<?> typeClass) {
    this.typeClass = typeClass;
  }

  @Override
  public Class<?> getTypeClass() {
    return typeClass;
  }

  public boolean isNodeOrEdge() {
    return this == VERTEX || this == EDGE;
  }
}
