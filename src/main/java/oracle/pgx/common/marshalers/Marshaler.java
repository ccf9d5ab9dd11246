package oracle.pgx.common.marshalers;

import java.io.IOException;

/**
 * Reads a value from the text of a server answer.
 *
 * @param <T> the type of the value
 */
public interface Marshaler<T> {

  T unmarshal(String text) throws IOException;
}
