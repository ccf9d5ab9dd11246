package oracle.pgx.client;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import oracle.pgx.common.util.ErrorMessages;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A URL encoder that handles string and other primitives, but also its {@code toString()} 
 * representation safely.
 *
 */
public class PgxUrlEncoder {
  private static final Logger LOG = LoggerFactory.getLogger(PgxUrlEncoder.class);

  /**
   * Encodes a String to be passed as http query parameter. Encodes \0, spaces and other special
   * characters.
   * @param str
   *          input string
   * @return encoded string
   */
  public static String encode(String str) {
    // null input gives null output.
    if (str == null) {
      return null;
    }
    String encoded;
    try {
      encoded = URLEncoder.encode(str, "UTF-8");
      // URLEncoder produces form encoding, with spaces as '+'. A literal '+' in the input is
      // already %2B, so only spaces become %20, e.g. "a b+c" gives "a%20b%2Bc".
      return encoded.replace("+", "%20");
    } catch (UnsupportedEncodingException e) {
      // UTF-8 support is required of every Java platform.
      throw new RuntimeException(e);
    }
  }

  /**
   * Encodes a String url and the arguments passed in the params. The arguments themselves will be
   * encoded by converting each parameter into a String by calling its {@code toString()}
   * and substituting it for the matching {@code %s} in the String url.
   * <p>
   * Example:
   * 
   * <pre>
   * PgxUrlEncoder.encodeUrl("/%s/%s", "contributors", "software")
   * /contributors/software
   * </pre>
   * 
   * @param url
   *          a url String possibly containing %s parameters
   * @param params
   *          the arguments
   * 
   * @return the url with the parameters encoded
   */
  public static String encodeUrl(String url, Object... params) {
    // Checked only when assertions are enabled.
    assert !url.contains(" ");
    int expectedParameterCount = StringUtils.countMatches(url, "%s");
    // A count mismatch only warns. String.format then ignores surplus parameters or throws for
    // missing ones.
    if (expectedParameterCount != params.length) {
      LOG.warn(
          "Request at {} expects {} parameters, but got {}",
          url,
          expectedParameterCount,
          params.length);
    }
    for (int i = 0; i < params.length; i++) {
      validateParameter(url, params[i], i + 1, expectedParameterCount);
      // The caller's params array is overwritten with encoded strings. A null parameter throws,
      // reporting its 1-based position.
      params[i] = encode(params[i].toString());
    }
    return String.format(url, params);
  }

  private static void validateParameter(String url, Object parameter, int actualParameterCount,
      int expectedParameterCount) {
    if (parameter == null) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("URL_PARAMETER_MISMATCH", url,
          expectedParameterCount, actualParameterCount));
    }
  }
}
