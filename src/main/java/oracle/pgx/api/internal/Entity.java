package oracle.pgx.api.internal;

import oracle.pgx.common.types.EntityType;

/**
 * A vertex or an edge as JSON carries it: its kind and its id.
 */
public interface Entity {

  EntityType getEntityType();

  Object getId();
}
