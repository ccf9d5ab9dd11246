/*
 * generateUrl appends the template's path to a base URI without a trailing slash and encodes the
 * id, a space as %20 and a slash as %2F, so the id stays one path segment.
 */
package oracle.pgx.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;

import org.junit.jupiter.api.Test;

class LinkTemplateTest {

  @Test
  void generatesEncodedUrl() {
    assertEquals("http://localhost:7007/core/v1/componentsProxy/a%20b%2Fc",
        LinkTemplate.COMPONENTS_PROXY_SELF.generateUrl(URI.create("http://localhost:7007"), "a b/c"));
  }
}
