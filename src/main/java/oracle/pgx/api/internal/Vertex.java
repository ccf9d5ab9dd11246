package oracle.pgx.api.internal;

import oracle.pgx.common.types.EntityType;

/**
 * A vertex as JSON carries it.
 */
public class Vertex extends AbstractEntity {

  public Vertex() {
  }

  public Vertex(Object id) {
    super(id);
  }

  @Override
  public EntityType getEntityType() {
    return EntityType.VERTEX;
  }
}
