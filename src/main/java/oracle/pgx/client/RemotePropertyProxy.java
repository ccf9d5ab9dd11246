/*
 * Client-side view of a property held on the server, named by its UUID in an x-proxy-id header.
 * Single lookups go through getValueFor, which sends the key in a header to the property-value
 * endpoint and decodes the JSON reply by value type, node/edge id type and dimension. Bulk access
 * (all, top-k and bottom-k values) returns lazy iterables whose iterators page through paths under
 * remotePropertyProxyPath.
 */
package oracle.pgx.client;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import oracle.pgx.api.PgxVect;
import oracle.pgx.api.internal.Entity;
import oracle.pgx.api.internal.PropertyProxy;
import oracle.pgx.api.internal.ProxyException;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.JsonUtil;
import oracle.pgx.common.util.internal.EntityDeserializationHelper;
import oracle.pgx.config.LinkTemplate;

import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemotePropertyProxy<T> implements PropertyProxy<T> {

  private static final Logger LOG = LoggerFactory.getLogger(RemotePropertyProxy.class);

  private final Executor httpExecutor;
  private final String remotePropertyProxyPath;
  private final long size;
  private final int prefetchSize;
  private final PropertyType keyType;
  private final IdType keyNodeEdgeValueType;
  private final PropertyType valueType;
  private final IdType nodeEdgeValueType;
  private final int dimension;
  private final URI baseUri;
  private final String propertyProxyUuid;

  public RemotePropertyProxy(Executor httpExecutor, URI baseUri, String propertyProxyUuid, String path, long size,
      int prefetchSize, PropertyType keyType, IdType keyNodeEdgeValueType, PropertyType valueType,
      IdType nodeEdgeValueType, int dimension) {
    this.httpExecutor = httpExecutor;
    this.remotePropertyProxyPath = RemoteUtils.stripTrailingSlash(path);
    this.size = size;
    this.prefetchSize = prefetchSize;
    this.keyType = keyType;
    this.keyNodeEdgeValueType = keyNodeEdgeValueType;
    this.valueType = valueType;
    // getValueFor reads unwrapped node or edge values with nodeEdgeValueType's class, so that type
    // is required for them and construction fails without it.
    if (valueType.isNodeOrEdge() && nodeEdgeValueType == null) {
      throw new IllegalArgumentException("if value is node/edge, nodeEdgeValueType must be set");
    }

    this.nodeEdgeValueType = nodeEdgeValueType;
    this.dimension = dimension;
    this.baseUri = baseUri;
    this.propertyProxyUuid = propertyProxyUuid;
  }

  @Override
  public String getId() {
    // Requests identify this proxy through propertyProxyUuid in a header, not through an id from
    // here.
    throw new RuntimeException("getId() should never be called on RemotePropertyProxy");
  }

  @Override
  public long size() {
    return size;
  }

  @Override
  public synchronized T getValueFor(Object key) {
    try {
      // Entity keys are sent as JSON and flagged with keyWrapped=true; any other key is sent
      // through toString(), so a numeric id 42 goes as "42".
      boolean isKeyWrapped = (key instanceof Entity);
      Object id = isKeyWrapped ? JsonUtil.toJson(key) : key;

      // The URL comes from the value link template and baseUri, not from remotePropertyProxyPath.
      URIBuilder builder = new URIBuilder(LinkTemplate.PROPERTY_PROXY_VALUE_SELF.generateUrl(baseUri));
      // set the optional parameter keyWrapped
      builder.addParameter("keyWrapped", Boolean.valueOf(isKeyWrapped).toString());
      Request r = Request.Get(builder.build());
      r.addHeader("x-proxy-id", propertyProxyUuid);
      r.addHeader("x-property-key", id.toString());
      if (LOG.isDebugEnabled()) {
        LOG.debug("Requesting " + r.toString());
      }
      String responseContent = RemoteUtils.getResponseContent(httpExecutor.execute(r));

      Class<?> typeClass = valueType.getTypeClass();

      JsonNode propertyValue = JsonUtil.readTopLevelJsonToTree(responseContent);
      // toString() turns the value node back into JSON text, so a string value keeps its quotes
      // and can be read again with the target class below.
      String stringValue = propertyValue.get("value").toString();
      T value;
      if (valueType.isNodeOrEdge()) {
        // The assert requires dimension 0 for node and edge values.
        assert dimension == 0;

        JsonNode isValueWrappedNode = propertyValue.get("valueWrapped");
        boolean isWrapped = false;
        if (isValueWrappedNode != null) {
          // A missing valueWrapped field, or any value other than true, means the value is a plain
          // id.
          isWrapped = Boolean.TRUE.equals(JsonUtil.fromJsonNode(isValueWrappedNode, Boolean.class));
        }

        if (isWrapped) {
          // A wrapped value is deserialized from its JSON tree, and the left side of the result
          // becomes the value.
          value = EntityDeserializationHelper.deserializeEntityOrKey(JsonUtil.readTopLevelJsonToTree(stringValue)).getLeft()
              .get();
        } else {
          typeClass = nodeEdgeValueType.getTypeClass();
          value = (T) JsonUtil.readValue(stringValue, typeClass);
        }
      } else if (dimension > 0) {
        // With dimension > 0 the value is read as a PgxVect, whatever valueType's class is.
        value = (T) JsonUtil.readValue(stringValue, PgxVect.class);
      } else {
        value = (T) JsonUtil.readValue(stringValue, typeClass);
      }
      return value;
    } catch (IOException | URISyntaxException | RemoteUtils.RequestPendingException e) {
      // The key is named in the message; an ExecutionException is instead unwrapped to its cause.
      throw new ProxyException("could not get the value for the key " + key, e);
    } catch (ExecutionException e) {
      throw new ProxyException(e.getCause());
    }
  }

  private Iterable<Map.Entry<Object, T>> getRemoteIterable(String url, String proxyId, int prefetchSize) {
    // The iterable is a lambda, so every iterator() call opens a new RemotePropertyEntryIterator
    // and a separate traversal.
    return () -> new RemotePropertyEntryIterator<>(httpExecutor, url, proxyId, prefetchSize, keyType,
        keyNodeEdgeValueType, valueType, nodeEdgeValueType, dimension);
  }

  @Override
  public synchronized Iterable<Map.Entry<Object, T>> getValues() {
    return getRemoteIterable(remotePropertyProxyPath + "/values", propertyProxyUuid, prefetchSize);
  }

  @Override
  public synchronized Iterable<Map.Entry<Object, T>> getTopKValues(int k) {
    // The page size is capped at k: with prefetchSize 1000 and k 10, the iterator gets a prefetch
    // size of 10.
    return getRemoteIterable(remotePropertyProxyPath + "/topKValues?k=" + k, propertyProxyUuid,
        Math.min(prefetchSize, k));
  }

  @Override
  public synchronized Iterable<Map.Entry<Object, T>> getBottomKValues(int k) {
    return getRemoteIterable(remotePropertyProxyPath + "/bottomKValues?k=" + k, propertyProxyUuid,
        Math.min(prefetchSize, k));
  }

  @Override
  public IdType getKeyNodeEdgeValueType() {
    return keyNodeEdgeValueType;
  }

  @Override
  public PropertyType getPropertyType() {
    return valueType;
  }

  @Override
  public IdType getNodeEdgeValueType() {
    return nodeEdgeValueType;
  }

  @Override
  public int getDimension() {
    return dimension;
  }
}
