/*
 * Fetches pages of query results from the server over HTTP and turns each JSON page into rows of
 * Java values typed by the PGQL result elements. `prefetch` sends a GET with `start` and `size`
 * query parameters and an `x-proxy-id` header, and returns the raw body. `parseResults` then reads
 * the `items` array of that body: each row must itself be an array, and each cell is converted
 * using the element at the same column index. Vertex and edge cells go through `parseEntity`,
 * which chooses between a format that carries `entityType` and a legacy format that is just the
 * id. Request failures become `ProxyException`; badly shaped rows raise `JsonParseException`.
 */
package oracle.pgx.client;

import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import oracle.pgql.lang.spatial.Point2D;
import oracle.pgx.api.PgqlResultElement;
import oracle.pgx.api.internal.ProxyException;
import oracle.pgx.common.NotFoundException;
import oracle.pgx.common.marshalers.Marshalers;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.JsonUtil;
import oracle.pgx.common.util.TemporalTypeUtils;

import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for collecting functions that can be shared between different implementations of 
 * remote iterators.
 *
 */
public class RemoteIteratorUtils {

  private static final Logger LOG = LoggerFactory.getLogger(RemoteIteratorUtils.class);

  /**
   * Fetches more elements from the server.
   */
  protected static String prefetch(Executor httpExecutor, String requestUrl, String proxyId, long start, long prefetchSize)
      throws ProxyException {
    try {
      // The page window travels as query parameters: start 200 with prefetchSize 100 appends
      // `start=200&size=100` to the given URL, keeping any parameters it already had.
      URI uri = new URIBuilder(new URI(requestUrl)).addParameter("start", String.valueOf(start))
          .addParameter("size", String.valueOf(prefetchSize)).build();
      final Request r = Request.Get(uri);
      // The guard skips building the request string when debug logging is off.
      if (LOG.isDebugEnabled()) {
        LOG.debug("Requesting {}", r.toString());
      }
      // The proxy id goes in a header, not the URL, so the server can tell which result set to
      // page through.
      r.addHeader("x-proxy-id", proxyId);

      return RemoteUtils.getResponseContent(httpExecutor.execute(r));
    } catch (URISyntaxException | IOException | RemoteUtils.RequestPendingException | NotFoundException e) {
      throw new ProxyException("Fetching more results from remote failed", e);
    } catch (ExecutionException e) {
      // For `ExecutionException` only the underlying cause is passed on, so callers see the real
      // failure rather than the wrapper.
      throw new ProxyException(e.getCause());
    }
  }

  /**
   * Expects a top-level object whose `items` field is an array of rows; any other type of `items`
   * is rejected before any row is parsed. `bufferSize` only sets the starting capacity of the row
   * list.
   */
  protected static Collection<List<Object>> parseResults(String jsonString, int bufferSize, List<PgqlResultElement> elements) throws IOException {
    JsonNode node = JsonUtil.readTopLevelJsonToTree(jsonString);
    JsonNode root = node.get("items");
    if (!root.isArray()) {
      throw new JsonParseException(
          ErrorMessages.getMessage("UNEXPECTED_TYPE", "list", "object"),
          JsonLocation.NA);
    }
    return parseRows(root.elements(), bufferSize, elements);
  }

  private static Collection<List<Object>> parseRows(Iterator<JsonNode> rowIt, int bufferSize, List<PgqlResultElement> elements)
      throws JsonParseException {
    // The capacity is a hint; a page with more rows than `bufferSize` still grows the list. An
    // empty `items` array yields an empty collection.
    List<List<Object>> rows = new ArrayList<>(bufferSize);
    while (rowIt.hasNext()) {
      JsonNode row = rowIt.next();
      // Each row must be a JSON array; one non-array row aborts the whole page.
      if (!row.isArray()) {
        throw new JsonParseException(
            ErrorMessages.getMessage("UNEXPECTED_TYPE", "list", "object"),
            JsonLocation.NA);
      }
      rows.add(parseRow(row.elements(), elements));
    }
    return rows;
  }

  /**
   * A row may have fewer cells than there are elements, but not more. With 3 elements, reading a
   * fourth cell finds colIdx 3 >= 3 and throws with sizes 3 and 4 in the message.
   */
  private static List<Object> parseRow(Iterator<JsonNode> colIt, List<PgqlResultElement> elements) throws JsonParseException {
    List<Object> cells = new ArrayList<>(elements.size());
    int colIdx = 0;
    while (colIt.hasNext()) {
      if (colIdx >= elements.size()) {
        throw new JsonParseException(
            ErrorMessages.getMessage("UNEXPECTED_COLLECTION_SIZE", elements.size(), colIdx + 1),
            JsonLocation.NA);
      }
      JsonNode cell = colIt.next();
      cells.add(parseCell(cell, colIdx, elements));
      colIdx++;
    }
    return cells;
  }

  private static Object parseCell(JsonNode cell, int colIdx, List<PgqlResultElement> elements) {
    // use the element's type information to parse the node
    PgqlResultElement element = elements.get(colIdx);
    PgqlResultElement.Type type = element.getElementType();
    // A JSON null becomes a Java null whatever the column type, including array columns.
    if (cell instanceof NullNode) {
      return null;
    }
    IdType idType = element.getVertexEdgeIdType();
    // Array columns convert each member with the collection element type; null members stay null,
    // because `parsePrimitiveCell` checks for them as well.
    if (type == PgqlResultElement.Type.ARRAY) {
      // we have a list
      List<Object> list = new ArrayList<>();
      for (JsonNode elem : cell) {
        list.add(parsePrimitiveCell(elem, element.getCollectionElementType(), idType));
      }
      return list;
    }
    // .. or a scalar value
    return parsePrimitiveCell(cell, type, idType);
  }

