package oracle.pgx.api.internal;

import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * What a vertex and an edge share as JSON carries them: the id, and equality by kind and id.
 */
abstract class AbstractEntity implements Entity {
  private Object id;

  AbstractEntity() {
  }

  AbstractEntity(Object id) {
    this.id = id;
  }

  @Override
  public Object getId() {
    return id;
  }

  @Override
  public boolean equals(Object other) {
    return other != null && other.getClass() == getClass() && Objects.equals(id, ((AbstractEntity) other).id);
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
