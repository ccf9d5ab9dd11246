package oracle.pgx.common.util.internal;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.NoSuchElementException;

import oracle.pgx.api.internal.Entity;
import oracle.pgx.common.marshalers.Marshalers;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.util.JsonUtil;

/**
 * Reads a JSON value that is either an entity (it carries {@code entityType}) or a bare key.
 */
public class EntityDeserializationHelper {

  /**
   * The entity on the left, or the key on the right.
   */
  public static EntityOrKey deserializeEntityOrKey(JsonNode node) throws IOException {
    JsonNode entityType = node.get("entityType");
    if (entityType == null) {
      return new EntityOrKey(null, JsonUtil.fromJsonNode(node, Object.class));
    }
    String json = node.toString();
    Entity entity = EntityType.parseEntityType(entityType.asText()) == EntityType.VERTEX
        ? Marshalers.VERTEX_MARSHALER.unmarshal(json)
        : Marshalers.EDGE_MARSHALER.unmarshal(json);
    return new EntityOrKey(entity, null);
  }

  public static final class EntityOrKey {
    private final Entity entity;
    private final Object key;

    private EntityOrKey(Entity entity, Object key) {
      this.entity = entity;
      this.key = key;
    }

    public Side getLeft() {
      return new Side(entity);
    }

    public Side getRight() {
      return new Side(key);
    }
  }

  /**
   * One side of an EntityOrKey; get() hands its value on as the type the caller expects.
   */
  public static final class Side {
    private final Object value;

    private Side(Object value) {
      this.value = value;
    }

    /**
     * The value of this side.
     *
     * @throws NoSuchElementException if this side holds nothing
     */
    @SuppressWarnings("unchecked")
    public <X> X get() {
      if (value == null) {
        throw new NoSuchElementException();
      }
      return (X) value;
    }
  }
}
