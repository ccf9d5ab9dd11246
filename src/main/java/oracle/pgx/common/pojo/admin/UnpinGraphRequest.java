/*
 * Names the shared graph to unpin; the CSRF token is inherited.
 */
package oracle.pgx.common.pojo.admin;

import oracle.pgx.common.pojo.UnsafeHttpMethodRequest;

/**
 * Unpins a shared graph.
 */
public class UnpinGraphRequest extends UnsafeHttpMethodRequest {
  public String graphName;
}
