/*
 * Sends JSON-bodied POST, PATCH and PUT requests, and GET and DELETE requests with query
 * parameters, through one shared Apache fluent Executor, then passes every response through
 * executeRequest. The body-carrying methods write the stored CSRF token into the payload object
 * before serializing it with JsonUtil. DELETE sends the token as a _csrf_token query parameter,
 * and GET sends no token. Caller headers are added after the request line and body are built.
 * executeRequest reads the whole body, turns statuses of 400 and above into exceptions via
 * RemoteUtils, and otherwise builds a RemoteResponse with a futures status URI chosen by
 * isControl.
 */
package oracle.pgx.client;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import oracle.pgx.common.pojo.UnsafeHttpMethodRequest;
import oracle.pgx.common.util.JsonUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.fluent.Response;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Light-weight Apache Http helper that wraps the Apache Executors and is used for
 * pgx rest calls.
 */
public class HttpRequestExecutor {

  /**
   * Logger object for this class
   */
  private static final Logger LOG = LoggerFactory.getLogger(HttpRequestExecutor.class);

  /**
   * Sends every request built here; this class adds no connection settings of its own.
   */
  private final Executor httpExecutor;

  /**
   * Copied into POST, PATCH and PUT payloads and added as _csrf_token on DELETE; the asserts
   * require it to be non-null only when assertions are enabled.
   */
  private final String csrfToken;

  /**
   * Chooses whether executeRequest points the status location at the control futures path or the
   * core futures path.
   */
  private final boolean isControl;

  /**
   * Joined to the futures path by plain string concatenation, so a trailing slash here yields a
   * double slash in the location URI.
   */
  private final String baseUrl;

  /**
   * Stores the collaborators exactly as given; nothing is checked here, so a null csrfToken shows
   * up only at the asserts or later.
   */
  public HttpRequestExecutor(Executor httpExecutor, String csrfToken, boolean isControl, String baseUrl) {
    this.httpExecutor = httpExecutor;
    this.csrfToken = csrfToken;
    this.isControl = isControl;
    this.baseUrl = baseUrl;
  }

  /**
   * Convenience overload with no extra headers; the empty list makes the header loop a no-op.
   */
  public RemoteResponse post(UnsafeHttpMethodRequest payload, String url) throws IOException, ExecutionException {
    return post(Collections.emptyList(), payload, url);
  }

  /**
   * Sends a freshly constructed payload whose only field set here is csrfToken.
   */
  public RemoteResponse post(List<NameValuePair> headers, String url) throws IOException, ExecutionException {
    return post(headers, new UnsafeHttpMethodRequest(), url);
  }

  /**
   * Overwrites csrfToken on the caller's own payload object before serializing, so the caller's
   * object is changed by this call.
   */
  public RemoteResponse post(List<NameValuePair> headers, UnsafeHttpMethodRequest payload, String url) throws
      IOException, ExecutionException {
    assert csrfToken != null;
    payload.csrfToken = csrfToken;

    // The token is set before serialization, so the JSON includes it, and that full JSON, token
    // included, is written to the debug log.
    String jsonPayload = JsonUtil.toJson(payload);
    Request request = Request.Post(url).bodyString(jsonPayload, ContentType.APPLICATION_JSON);

    LOG.debug("Requesting {} with payload {}", request, jsonPayload);

    headers.forEach(t -> request.addHeader(t.getName(), t.getValue()));
    return executeRequest(request);
  }

  /**
   * Same steps as the header-taking POST, but uses PATCH and adds no caller headers.
   */
  public RemoteResponse patch(UnsafeHttpMethodRequest payload, String url) throws IOException, ExecutionException {
    assert csrfToken != null;
    payload.csrfToken = csrfToken;

    String jsonPayload = JsonUtil.toJson(payload);
    Request request = Request.Patch(url).bodyString(jsonPayload, ContentType.APPLICATION_JSON);

    LOG.debug("Requesting {} with payload {}", request, jsonPayload);

    return executeRequest(request);
  }

