/*
 * Streams the keys of a server-side map one page at a time. The inherited paging fetches each
 * page. `parseResults` collects every `key` field inside the page's `items` and deserializes them
 * as a list of the class of the configured type. With no type configured, each page is read as
 * empty.
 */
package oracle.pgx.client;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import oracle.pgx.common.types.Type;
import oracle.pgx.common.util.JsonUtil;

import org.apache.http.client.fluent.Executor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RemoteKeyIterator is used by the remote client implementation. It fetches pages from the server to stream the keys
 * of a Map.
 * 
 *
 * @param <K> key type of the given Map
 *
 */
public class RemoteKeyIterator<K> extends AbstractRemoteIterator<K> {

  private static final Logger LOG = LoggerFactory.getLogger(RemoteKeyIterator.class);

  /**
   * Holds the type the keys are deserialized into. `RemoteMapProxy` passes the key type here, or
   * the node/edge id type when keys are nodes or edges.
   */
  private final Type valueType;

  public RemoteKeyIterator(Executor httpExecutor, String requestUrl, String proxyId, int prefetchSize, Type valueType) {
    super(httpExecutor, requestUrl, proxyId, prefetchSize);
    this.valueType = valueType;
  }

  @Override
  protected Collection<K> parseResults(String jsonString) throws JsonParseException, JsonMappingException, IOException {
    if (this.valueType != null) {
      JavaType collectionClass = JsonUtil.getTypeFactory().constructCollectionType(ArrayList.class, valueType.getTypeClass());
      JsonNode node = JsonUtil.readTopLevelJson(jsonString, JsonNode.class);
      // `findValues` gathers every `key` field in document order, and the result is re-serialized
      // as a JSON array and read as a typed list. For example, items
      // `[{"key":1,"value":…},{"key":2,…}]` become the text `[1,2]` and then the list [1, 2].
      return JsonUtil.readValue(node.get("items").findValues("key").toString(), collectionClass);
    } else {
      // A null type makes every page parse as empty, so iteration ends without error.
      LOG.warn("valueType is null, I assume this means there was no entries in the List. Returning empty List.");
      return Collections.<K>emptyList();
    }
  }
}
