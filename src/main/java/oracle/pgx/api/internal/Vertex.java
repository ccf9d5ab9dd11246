package oracle.pgx.api.internal;

import com.google.common.base.MoreObjects;

import java.util.Objects;

import oracle.pgx.common.types.EntityType;

/**
 * A vertex as JSON carries it.
 */
public class Vertex implements Entity {
  private Object id;

  public Vertex() {
  }

  public Vertex(Object id) {
    this.id = id;
  }

  @Override
  public EntityType getEntityType() {
    return EntityType.VERTEX;
  }

  @Override
  public Object getId() {
    return id;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Vertex && Objects.equals(id, ((Vertex) other).id);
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
