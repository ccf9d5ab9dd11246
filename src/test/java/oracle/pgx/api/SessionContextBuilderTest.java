/*
 * A session context cannot be built without a session id: setting only a sticky cookie value makes
 * build throw NullPointerException.
 */
package oracle.pgx.api;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class SessionContextBuilderTest {

  @Test
  void requiresSessionId() {
    assertThrows(NullPointerException.class, () -> new SessionContextBuilder().setStickyCookieValue("c").build());
  }
}
