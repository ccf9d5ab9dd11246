package oracle.pgx.common.pojo;

import oracle.pgx.api.PoolType;

/**
 * Asks for the state of one thread pool.
 */
public class PoolRequest extends UnsafeHttpMethodRequest {
  public PoolType poolType;
}
