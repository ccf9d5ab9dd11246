/*
 * Decodes key/value entries that a remote proxy returns in JSON batches; fetching and paging come
 * from AbstractRemoteIterator, and this class only turns one response into entries. For each
 * response it reads the keyWrapped and valueWrapped flags and picks a Java class for the key and
 * for the value from those flags, the configured property types and the id types. Jackson then
 * reads the "items" array as a list of Entry objects with those two type parameters.
 */
package oracle.pgx.client;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import oracle.pgx.api.PgxVect;
import oracle.pgx.api.internal.Edge;
import oracle.pgx.api.internal.Vertex;
import oracle.pgx.common.Entry;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.JsonUtil;

import org.apache.http.client.fluent.Executor;

/**
 * Iterator over key/value entries that are fetched in batches from a remote proxy.
 */
public abstract class AbstractRemoteEntryIterator<K, V> extends AbstractRemoteIterator<Map.Entry<K, V>> {
    private final PropertyType keyType;
    private final IdType keyNodeEdgeValueType;
    private final PropertyType valueType;
    private final IdType valueNodeEdgeValueType;
    /**
     * A value above zero means values are read as PgxVect; keys never use it, since they are
     * always resolved with 0.
     */
    private final int dimension;

    /**
     * Shortcut for scalar values: passes dimension 0.
     */
    public AbstractRemoteEntryIterator(Executor httpExecutor, String requestUrl, String proxyId, int prefetchSize, PropertyType keyType,
                                       IdType keyNodeEdgeValueType, PropertyType valueType, IdType valueNodeEdgeValueType) {
        this(httpExecutor, requestUrl, proxyId, prefetchSize, keyType, keyNodeEdgeValueType,
                valueType, valueNodeEdgeValueType, 0);
    }

    public AbstractRemoteEntryIterator(Executor httpExecutor, String requestUrl, String proxyId, int prefetchSize, PropertyType keyType,
                                       IdType keyNodeEdgeValueType, PropertyType valueType, IdType valueNodeEdgeValueType, int dimension) {

        super(httpExecutor, requestUrl, proxyId, prefetchSize);

        // Only the value type is required; a null key type is allowed, and when keys are unwrapped
        // getTypeClass then uses keyNodeEdgeValueType instead.
        if (valueType == null) {
            throw new IllegalArgumentException("value type cannot be null");
        }

        this.keyType = keyType;
        this.keyNodeEdgeValueType = keyNodeEdgeValueType;
        this.valueType = valueType;
        this.valueNodeEdgeValueType = valueNodeEdgeValueType;
        this.dimension = dimension;
    }

    @Override
    protected Collection<Map.Entry<K, V>> parseResults(String jsonString) throws JsonParseException, JsonMappingException, IOException {
        JsonNode node = JsonUtil.readTopLevelJsonToTree(jsonString);

        // An absent flag, or one that does not decode to true, counts as false;
        // Boolean.TRUE.equals also covers a null result from fromJsonNode.
        JsonNode isKeyWrappedNode = node.get("keyWrapped");
        boolean isKeyWrapped = false;
        if (isKeyWrappedNode != null) {
            isKeyWrapped = Boolean.TRUE.equals(JsonUtil.fromJsonNode(isKeyWrappedNode, Boolean.class));
        }

        JsonNode isValueWrappedNode = node.get("valueWrapped");
        boolean isValueWrapped = false;
        if (isValueWrappedNode != null) {
            isValueWrapped = Boolean.TRUE.equals(JsonUtil.fromJsonNode(isValueWrappedNode, Boolean.class));
        }

        @SuppressWarnings("rawtypes")
        Class keyTypeClass = getTypeClass(isKeyWrapped, keyType, keyNodeEdgeValueType, 0);

        @SuppressWarnings("rawtypes")
        Class valueTypeClass = getTypeClass(isValueWrapped, valueType, valueNodeEdgeValueType, dimension);

        TypeFactory typeFactory = JsonUtil.getTypeFactory();

        // Example: wrapped keys with keyType VERTEX and unwrapped values with dimension 3 give
        // Entry<Vertex, PgxVect>.
        JavaType entryClass = typeFactory.constructParametricType(Entry.class, keyTypeClass, valueTypeClass);
        JavaType collectionClass = typeFactory.constructCollectionType(ArrayList.class, entryClass);

        // Only the "items" field is read as entries; other fields of the response besides the two
        // flags are not used here.
        JsonParser items = JsonUtil.getValues(node, "items");
        return JsonUtil.readValue(items, collectionClass);
    }

    /**
     * Order matters: the wrapped flag is checked first, and any wrapped type other than VERTEX,
     * null included, yields Edge. When unwrapped, a positive dimension wins over the type; a null
     * type or a vertex/edge type uses the id type's class, otherwise the property type's own class
     * is used.
     */
    private Class getTypeClass(boolean isWrapped, PropertyType type, IdType nodeEdgeValueType, int dimension) {
        if (isWrapped) {
            if (type == PropertyType.VERTEX) {
                return Vertex.class;
            } else {
                return Edge.class;
            }
        } else {
            if (dimension > 0) {
                return PgxVect.class;
            } else if (type == null) {
                return nodeEdgeValueType.getTypeClass();
            } else {
                return type.isNodeOrEdge() ? nodeEdgeValueType.getTypeClass() : type.getTypeClass();
            }
        }
    }
}
