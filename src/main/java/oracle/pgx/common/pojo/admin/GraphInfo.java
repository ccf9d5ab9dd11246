package oracle.pgx.common.pojo.admin;

/**
 * A graph the server holds, shared or in a session.
 */
public class GraphInfo {
  public String graphName;
  public String sessionId;
  public boolean pinned;
  public long sizeInBytes;
}
