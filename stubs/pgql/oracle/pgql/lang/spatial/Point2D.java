/*
 * Stand-in for the query-language library's 2D point: the library itself is not available here,
 * so this keeps only what the client calls.
 */
package oracle.pgql.lang.spatial;

import java.util.Objects;

/**
 * A point value with an x and a y coordinate.
 */
public class Point2D {
  private final double x;
  private final double y;

  public Point2D(double x, double y) {
    this.x = x;
    this.y = y;
  }

  @Override
  public boolean equals(Object other) {
    if (!(other instanceof Point2D)) {
      return false;
    }
    Point2D point = (Point2D) other;
    return Double.compare(x, point.x) == 0 && Double.compare(y, point.y) == 0;
  }

  @Override
  public int hashCode() {
    return Objects.hash(x, y);
  }

  @Override
  public String toString() {
    return "POINT(" + x + " " + y + ")";
  }
}
