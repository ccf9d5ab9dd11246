package oracle.pgx.api.internal;

/**
 * A proxy could not reach or read the server-side data it stands for.
 */
public class ProxyException extends RuntimeException {

  public ProxyException(String message) {
    super(message);
  }

  public ProxyException(Throwable cause) {
    super(cause);
  }

  public ProxyException(String message, Throwable cause) {
    super(message, cause);
  }
}
