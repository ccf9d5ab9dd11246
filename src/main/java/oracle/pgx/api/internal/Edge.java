package oracle.pgx.api.internal;

import oracle.pgx.common.types.EntityType;

/**
 * An edge as JSON carries it.
 */
public class Edge extends AbstractEntity {

  public Edge() {
  }

  public Edge(Object id) {
    super(id);
  }

  @Override
  public EntityType getEntityType() {
    return EntityType.EDGE;
  }
}
