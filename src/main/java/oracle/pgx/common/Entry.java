package oracle.pgx.common;

import java.util.Map;

/**
 * A key and its value, as a page of entries carries them.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class Entry<K, V> implements Map.Entry<K, V> {
  private K key;
  private V value;

  @Override
  public K getKey() {
    return key;
  }

  @Override
  public V getValue() {
    return value;
  }

  @Override
  public V setValue(V value) {
    V old = this.value;
    this.value = value;
    return old;
  }
}
