package oracle.pgx.api;

import oracle.pgx.common.PgxSensitiveDataLogger;
import oracle.pgx.common.auth.TokenProvider;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.ParseException;
import org.apache.http.message.BasicHeaderValueParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authorization header whose bearer token is fetched from a TokenProvider each time the value is
 * read, so the token can change over the life of the HTTP client instead of being a static
 * Authorization header with an immutable token.
 */
public class MutableAuthHeader implements Header {
  private static final Logger LOG = LoggerFactory.getLogger(MutableAuthHeader.class);
  private static final HeaderElement[] EMPTY_HEADER_ELEMENTS = new HeaderElement[0];
  private final TokenProvider authTokenProvider;

  MutableAuthHeader(TokenProvider authTokenProvider) {
    this.authTokenProvider = authTokenProvider;
  }

  /**
   * A missing token yields no elements rather than a parse of null. The provider is asked again
   * here, so the value may differ from an earlier getValue call.
   */
  @Override
  public HeaderElement[] getElements() throws ParseException {
    String value = getValue();
    if (value != null) {
      return BasicHeaderValueParser.parseElements(value, null);
    }
    return EMPTY_HEADER_ELEMENTS;
  }

  @Override
  public String getName() {
    return "Authorization";
  }

  @Override
  public String getValue() {
    // Asked on every read, so a refreshed token is picked up by the next request without
    // rebuilding the client.
    String token = authTokenProvider.getToken();
    if (token == null) {
      // no token available from the provider
      return null;
    }
    String headerValue = "Bearer " + token;
    // Logged through the sensitive-data logger because the value carries the token.
    PgxSensitiveDataLogger.trace(LOG, "setting {} header to {}", getName(), headerValue);
    return headerValue;
  }
}
