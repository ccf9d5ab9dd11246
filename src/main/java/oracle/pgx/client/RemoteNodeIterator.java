/*
 * Streams vertex ids from the server one page at a time. The inherited paging fetches each page.
 * `parseResults` reads the page's `items` as a list of the class of the configured id type. With
 * no id type, each page is read as empty, which ends iteration.
 */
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

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.JsonUtil;

import org.apache.http.client.fluent.Executor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A NodeIterator class to be used by the remote client implementation.
 * 
 *
 */
public final class RemoteNodeIterator extends AbstractRemoteIterator<Object> {

  private static final Logger LOG = LoggerFactory.getLogger(RemoteNodeIterator.class);

  /**
   * Selects the Java class the ids are deserialized into, for example Long for LONG ids.
   */
  private final IdType idType;

  public RemoteNodeIterator(Executor httpExecutor, String requestUrl, String proxyId, int prefetchSize, IdType idType) {
    super(httpExecutor, requestUrl, proxyId, prefetchSize);
    this.idType = idType;
  }

  @Override
  protected Collection<Object> parseResults(String jsonString) throws JsonParseException, JsonMappingException, IOException {
    if (this.idType != null) {
      // The target collection type is an ArrayList of the id class, built fresh for each page.
      JavaType collectionClass = JsonUtil.getTypeFactory().constructCollectionType(ArrayList.class, idType.getTypeClass());
      JsonNode node = JsonUtil.readTopLevelJsonToTree(jsonString);
      JsonParser items = JsonUtil.getValues(node, "items");
      // The `items` content is read through a parser obtained from `JsonUtil` straight into that
      // typed list.
      return JsonUtil.readValue(items, collectionClass);
    } else {
      // A null id type makes every page parse as empty rather than failing.
      LOG.warn("idType is null, I assume this means there was no entries in the List. Returning empty List.");
      return Collections.emptyList();
    }
  }
}
