package oracle.pgx.common.pojo.admin;

/**
 * The server's memory, in bytes.
 */
public class MemoryInfo {
  public long totalMemory;
  public long usedMemory;
  public long cachedMemory;
}
