package oracle.pgx.common.marshalers;

import java.io.IOException;

import oracle.pgx.common.util.JsonUtil;

/**
 * Reads a JSON value of the given class.
 */
public class GenericMarshaler<T> implements Marshaler<T> {
  private final Class<T> type;

  public GenericMarshaler(Class<T> type) {
    this.type = type;
  }

  @Override
  public T unmarshal(String json) throws IOException {
    return JsonUtil.readValue(json, type);
  }
}
