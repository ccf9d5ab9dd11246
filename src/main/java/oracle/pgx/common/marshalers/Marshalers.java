/*
 * Holds the marshalers that turn the text of a server answer into the value a call returns. Most
 * wrap GenericMarshaler or GenericCollectionMarshaler around a target class. The rest are lambdas
 * that ignore the text, pass it through unchanged, or reshape it. None of them keeps state between
 * calls, so each constant can be shared by every call.
 */
package oracle.pgx.common.marshalers;

import com.fasterxml.jackson.databind.JsonNode;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.pgx.api.internal.Edge;
import oracle.pgx.api.internal.PathProxy;
import oracle.pgx.api.internal.Vertex;
import oracle.pgx.common.AsyncStatus;
import oracle.pgx.common.Self;
import oracle.pgx.common.auth.PgxGenericPermission;
import oracle.pgx.common.pojo.admin.CacheStatistics;
import oracle.pgx.common.pojo.admin.GraphInfo;
import oracle.pgx.common.pojo.admin.MemoryInfo;
import oracle.pgx.common.pojo.admin.PoolInfo;
import oracle.pgx.common.pojo.admin.ResourceElasticityStatus;
import oracle.pgx.common.pojo.admin.SessionInfo;
import oracle.pgx.common.util.JsonUtil;
import oracle.pgx.config.PgxConfig;

/**
 * The marshalers of the server's answers.
 */
public class Marshalers {

  /**
   * Ignores the text and always returns null, for calls whose answer carries no value.
   */
  public static final Marshaler<Void> VOID_MARSHALER = text -> null;

  /**
   * Parses a JSON true or false into a Boolean. WRAPPED_STRING_MARSHALER below also parses, so a
   * body of "abc" with quotes becomes abc, while STRING_MARSHALER keeps the quotes.
   */
  public static final Marshaler<Boolean> BOOLEAN_MARSHALER = new GenericMarshaler<>(Boolean.class);

  /** The answer's plain text. */
  public static final Marshaler<String> STRING_MARSHALER = text -> text;

  /** A JSON string. */
  public static final Marshaler<String> WRAPPED_STRING_MARSHALER = new GenericMarshaler<>(String.class);

  /**
   * Reads a JSON array into a HashSet, so duplicates collapse and order is lost: ["a","a","b"]
   * gives a set of two.
   */
  public static final Marshaler<Set<String>> STRING_SET_MARSHALER =
      text -> JsonUtil.readValue(text, JsonUtil.getTypeFactory().constructCollectionType(HashSet.class, String.class));

  /**
   * Duplicates collapse by PgxGenericPermission's equality, which compares names.
   */
  public static final Marshaler<Set<PgxGenericPermission>> GENERIC_PERMISSION_SET_MARSHALER =
      text -> JsonUtil.readValue(text,
          JsonUtil.getTypeFactory().constructCollectionType(HashSet.class, PgxGenericPermission.class));

  /** The values of the keys that PgxConfig.Field names; a server's other keys are left out. */
  public static final Marshaler<Map<PgxConfig.Field, Object>> PGX_CONFIG_MARSHALER = text -> {
    // The whole answer is read as a JSON object with string keys.
    Map<String, Object> values =
        JsonUtil.readValue(text, JsonUtil.getTypeFactory().constructMapType(Map.class, String.class, Object.class));
    Map<PgxConfig.Field, Object> config = new EnumMap<>(PgxConfig.Field.class);
    // Each enum field is looked up by its toString. A key the enum does not name is dropped. A
    // field missing from the answer stays absent. A field present with a JSON null is stored as
    // null.
    for (PgxConfig.Field field : PgxConfig.Field.values()) {
      if (values.containsKey(field.toString())) {
        config.put(field, values.get(field.toString()));
      }
    }
    return config;
  };

  public static final Marshaler<SessionInfo> SESSION_INFO_MARSHALER = new GenericMarshaler<>(SessionInfo.class);

  /**
   * The collection marshalers use ArrayList, which keeps the server's order and any duplicates,
   * unlike the set marshalers above.
   */
  public static final Marshaler<Collection<SessionInfo>> SESSION_INFO_COLLECTION_MARSHALER =
      new GenericCollectionMarshaler<>(ArrayList.class, SessionInfo.class);

  public static final Marshaler<GraphInfo> GRAPH_INFO_MARSHALER = new GenericMarshaler<>(GraphInfo.class);

  public static final Marshaler<Collection<GraphInfo>> GRAPH_INFO_COLLECTION_MARSHALER =
      new GenericCollectionMarshaler<>(ArrayList.class, GraphInfo.class);

  public static final Marshaler<CacheStatistics> CACHE_STATISTICS_MARSHALER =
      new GenericMarshaler<>(CacheStatistics.class);

  public static final Marshaler<MemoryInfo> MEMORY_INFO_MARSHALER = new GenericMarshaler<>(MemoryInfo.class);

  public static final Marshaler<PoolInfo> POOL_INFO_MARSHALER = new GenericMarshaler<>(PoolInfo.class);

  public static final Marshaler<ResourceElasticityStatus> RESOURCE_ELASTICITY_STATUS_MARSHALER =
      new GenericMarshaler<>(ResourceElasticityStatus.class);

  public static final Marshaler<JsonNode> JSON_NODE_MARSHALER = new GenericMarshaler<>(JsonNode.class);

  public static final Marshaler<AsyncStatus> ASYNC_STATUS_MARSHALER = new GenericMarshaler<>(AsyncStatus.class);

  public static final Marshaler<Self> SELF_MARSHALER = new GenericMarshaler<>(Self.class);

  public static final Marshaler<Vertex> VERTEX_MARSHALER = new GenericMarshaler<>(Vertex.class);

  public static final Marshaler<Edge> EDGE_MARSHALER = new GenericMarshaler<>(Edge.class);

  public static final Marshaler<PathProxy> PATH_PROXY_MARSHALER = new GenericMarshaler<>(PathProxy.class);

  /**
   * The server's JSON error, {@code {"type": <exception class>, "message": <text>}}, back into its
   * exception. A type that is no Throwable on this side, or that takes no message, is reported as
   * a RuntimeException carrying both.
   */
  public static final Marshaler<Throwable> EXCEPTION_MARSHALER = text -> {
    // path() returns a missing node instead of null. An absent type therefore reads as an empty
    // string, and an absent message reads as null through asText(null).
    JsonNode error = JsonUtil.readTopLevelJsonToTree(text);
    String type = error.path("type").asText();
    String message = error.path("message").asText(null);
    try {
      // Loading with initialize set to false runs no static initializer of the named class. An
      // empty or unknown type throws ClassNotFoundException, which is caught below.
      Class<?> exceptionClass = Class.forName(type, false, Marshalers.class.getClassLoader());
      if (Throwable.class.isAssignableFrom(exceptionClass)) {
        // Only a public constructor taking one String is found. A missing one, an abstract class,
        // or a constructor that throws ends up as a caught reflective exception.
        Constructor<?> constructor = exceptionClass.getConstructor(String.class);
        return (Throwable) constructor.newInstance(message);
      }
    } catch (ReflectiveOperationException | LinkageError e) {
      // reported below
    }
    // The fallback keeps both parts, so type x.Y with message boom becomes "x.Y: boom", and with
    // no message becomes "x.Y: null".
    return new RuntimeException(type + ": " + message);
  };
}
