package oracle.pgx.client;

import com.google.common.base.Strings;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.SessionContext;
import oracle.pgx.common.AsyncStatus;
import oracle.pgx.common.marshalers.Marshaler;
import oracle.pgx.common.marshalers.Marshalers;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.function.LoggerFunctionalInterface;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Response;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for client side remotes.
 */
public class RemoteUtils {
  private static final Logger LOG = LoggerFactory.getLogger(RemoteUtils.class);

  /**
   * Remove a trailing '/' from the url if it has one.
   * @param url the string to clean
   * @return url with the trailing slash removed
   */
  public static String stripTrailingSlash(String url) {
    if (url != null && url.endsWith("/")) {
      url = url.substring(0, url.length() - 1);
    }
    return url;
  }

  /**
   * Returns the response content from the given HTTP response as a String.
   *
   * @param response
   *          the HTTP response
   * @return the HTTP response content as {@link String}
   * @throws ExecutionException
   *           if the HTTP response status code is {@code 400} or higher
   * @throws RequestPendingException
   *           if the HTTP response status code is {@code 202}
   * @throws IOException
   *           if there is a transport error
   */
  public static String getResponseContent(Response response)
    throws ExecutionException, RequestPendingException, IOException {
    return getResponseContent(response, Logger::debug);
  }

  /**
   * Returns the response content from the given HTTP response as a String.
   *
   * @param response
   *          the HTTP response
   * @param level
   *          the functional interface setting the logging level
   * @return the response content as {@link String}
   * @throws ExecutionException
   *           if the HTTP response status code is {@code 400} or higher
   * @throws RequestPendingException
   *           if the HTTP response status code is {@code 202}
   * @throws IOException
   *           if there is a transport error
   */
  public static String getResponseContent(Response response, LoggerFunctionalInterface level)
    throws IOException, ExecutionException, RequestPendingException {
    String json;
    HttpEntity entity = null;
    try {
      HttpResponse httpResponse = response.returnResponse();
      int status = httpResponse.getStatusLine().getStatusCode();
      level.log(LOG, "received HTTP status {}", status);

      // A 202 is thrown before the entity is read, so the entity stays null and the finally block
      // consumes nothing.
      if (status == 202) {
        throw new RequestPendingException();
      }

      entity = httpResponse.getEntity();
      json = EntityUtils.toString(entity);
      // The body is logged only when debug is enabled, even if the level is trace. It is cut to
      // 2500 characters, so a 3000-character body logs its first 2500.
      if (LOG.isDebugEnabled()) {
        level.log(LOG, json.length() < 2500 ? json : json.substring(0, 2500));
      }

      // The body is read before this check so that an error response can be turned into the
      // server-side exception.
      if (status >= 400) { // == status not ok
        throw parseExceptionalResponse(status, httpResponse, entity, json);
      }

    } finally {
      // Consuming the entity also runs when an exception is thrown, so the body is always fully
      // read once it has been fetched.
      if (entity != null) {
        EntityUtils.consume(entity);
      }
    }
    return json;
  }

  /**
   * Builds the exception for a status of 400 or higher. A RuntimeException cause is thrown
   * directly instead of returned, so a 401 always throws IllegalArgumentException.
   */
  static ExecutionException parseExceptionalResponse(
      int status, HttpResponse httpResponse, HttpEntity entity, String json
  ) throws IOException {
    Throwable cause;
    if (status == 401) {
      cause = new IllegalArgumentException("UNAUTHORIZED_RESPONSE");
    } else {
      // Without a Content-Type header the mime type stays "unknown" and is handled like any other
      // non-JSON body.
      ContentType contentType = ContentType.get(entity);
      String mimeType = "unknown";
      if (contentType != null) {
        mimeType = contentType.getMimeType();
      }

      // Only the mime type is compared, so a charset parameter on the header does not matter.
      if (!mimeType.equals(ContentType.APPLICATION_JSON.getMimeType())) {
        LOG.error(ErrorMessages.getMessage(
            "WRONG_CONTENT_TYPE",
            mimeType,
            ContentType.APPLICATION_JSON.getMimeType()
        ));
        cause = new IOException(ErrorMessages.getMessage(
            "FAIL_TO_PARSE_CONTENT",
            httpResponse.getStatusLine(),
            mimeType,
            ContentType.APPLICATION_JSON.getMimeType()
        ));
      } else { // => the mime type is the one of ContentType.APPLICATION_JSON
        // Only JSON bodies are unmarshaled into the exception the server reported.
        cause = Marshalers.EXCEPTION_MARSHALER.unmarshal(json);
      }
    }

    // Unchecked causes go to the caller unwrapped. Only checked causes end up inside the
    // ExecutionException.
    if (cause instanceof RuntimeException) {
      throw (RuntimeException) cause;
    }

    return new ExecutionException(cause);
  }

  /**
   * Returns the response content from the given HTTP response as an object on
   * which the specified marshaler is called.
   *
   * @param response
   *          the HTTP response
   * @param marshaler
   *          the marshaler used to unmarshal the response content
   * @return the result of unmarshaling
   * @throws ExecutionException
   *           if the HTTP response status code is {@code 400} or higher
   * @throws RequestPendingException
   *           if the HTTP response status code is {@code 202}
   * @throws IOException
   *           if there is a transport error
   */
  public static <T> T parse(Response response, Marshaler<T> marshaler)
    throws IOException, ExecutionException, RequestPendingException {
    String json = getResponseContent(response);
    return marshaler.unmarshal(json);
  }

