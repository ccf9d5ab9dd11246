package oracle.pgx.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class SessionContextBuilderTest {

  @Test
  void buildsContext() {
    SessionContext context = new SessionContextBuilder().setSessionId("s").setStickyCookieValue("c").build();
    assertEquals("s", context.getSessionId());
    assertEquals("c", context.getStickyCookieValue());
  }

  @Test
  void requiresSessionId() {
    assertThrows(NullPointerException.class, () -> new SessionContextBuilder().setStickyCookieValue("c").build());
  }
}
