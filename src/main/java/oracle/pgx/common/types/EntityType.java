package oracle.pgx.common.types;

import java.util.Locale;

/**
 * The kinds of graph entity.
 */
public enum EntityType {
  VERTEX,
  EDGE;

  /**
   * The entity type of the given name, in any case.
   *
   * @throws IllegalArgumentException if no entity type has that name
   */
  public static EntityType parseEntityType(String name) {
    return valueOf(name.toUpperCase(Locale.ROOT));
  }
}
