package oracle.pgx.common.pojo;

/**
 * Shuts the server down, after a timeout or at once (forced).
 */
public class ControlShutdownRequest extends UnsafeHttpMethodRequest {
  public String timeout;
  public String timeUnit;
  public boolean forceShutdown;
}
