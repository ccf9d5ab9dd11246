package oracle.pgx.client;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import oracle.pgx.api.internal.Edge;
import oracle.pgx.api.internal.Vertex;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.types.Type;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.JsonUtil;

import org.apache.http.client.fluent.Executor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Remote implementation of the {@link java.util.Iterator} interface.
 */
public final class RemoteValueIterator<K> extends AbstractRemoteIterator<K> {
  private static final Logger LOG = LoggerFactory.getLogger(RemoteValueIterator.class);

  private final Type valueType;
  private final Boolean wrappedEntities;

  /**
   * Constructor.
   *
   * @param httpExecutor
   *          the {@link Executor} to run HTTP requests
   * @param requestUrl
   *          the URL this {@link RemoteValueIterator} uses to make requests
   * @param proxyId
   *          the proxy ID allowing to identify a unique iterator
   * @param prefetchSize
   *          the prefetch size
   * @param valueType
   *          the value type (see {@link PropertyType})
   * @param wrappedEntities
   *          whether the iterated values correspond to a wrapped entity (e.g. IVertex, IEdge)
   */
  public RemoteValueIterator(Executor httpExecutor, String requestUrl, String proxyId,
      int prefetchSize, Type valueType, Boolean wrappedEntities) {
    super(httpExecutor, requestUrl, proxyId, prefetchSize);
    this.valueType = valueType;
    this.wrappedEntities = wrappedEntities;
  }

  @Override
  protected Collection<K> parseResults(String jsonString)
      throws JsonParseException, JsonMappingException, IOException {
    // A null value type yields an empty list without reading the JSON.
    if (valueType != null) {
      JavaType collectionClass;

      // A null wrappedEntities counts as false.
      if (Boolean.TRUE.equals(wrappedEntities)) {
        // Only vertex and edge types can be wrapped. Any other wrapped type throws
        // IllegalStateException.
        if (valueType == PropertyType.VERTEX) {
          collectionClass =
              JsonUtil.getTypeFactory().constructCollectionType(ArrayList.class, Vertex.class);
        } else if (valueType == PropertyType.EDGE) {
          collectionClass =
              JsonUtil.getTypeFactory().constructCollectionType(ArrayList.class, Edge.class);
        } else {
          throw new IllegalStateException(
              ErrorMessages.getMessage("UNSUPPORTED_ENTITY_TYPE", valueType));
        }
      } else {
        // Unwrapped values are read as instances of the value type's class.
        collectionClass =
            JsonUtil.getTypeFactory().constructCollectionType(ArrayList.class, valueType.getTypeClass());
      }

      // The response must be a top-level object with an "items" array. For example,
      // {"items":[1,2]} gives [1, 2] when the type class is Integer.
      JsonNode node = JsonUtil.readTopLevelJsonToTree(jsonString);
      JsonParser items = JsonUtil.getValues(node, "items");
      // The element type is not checked against K, so K must match the value type given to the
      // constructor.
      return JsonUtil.readValue(items, collectionClass);

    } else {
      LOG.warn("valueType is null, I assume this means there was no entries in the List. Returning empty List.");
      return Collections.emptyList();
    }
  }
}
