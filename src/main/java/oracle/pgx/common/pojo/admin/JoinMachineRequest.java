package oracle.pgx.common.pojo.admin;

import oracle.pgx.common.pojo.UnsafeHttpMethodRequest;

/**
 * Adds a machine to the server.
 */
public class JoinMachineRequest extends UnsafeHttpMethodRequest {
  public String hostname;
}
