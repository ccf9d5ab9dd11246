package oracle.pgx.common.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;

/**
 * Temporal values as the server sends them: dates as days since the epoch, times as milliseconds
 * since midnight (UTC), timestamps as milliseconds since the epoch (UTC), and zone offsets in
 * seconds.
 */
public class TemporalTypeUtils {
  private static final long NANOS_PER_MILLI = 1_000_000L;

  public static LocalDate parseLocalDate(int daysSinceEpoch) {
    return LocalDate.ofEpochDay(daysSinceEpoch);
  }

  public static LocalTime parseTimeFromMillis(int millisOfDay) {
    return LocalTime.ofNanoOfDay(millisOfDay * NANOS_PER_MILLI);
  }

  public static LocalDateTime parseTimestamp(long millisSinceEpoch) {
    return LocalDateTime.ofInstant(Instant.ofEpochMilli(millisSinceEpoch), ZoneOffset.UTC);
  }

  public static OffsetTime parseTimeWithTimezone(int millisOfDay, int offsetSeconds) {
    return OffsetTime.of(parseTimeFromMillis(millisOfDay), ZoneOffset.UTC)
        .withOffsetSameInstant(ZoneOffset.ofTotalSeconds(offsetSeconds));
  }

  public static OffsetDateTime parseTimestampWithTimezone(long millisSinceEpoch, int offsetSeconds) {
    return OffsetDateTime.ofInstant(Instant.ofEpochMilli(millisSinceEpoch), ZoneOffset.ofTotalSeconds(offsetSeconds));
  }

  /**
   * The text a value is sent as: ISO-8601 for the java.time values above, toString otherwise.
   */
  public static String temporalTypeToString(Object value) {
    return String.valueOf(value);
  }
}
