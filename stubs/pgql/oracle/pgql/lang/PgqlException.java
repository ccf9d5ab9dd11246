/*
 * Stand-in for the query-language library's exception: the library itself is not available
 * here, so this keeps only what the client calls.
 */
package oracle.pgql.lang;

public class PgqlException extends Exception {

  public PgqlException(String message, Throwable cause) {
    super(message, cause);
  }
}
