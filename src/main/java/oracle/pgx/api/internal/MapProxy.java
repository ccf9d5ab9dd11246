package oracle.pgx.api.internal;

import java.util.Map;

/**
 * A map held by the server.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public interface MapProxy<K, V> {

  /**
   * The JSON the server answers for a key it holds.
   */
  class KeyWrapper {
    public Object key;
  }

  int size();

  V get(K key) throws ProxyException;

  boolean containsKey(K key) throws ProxyException;

  Iterable<Map.Entry<K, V>> entries() throws ProxyException;

  Iterable<K> keys() throws ProxyException;
}
