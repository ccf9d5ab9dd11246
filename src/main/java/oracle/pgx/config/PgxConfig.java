package oracle.pgx.config;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;

/**
 * The server's configuration.
 */
public class PgxConfig {

  /**
   * The server's configuration keys; each is written as its lower-case name.
   */
  public enum Field {
    MAX_ACTIVE_SESSIONS,
    SESSION_IDLE_TIMEOUT_SECS,
    SESSION_TASK_TIMEOUT_SECS,
    NUM_WORKERS_ANALYSIS,
    NUM_WORKERS_FAST_TRACK_ANALYSIS,
    NUM_WORKERS_IO,
    MEMORY_CLEANUP_INTERVAL,
    RELEASE_MEMORY_THRESHOLD,
    ENABLE_GM_COMPILER,
    PRELOAD_GRAPHS;

    @JsonValue
    @Override
    public String toString() {
      return name().toLowerCase(Locale.ROOT);
    }
  }
}
