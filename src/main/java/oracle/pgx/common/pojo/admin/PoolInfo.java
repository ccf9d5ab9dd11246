package oracle.pgx.common.pojo.admin;

import oracle.pgx.api.PoolType;

/**
 * The state of one of the server's thread pools.
 */
public class PoolInfo {
  public PoolType poolType;
  public int numThreads;
  public int activeThreads;
}
