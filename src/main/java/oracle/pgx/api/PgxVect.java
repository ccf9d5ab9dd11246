package oracle.pgx.api;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.List;

/**
 * A vector value: the value of a property whose dimension is above 0.
 */
public class PgxVect {
  private final List<Object> values;

  @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
  public PgxVect(List<Object> values) {
    this.values = values;
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
