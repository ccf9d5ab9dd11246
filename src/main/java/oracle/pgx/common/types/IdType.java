package oracle.pgx.common.types;

/**
 * The types of vertex and edge ids.
 */
public enum IdType implements Type {
  INTEGER(Integer.class),
  LONG(Long.class),
  STRING(String.class);

  private final Class<?> typeClass;

  IdType(Class<?> typeClass) {
    this.typeClass = typeClass;
  }

  @Override
  public Class<?> getTypeClass() {
    return typeClass;
  }

  /**
   * The id type whose values are of the given class.
   *
   * @throws IllegalArgumentException if no id type has values of that class
   */
  public static IdType getTypeFor(Class<?> typeClass) {
    for (IdType idType : values()) {
      if (idType.typeClass.equals(typeClass)) {
        return idType;
      }
    }
    throw new IllegalArgumentException("no id type for " + typeClass.getName());
  }
}
