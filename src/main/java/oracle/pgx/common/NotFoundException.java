package oracle.pgx.common;

/**
 * The server holds nothing under the name or key that was asked for.
 */
public class NotFoundException extends RuntimeException {

  public NotFoundException(String message) {
    super(message);
  }
}