  /**
   * Header-taking PATCH variant; it copies csrfToken into the payload without the non-null
   * assertion that the other body methods make.
   */
  public RemoteResponse patch(List<NameValuePair> headers, UnsafeHttpMethodRequest payload, String url)
      throws IOException, ExecutionException {

    payload.csrfToken = csrfToken;

    String jsonPayload = JsonUtil.toJson(payload);
    Request request = Request.Patch(url).bodyString(jsonPayload, ContentType.APPLICATION_JSON);

    LOG.debug("Requesting {} with payload {}", request, jsonPayload);

    headers.forEach(t -> request.addHeader(t.getName(), t.getValue()));

    return executeRequest(request);
  }

  /**
   * PUT takes the payload as its last argument, unlike post and patch; the token is copied into it
   * in the same way.
   */
  public RemoteResponse put(List<NameValuePair> headers, String url, UnsafeHttpMethodRequest input) throws IOException,
      ExecutionException {

    assert csrfToken != null;

    input.csrfToken = csrfToken;

    String jsonPayload = JsonUtil.toJson(input);
    Request request = Request.Put(url).bodyString(jsonPayload, ContentType.APPLICATION_JSON);

    LOG.debug("Requesting {} with payload {}", request, jsonPayload);

    headers.forEach(t -> request.addHeader(t.getName(), t.getValue()));

    return executeRequest(request);
  }

  /**
   * Delegates with no query parameters, so the final URL carries only _csrf_token.
   */
  public RemoteResponse delete(List<NameValuePair> headers, String url) throws IOException, ExecutionException {
    return delete(headers, url, Collections.emptyList());
  }

  /**
   * Wraps one pair; for example, paramName force and paramValue true on url /x produce
   * /x?_csrf_token=<token>&force=true, because the token is added first.
   */
  public RemoteResponse delete(List<NameValuePair> headers, String url, String paramName, String paramValue)
      throws IOException, ExecutionException {
    return delete(headers, url, Collections.singletonList(new BasicNameValuePair(paramName, paramValue)));
  }

  /**
   * DELETE has no body, so the token travels as the first query parameter, ahead of queryParams; a
   * URISyntaxException from a malformed url is wrapped in ExecutionException, so callers handle a
   * single checked type.
   */
  public RemoteResponse delete(List<NameValuePair> headers, String url, List<NameValuePair> queryParams)
      throws IOException, ExecutionException {

    assert csrfToken != null;

    try {
      URIBuilder builder = new URIBuilder(url);

      builder.addParameter("_csrf_token", csrfToken);

      builder.addParameters(queryParams);

      Request request = Request.Delete(builder.build());

      LOG.debug("Requesting {}", request.toString());

      headers.forEach(t -> request.addHeader(t.getName(), t.getValue()));

      return executeRequest(request);
    } catch (URISyntaxException e) {
      throw new ExecutionException(e);
    }
  }

  /**
   * URIBuilder still parses the url even with no parameters, so a malformed url fails as
   * ExecutionException.
   */
  public RemoteResponse get(String url) throws IOException, ExecutionException {
    return get(url, Collections.emptyList());
  }

  public RemoteResponse get(String url, String paramName, String paramValue) throws IOException, ExecutionException {
    return get(url, Collections.singletonList(new BasicNameValuePair(paramName, paramValue)));
  }

  public RemoteResponse get(List<NameValuePair> headers, String url, String paramName, String paramValue)
      throws IOException, ExecutionException {
    return get(headers, url, Collections.singletonList(new BasicNameValuePair(paramName, paramValue)));
  }

  /**
   * Parameters are appended after any query already present in url, and GET requests carry no CSRF
   * token.
   */
  public RemoteResponse get(List<NameValuePair> headers, String url, List<NameValuePair> queryParams)
      throws IOException, ExecutionException {

    try {
      Request request = Request.Get(new URIBuilder(url).addParameters(queryParams).build());

      LOG.debug("Requesting {}", request.toString());

      headers.forEach(t -> request.addHeader(t.getName(), t.getValue()));
      return executeRequest(request);
    } catch (URISyntaxException e) {
      throw new ExecutionException(e);
    }
  }

