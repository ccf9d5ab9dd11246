package oracle.pgx.api.internal;

import com.google.common.base.MoreObjects;

import java.util.Objects;

import oracle.pgx.common.types.EntityType;

/**
 * An edge as JSON carries it.
 */
public class Edge implements Entity {
  private Object id;

  public Edge() {
  }

  public Edge(Object id) {
    this.id = id;
  }

  @Override
  public EntityType getEntityType() {
    return EntityType.EDGE;
  }

  @Override
  public Object getId() {
    return id;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Edge && Objects.equals(id, ((Edge) other).id);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("id", id).toString();
  }
}
