package oracle.pgx.common.marshalers;

import java.io.IOException;
import java.util.Collection;

import oracle.pgx.common.util.JsonUtil;

/**
 * Reads a JSON array into a collection of the given class with elements of the given class.
 */
public class GenericCollectionMarshaler<T> implements Marshaler<Collection<T>> {
  @SuppressWarnings("rawtypes")
  private final Class<? extends Collection> collectionType;
  private final Class<T> elementType;

  @SuppressWarnings("rawtypes")
  public GenericCollectionMarshaler(Class<? extends Collection> collectionType, Class<T> elementType) {
    this.collectionType = collectionType;
    this.elementType = elementType;
  }

  @Override
  public Collection<T> unmarshal(String json) throws IOException {
    return JsonUtil.readValue(json, JsonUtil.getTypeFactory().constructCollectionType(collectionType, elementType));
  }
}
