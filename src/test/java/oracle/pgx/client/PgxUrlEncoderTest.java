/*
 * Space becomes %20 and plus becomes %2B, keeping the two apart, unlike form encoding where a
 * space becomes plus. encode passes null through, but encodeUrl throws IllegalArgumentException on
 * a null parameter.
 */
package oracle.pgx.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class PgxUrlEncoderTest {

  @Test
  void encodesSpacesAndPlusApart() {
    assertEquals("a%20b%2Bc", PgxUrlEncoder.encode("a b+c"));
    assertNull(PgxUrlEncoder.encode(null));
  }

  @Test
  void nullParameterThrows() {
    assertThrows(IllegalArgumentException.class, () -> PgxUrlEncoder.encodeUrl("/%s/%s", "a", null));
  }
}
