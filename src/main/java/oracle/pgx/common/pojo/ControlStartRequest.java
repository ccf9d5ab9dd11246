package oracle.pgx.common.pojo;

/**
 * Starts the server with the given configuration.
 */
public class ControlStartRequest extends UnsafeHttpMethodRequest {
  public String json;
  public String keystorePath;
  public char[] keystorePassword;
  public boolean startWithJson;
}
