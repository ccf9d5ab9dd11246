package oracle.pgx.common.pojo.admin;

/**
 * What freeing cached memory did, in bytes.
 */
public class CacheStatistics {
  public long freedMemory;
  public long remainingCachedMemory;
}
