package oracle.pgx.common.types;

/**
 * A type of value the server sends, with the Java class its values are read as.
 */
public interface Type {

  Class<?> getTypeClass();
}
