package oracle.pgx.common;

/**
 * A code path was handed an enum constant it does not handle.
 */
public class IllegalEnumConstantException extends RuntimeException {

  public IllegalEnumConstantException(Enum<?> constant) {
    super("illegal enum constant: " + constant);
  }
}
