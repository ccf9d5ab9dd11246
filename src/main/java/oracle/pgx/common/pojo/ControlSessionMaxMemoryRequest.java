package oracle.pgx.common.pojo;

/**
 * Limits the memory of a session.
 */
public class ControlSessionMaxMemoryRequest extends UnsafeHttpMethodRequest {
  public int size;
  public String memoryUnit;
}
