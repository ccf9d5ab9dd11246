package oracle.pgx.common.pojo;

/**
 * Frees cached memory above a threshold, given as a fraction of the server's total memory.
 */
public class CacheStatisticsRequest extends UnsafeHttpMethodRequest {
  /** Without a threshold, all cached memory is freed. */
  public static final double DEFAULT_THRESHOLD = 0.0;

  public double threshold;

  public CacheStatisticsRequest() {
    this(DEFAULT_THRESHOLD);
  }

  public CacheStatisticsRequest(double threshold) {
    this.threshold = threshold;
  }
}
