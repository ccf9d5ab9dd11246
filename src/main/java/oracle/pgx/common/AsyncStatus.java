package oracle.pgx.common;

/**
 * The state of a server-side task, as its status resource reports it.
 */
public class AsyncStatus {

  public enum Progress {
    RUNNING,
    SUCCEEDED,
    FAILED,
    ABORTED
  }

  private String id;
  private String progress;
  private boolean completed;
  private long intervalToPoll;

  public String getId() {
    return id;
  }

  public String getProgress() {
    return progress;
  }

  public boolean getCompleted() {
    return completed;
  }

  public long getIntervalToPoll() {
    return intervalToPoll;
  }
}
