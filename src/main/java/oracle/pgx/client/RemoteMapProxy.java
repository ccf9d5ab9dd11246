/*
 * Gives the client a view of a map held on the server. Single lookups (`get`, `containsKey`) send
 * a GET to the map-proxy key link, passing the proxy UUID and the stringified key in headers.
 * `keys` and `entries` return Iterables that build a new paging iterator, rooted at the proxy
 * path, on each `iterator()` call. Size, types and ids are fixed at construction. The constructor
 * requires an IdType whenever the key or value type is a node or edge, and later lookups rely on
 * that.
 */
package oracle.pgx.client;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import oracle.pgx.api.internal.MapProxy;
import oracle.pgx.api.internal.ProxyException;
import oracle.pgx.common.NotFoundException;
import oracle.pgx.common.Self;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.JsonUtil;
import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.config.LinkTemplate;

import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteMapProxy<K, V> extends Self implements MapProxy<K, V> {

  private static final Logger LOG = LoggerFactory.getLogger(RemoteMapProxy.class);

  /** The base URL to access this map proxy. No trailing slash. */
  private final String remoteMapProxyPath;
  private final Executor httpExecutor;
  /**
   * The size is taken once at construction and is never refreshed from the server.
   */
  private final int size;
  private final int prefetchSize;

  private final PropertyType keyType;
  private final PropertyType valueType;
  private final IdType keyNodeEdgeValueType;
  private final IdType valueNodeEdgeValueType;
  /**
   * `baseURI` is used to build the key-lookup link, while `remoteMapProxyPath` is used as the base
   * for iteration.
   */
  private final URI baseURI;
  private final String mapName;
  private final String mapProxyUUID;

  public RemoteMapProxy(Executor httpExecutor, String path, URI baseUri, int size, int prefetchSize, PropertyType keyType,
      IdType keyNodeEdgeValueType, PropertyType valueType, IdType valueNodeEdgeValueType, String mapName,
      String mapProxyUUID) {
    this.httpExecutor = httpExecutor;
    // The trailing slash is removed so that appending `/entries` or `/keys` cannot produce a
    // double slash.
    this.remoteMapProxyPath = RemoteUtils.stripTrailingSlash(path);
    this.size = size;
    this.prefetchSize = prefetchSize;
    this.keyType = keyType;
    this.valueType = valueType;
    this.mapProxyUUID = mapProxyUUID;
    this.baseURI = baseUri;
    this.mapName = mapName;
    // Node and edge keys and values are transferred as ids, so the id type must be known up front;
    // `get` reads the value id type without a null check.
    if(keyType.isNodeOrEdge() && keyNodeEdgeValueType == null) {
      throw new IllegalArgumentException("if key is node/edge, keyNodeEdgeValueType must be set");
    }
    this.keyNodeEdgeValueType = keyNodeEdgeValueType;
    if(valueType.isNodeOrEdge() && valueNodeEdgeValueType == null) {
      throw new IllegalArgumentException("if value is node/edge, valueNodeEdgeValueType must be set");
    }
    this.valueNodeEdgeValueType = valueNodeEdgeValueType;
  }

  /**
   * Appends `path` to the key link and sends the key in the `x-map-key` header after temporal
   * formatting. `NotFoundException` is not caught here and reaches callers; `containsKey` depends
   * on that.
   */
  private String request(String path, K key) throws ProxyException {
    try {
      String keyStr = TemporalTypeUtils.temporalTypeToString(key);
      String url = LinkTemplate.MAP_PROXY_KEY.generateUrl(baseURI);
      URIBuilder builder = new URIBuilder(url + path);
      final Request r = Request.Get(builder.build());
      if (LOG.isDebugEnabled()) {
        LOG.debug("Requesting " + r.toString());
      }
      r.addHeader("x-proxy-id", mapProxyUUID);
      r.addHeader("x-map-key", keyStr);
      return RemoteUtils.getResponseContent(httpExecutor.execute(r));
    } catch (IOException | URISyntaxException | RemoteUtils.RequestPendingException e) {
      throw new ProxyException("could not get " + path + " for the key " + key, e);
    } catch (ExecutionException e) {
      throw new ProxyException(e.getCause());
    }
  }

  @Override
  public String getId() {
    // Always throws; a remote map proxy is addressed by its UUID header, not by this id.
    throw new RuntimeException("getId() should never be called on RemoteMapProxy");
  }

  public int size() {
    return size;
  }

  /**
   * Reads the `value` field of the response. For node or edge values, the class of the id type is
   * used instead, so a vertex value with LONG ids comes back as a Long id.
   */
  @SuppressWarnings("unchecked")
  public V get(K key) throws ProxyException {
    try {
      final String responseContent = request("/value", key);
      Class<?> typeClass = valueType.getTypeClass();
      if(valueType.isNodeOrEdge()) {
        typeClass = valueNodeEdgeValueType.getTypeClass();
      }
      JsonNode node = JsonUtil.readTopLevelJsonToTree(responseContent);
      return (V) JsonUtil.readValue(node.get("value").toString(), typeClass);
    } catch (IOException e) {
      throw new ProxyException("failed to parse the value for the key " + key, e);
    }
  }

  public boolean containsKey(K key) throws ProxyException {
    try {
      // An empty path asks about the key itself. Any response that parses as a key wrapper means
      // the key is present, and a not-found response means it is absent.
      final String responseContent = request("", key);
      JsonUtil.readTopLevelJson(responseContent, MapProxy.KeyWrapper.class);
      return true;
    } catch (NotFoundException e) {
      return false;
    } catch (IOException e) {
      throw new ProxyException("failed to parse the containsKey result for the key " + key, e);
    }
  }

  public Iterable<Map.Entry<K, V>> entries() throws ProxyException {
    return getRemoteEntryIterable(this.remoteMapProxyPath + "/entries",this.mapProxyUUID);
  }

  public Iterable<K> keys() throws ProxyException {
    return getRemoteKeyIterable(this.remoteMapProxyPath + "/keys");
  }

  private Iterable<Map.Entry<K, V>> getRemoteEntryIterable(String url, String proxyId) {
    // Each `iterator()` call creates a fresh iterator starting from the first page, so the
    // Iterable can be traversed again, fetching everything anew each time.
    return () -> new RemoteMapEntryIterator<>(httpExecutor, url, proxyId, prefetchSize,
        keyType, keyNodeEdgeValueType, valueType, valueNodeEdgeValueType);
  }

  private Iterable<K> getRemoteKeyIterable(String url) {
    return () -> {
      // For node or edge keys, the iterator deserializes ids of the key id type rather than the
      // key type.
      if(keyType.isNodeOrEdge()) {
        if(keyNodeEdgeValueType == null) {
          throw new IllegalArgumentException("if key is node/edge, keyNodeEdgeValueType cannot be null");
        }
        return new RemoteKeyIterator<>(httpExecutor, url, mapProxyUUID, prefetchSize, keyNodeEdgeValueType);
      }
      return new RemoteKeyIterator<>(httpExecutor, url, mapProxyUUID, prefetchSize, keyType);
    };
  }

  public PropertyType getKeyType() {
    return keyType;
  }

  public IdType getKeyNodeEdgeValueType() {
    return keyNodeEdgeValueType;
  }

  public PropertyType getValueType() {
    return valueType;
  }

  public IdType getValueNodeEdgeValueType() {
    return valueNodeEdgeValueType;
  }

  public String getMapName() {
    return mapName;
  }
}