  /**
   * Unmarshals the content of the given HTTP response to an {@link AsyncStatus}.
   *
   * @param response
   *          the HTTP response
   * @return an object representation of the response content
   * @throws ExecutionException
   *           if the HTTP response status code is {@code 400} or higher
   * @throws RequestPendingException
   *           if the HTTP response status code is {@code 202}
   * @throws IOException
   *           if there is a transport error
   */
  public static AsyncStatus parseAsyncStatus(Response response)
    throws IOException, ExecutionException, RequestPendingException {
    // Status responses are logged at trace rather than debug.
    String json = getResponseContent(response, Logger::trace);
    return Marshalers.ASYNC_STATUS_MARSHALER.unmarshal(json);
  }

  /* http helpers */

  public static Executor newHttpExecutor(
      HttpClient httpClient, String baseUrl, SessionContext sessionContext, String secToken,
      Cookie clientStickyCookie) {
    return Executor.newInstance(httpClient)
        .use(createCookieStore(baseUrl, sessionContext, secToken, clientStickyCookie));
  }

  /**
   * Each cookie is added only when its input is non-null. The sticky session cookie is added only
   * together with a session id. An empty store is returned when every input is null.
   */
  public static CookieStore createCookieStore(
    String baseUrl, SessionContext sessionContext, String secToken, Cookie clientStickyCookie) {
    CookieStore cookieStore = new BasicCookieStore();
    if (sessionContext != null && sessionContext.getSessionId() != null) {
      String sessionId = sessionContext.getSessionId();
      LOG.debug("create session cookie");
      cookieStore.addCookie(createCookie(baseUrl, "SID", sessionId));
      addStickySessionCookie(baseUrl, sessionContext, cookieStore);
    }

    if (secToken != null) {
      LOG.debug("create csrf token cookie");
      cookieStore.addCookie(createCookie(baseUrl, "_csrf_token", secToken));
    }

    if (clientStickyCookie != null) {
      LOG.debug("create client sticky cookie (value = {})", clientStickyCookie.getValue());
      cookieStore.addCookie(clientStickyCookie);
    }
    return cookieStore;
  }

  private static void addStickySessionCookie(
    String baseUrl, SessionContext sessionContext, CookieStore cookieStore) {
    String cookieValue = sessionContext.getStickyCookieValue();
    if (cookieValue != null) {
      LOG.debug("create sticky cookie");
      cookieStore.addCookie(createCookie(baseUrl, "PGX_SESSION_STICKY_COOKIE", cookieValue));
    } else {
      LOG.debug("no value for the sticky cookie given");
    }
  }

  /**
   * If several cookies share the name, any one of them may be returned.
   */
  public static Optional<Cookie> findCookie(String name, CookieStore cookieStore) {
    return cookieStore.getCookies().stream()
        .filter(cookie -> Objects.equals(cookie.getName(), name))
        .findAny();
  }

  public static Cookie createCookie(String baseUrl, String name, String value) {
    // These asserts run only with assertions enabled.
    assert baseUrl != null;
    assert name != null;
    assert value != null;
    BasicClientCookie cookie = new BasicClientCookie(name, value);
    try {
      // the cookie domain is the host of the base URL
      String host = new URL(baseUrl).getHost();
      // A URL that parses but has no host, such as "file:/x", is rejected here.
      if (Strings.isNullOrEmpty(host)) {
        throw new IllegalArgumentException(ErrorMessages.getMessage(
            "PARAMETER_IS_REQUIRED",
            "domain"
        ));
      }
      cookie.setDomain(host);
      return cookie;
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException("cannot set domain of cookie", e);
    }
  }

  public static class RequestPendingException extends Exception {
  }

  static RemoteResponse buildRemoteResponse(HttpResponse httpResponse, URI statusLocation) {
    // The Location header must be present, but its value is not used. The given statusLocation is
    // stored instead.
    if (httpResponse.getFirstHeader("Location") == null) {
      throw new IllegalArgumentException(ErrorMessages.getMessage(
          "COULD_NOT_RETRIEVE_HTTP_HEADER",
          "Location"
      ));
    }
    if (httpResponse.getFirstHeader("x-future-id") == null) {
      throw new IllegalArgumentException(ErrorMessages.getMessage(
          "COULD_NOT_RETRIEVE_HTTP_HEADER",
          "x-future-id"
      ));
    }
    final String futureUuid = httpResponse.getFirstHeader("x-future-id").getValue();
    return new RemoteResponse(statusLocation, futureUuid);
  }

  /** Perform an asynchronous remote HTTP request */
  public static <T> PgxFuture<T> asyncRequest(
    ExecutorService executorService, PgxRemoteRequest<T> request) {
    PgxFuture<T> promise = new PgxFuture<>();
    executorService.execute(() -> {
      try {
        T result = request.request();
        promise.complete(result);
      } catch (ExecutionException e) {
        // The ExecutionException is unwrapped so the future fails with the underlying cause.
        promise.completeExceptionally(e.getCause());
      } catch (InterruptedException e) {
        // The interrupt flag is restored because this thread swallows the InterruptedException.
        Thread.currentThread().interrupt();
        promise.completeExceptionally(e);
      } catch (Throwable e) {
        promise.completeExceptionally(e);
      }
    });
    return promise;
  }
}