  private static Object parsePrimitiveCell(JsonNode cell, PgqlResultElement.Type type, IdType idType) {
    if (cell instanceof NullNode) {
      return null;
    }
    switch (type) {
      case VERTEX:
        return parseVertex(cell, idType);
      case EDGE:
        return parseEdge(cell, idType);
      case INTEGER:
        return cell.asInt();
      case DATE:
        // Temporal values may come as an object with the named field or as a bare number.
        // `findValue` also searches nested objects, so the field is found at any depth.
        JsonNode dateNode = cell.findValue("LOCAL_DATE") == null ? cell : cell.findValue("LOCAL_DATE");
        return TemporalTypeUtils.parseLocalDate(dateNode.asInt());
      case TIME:
        JsonNode timeNode = cell.findValue("TIME") == null ? cell : cell.findValue("TIME");
        // Times are read with `asInt`, as milliseconds, and handed to the time parser.
        return TemporalTypeUtils.parseTimeFromMillis(timeNode.asInt());
      case LONG:
        return cell.asLong();
      case TIMESTAMP:
        JsonNode timestampNode = cell.findValue("TIMESTAMP") == null ? cell : cell.findValue("TIMESTAMP");
        return TemporalTypeUtils.parseTimestamp(timestampNode.asLong());
      case DOUBLE:
        return cell.asDouble();
      case STRING:
        // fall through
      case EDGE_LABEL:
        return cell.asText();
      case FLOAT:
        // Floats are read as double and then narrowed, so a value beyond float range becomes
        // infinity.
        return (float) cell.asDouble();
      case BOOLEAN:
        return cell.asBoolean();
      case VERTEX_LABELS:
        // Labels are collected in a HashSet, so duplicate labels collapse and the JSON order is
        // not kept.
        Set<String> result = new HashSet<>();
        for (JsonNode elem : cell) {
          result.add(elem.textValue());
        }
        return result;
      case TIME_WITH_TIMEZONE:
        // Zoned times and timestamps need two named fields, the local part and the offset part,
        // which are passed together to `TemporalTypeUtils`.
        int timePart = cell.findValue("TIME_PART_OF_TIME_WITH_TZ").asInt();
        int offsetPartOfTimeWithTz = cell.findValue("TZ_PART_OF_TIME_WITH_TZ").asInt();
        return TemporalTypeUtils.parseTimeWithTimezone(timePart, offsetPartOfTimeWithTz);
      case TIMESTAMP_WITH_TIMEZONE:
        long timestampPart = cell.findValue("TIMESTAMP_PART_OF_TS_WITH_TZ").asLong();
        int offsetPartFromTsWithTz = cell.findValue("TZ_PART_OF_TS_WITH_TZ").asInt();
        return TemporalTypeUtils.parseTimestampWithTimezone(timestampPart, offsetPartFromTsWithTz);
      case POINT2D:
        return new Point2D(cell.findValue("x").asDouble(), cell.findValue("y").asDouble());
      default:
        throw new UnsupportedOperationException(ErrorMessages.getMessage("UNSUPPORTED_PGQL_RESULT_TYPE",
            cell.elements().next()));
    }
  }

  /**
   * The presence of an `entityType` field picks the format. Without it, the cell is taken to be a
   * bare id and is converted according to `idType`.
   */
  private static Object parseEntity(JsonNode cell, IdType idType) {
    JsonNode entityTypeCell = cell.get("entityType");
    if (entityTypeCell == null) {
      return parseEntityLegacyFormat(cell, idType);
    } else {
      return parseEntityFormatWithTable(cell, entityTypeCell);
    }
  }

  /**
   * The whole cell is serialized back to a JSON string and unmarshaled by the matching marshaler.
   * A parse failure becomes an `IllegalStateException` whose message includes that JSON.
   */
  private static Object parseEntityFormatWithTable(JsonNode cell, JsonNode entityTypeCell) {
    EntityType entityType = EntityType.parseEntityType(entityTypeCell.asText());
    String jsonString = cell.toString();
    try {
      switch (entityType) {
        case VERTEX:
          return Marshalers.VERTEX_MARSHALER.unmarshal(jsonString);
        case EDGE:
          return Marshalers.EDGE_MARSHALER.unmarshal(jsonString);
        default:
          throw new IllegalArgumentException(
              ErrorMessages.getMessage("UNSUPPORTED_ENTITY_TYPE", entityType));
      }
    } catch (IOException e) {
      throw new IllegalStateException("Unexpected serialized entity: " + jsonString, e);
    }
  }

  /**
   * Under Jackson's rules, `intValue` and `longValue` give 0 for a non-numeric node, and
   * `textValue` gives null for a non-text node.
   */
  private static Object parseEntityLegacyFormat(JsonNode cell, IdType idType) {
    switch (idType) {
      case INTEGER:
        return cell.intValue();
      case LONG:
        return cell.longValue();
      case STRING:
        return cell.textValue();
      default:
        throw new UnsupportedOperationException("unknown ID type: " + idType);
    }
  }

  /**
   * The vertex and edge paths share `parseEntity`, so in the table format the kind of entity comes
   * from the cell's `entityType`, not from which method was called.
   */
  private static Object parseVertex(JsonNode cell, IdType type) {
    return parseEntity(cell, type);
  }

  private static Object parseEdge(JsonNode cell, IdType type) {
    return parseEntity(cell, type);
  }
}
