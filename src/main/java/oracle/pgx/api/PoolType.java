package oracle.pgx.api;

/**
 * The server's thread pools.
 */
public enum PoolType {
  ANALYSIS_POOL,
  FAST_TRACK_ANALYSIS_POOL,
  IO_POOL
}
