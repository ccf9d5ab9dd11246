/*
 * Static helpers around one Jackson mapper: toJson writes any object as text, and the read methods
 * bind text, trees or token streams to a class or to a JavaType built from getTypeFactory.
 * readTopLevelJson sends text through readTopLevelJsonToTree before binding, so it alone rejects
 * scalar documents. getValues and readValue(JsonParser, JavaType) together bind the value of one
 * field.
 */
package oracle.pgx.common.util;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * JSON reading and writing through one shared mapper. Fields are read and written whatever their
 * visibility, and unknown properties are skipped.
 */
public class JsonUtil {
  /**
   * Configured once here and never changed after, so every helper reads and writes with the same
   * settings.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper()
      .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  public static String toJson(Object value) {
    try {
      return MAPPER.writeValueAsString(value);
    } catch (JsonProcessingException e) {
      // Wrapped unchecked so callers of toJson need not declare IOException.
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Reads a JSON document that must be an object or an array at its top level.
   */
  public static JsonNode readTopLevelJsonToTree(String json) throws IOException {
    JsonNode node = MAPPER.readTree(json);
    // A scalar document is rejected too: "[1,2]" passes, "42" throws.
    if (node == null || !node.isContainerNode()) {
      throw new JsonParseException(null, "expected a JSON object or array at the top level: " + json,
          JsonLocation.NA);
    }
    return node;
  }

  public static <T> T readTopLevelJson(String json, Class<T> type) throws IOException {
    // Only a checked tree reaches the binder, so readTopLevelJson("7", Integer.class) throws while
    // readValue("7", Integer.class) returns 7.
    return MAPPER.treeToValue(readTopLevelJsonToTree(json), type);
  }

  public static <T> T fromJsonNode(JsonNode node, Class<T> type) throws JsonProcessingException {
    return MAPPER.treeToValue(node, type);
  }

  public static TypeFactory getTypeFactory() {
    return MAPPER.getTypeFactory();
  }

  /**
   * A parser over the value of the given field of an object.
   */
  public static JsonParser getValues(JsonNode node, String fieldName) throws IOException {
    JsonNode values = node.get(fieldName);
    // Null means the field is absent or the node is not an object; a JSON null value arrives as a
    // NullNode and passes.
    if (values == null) {
      throw new JsonParseException(null, "missing field " + fieldName, JsonLocation.NA);
    }
    // Pass the returned parser to readValue(JsonParser, JavaType) to bind this value.
    return MAPPER.treeAsTokens(values);
  }

  public static <T> T readValue(JsonParser parser, JavaType type) throws IOException {
    return MAPPER.readValue(parser, type);
  }

  public static <T> T readValue(String json, JavaType type) throws IOException {
    return MAPPER.readValue(json, type);
  }

  public static <T> T readValue(String json, Class<T> type) throws IOException {
    return MAPPER.readValue(json, type);
  }
}
