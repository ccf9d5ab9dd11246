package oracle.pgx.common;

import org.slf4j.Logger;

/**
 * Logs messages that carry sensitive data (tokens, passwords), only when the system property
 * {@value #PROPERTY} is true.
 */
public class PgxSensitiveDataLogger {
  public static final String PROPERTY = "pgx.log_sensitive_data";

  public static void trace(Logger logger, String format, Object... args) {
    if (Boolean.getBoolean(PROPERTY)) {
      logger.trace(format, args);
    }
  }
}
