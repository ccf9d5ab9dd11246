package oracle.pgx.common.pojo.admin;

/**
 * A session of the server.
 */
public class SessionInfo {
  public String sessionId;
  public String user;
  public Integer maxMemorySize;
  public String maxMemoryUnit;
}
