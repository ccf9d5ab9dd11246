package oracle.pgx.api;

/**
 * The server could not parse or check a query.
 */
public class MalformedQueryException extends Exception {

  public MalformedQueryException(String message) {
    super(message);
  }
}
