package oracle.pgx.common;

import java.util.Objects;

/**
 * The id of an object held by the server.
 */
public final class PgxId {
  private final String id;

  public PgxId(String id) {
    this.id = Objects.requireNonNull(id, "id");
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof PgxId && id.equals(((PgxId) other).id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public String toString() {
    return id;
  }
}