  /**
   * Builds the URI the same way as the header-taking overload but attaches no headers.
   */
  public RemoteResponse get(String url, List<NameValuePair> queryParams) throws IOException, ExecutionException {

    try {
      Request request = Request.Get(new URIBuilder(url).addParameters(queryParams).build());

      LOG.debug("Requesting {}", request.toString());

      return executeRequest(request);
    } catch (URISyntaxException e) {
      throw new ExecutionException(e);
    }
  }

  /**
   * Passes url straight to Request.Get without URIBuilder, so no query parameters are appended and
   * no URISyntaxException is caught here.
   */
  public RemoteResponse get(List<NameValuePair> headers, String url) throws IOException, ExecutionException {
    Request request = Request.Get(url);

    LOG.debug("Requesting {}", request.toString());

    headers.forEach(t -> request.addHeader(t.getName(), t.getValue()));
    return executeRequest(request);
  }

  /**
   * Despite the parameter names, this pair is sent as an HTTP header, not as a query parameter.
   */
  public RemoteResponse getWithHeaders(String url, String paramName, String paramValue)
      throws IOException, ExecutionException {

    return getWithHeaders(url, Collections.singletonList(new BasicNameValuePair(paramName, paramValue)));
  }

  /**
   * Uses setHeader, so a later pair with the same name replaces an earlier one; the other methods
   * use addHeader, which keeps both.
   */
  public RemoteResponse getWithHeaders(String url, List<NameValuePair> headerParams)
      throws IOException, ExecutionException {

    try {
      Request request = Request.Get(new URIBuilder(url).build());

      LOG.debug("Requesting {}", request.toString());

      headerParams.forEach(nameValuePair -> request.setHeader(nameValuePair.getName(), nameValuePair.getValue()));

      return executeRequest(request);
    } catch (URISyntaxException e) {
      throw new ExecutionException(e);
    }
  }

  /**
   * Executes the request, reads the status and body, maps error statuses to exceptions and builds
   * the RemoteResponse; the finally block consumes the entity on both the success and the
   * exception paths.
   */
  private RemoteResponse executeRequest(Request request) throws IOException, ExecutionException {
    Response response = httpExecutor.execute(request);

    HttpEntity entity = null;

    try {
      HttpResponse httpResponse = response.returnResponse();

      int status = httpResponse.getStatusLine().getStatusCode();

      LOG.debug("received HTTP status {}", status);

      entity = httpResponse.getEntity();

      // The entire body is read into memory as one string before the status is checked.
      String json = EntityUtils.toString(entity);

      if (LOG.isDebugEnabled()) {
        // Logs at most the first 2500 characters; for example, a 10,000-character body logs only
        // characters 0 to 2499.
        LOG.debug(json.length() < 2500 ? json : json.substring(0, 2500));
      }

      // Any status of 400 or above throws; parseExceptionalResponse also receives the already-read
      // json string, so the body is not read a second time.
      if (status >= 400) {
        throw RemoteUtils.parseExceptionalResponse(status, httpResponse, entity, json);
      }

      URI location;

      // For example, if baseUrl is B and isControl is false, the location is
      // B/core/v1/futures/x-future-id/status.
      if (isControl) {
        location = URI.create(baseUrl + "/control/v1/futures/x-future-id/status");
      } else {
        location = URI.create(baseUrl + "/core/v1/futures/x-future-id/status");
      }

      return RemoteUtils.buildRemoteResponse(httpResponse, location);
    } finally {
      // entity stays null if a failure happens before getEntity, so consume is skipped in that
      // case.
      if (entity != null) {
        EntityUtils.consume(entity);
      }
    }
  }
}
