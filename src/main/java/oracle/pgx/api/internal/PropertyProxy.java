package oracle.pgx.api.internal;

import java.util.Map;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;

/**
 * A property held by the server.
 *
 * @param <T> the value type
 */
public interface PropertyProxy<T> {

  String getId();

  long size();

  T getValueFor(Object key);

  Iterable<Map.Entry<Object, T>> getValues();

  Iterable<Map.Entry<Object, T>> getTopKValues(int k);

  Iterable<Map.Entry<Object, T>> getBottomKValues(int k);

  IdType getKeyNodeEdgeValueType();

  PropertyType getPropertyType();

  IdType getNodeEdgeValueType();

  int getDimension();
}
