/*
 * Client-side admin control for a remote PGX server: each operation becomes an HTTP call against a
 * URL built from the configured base address, and its result comes back as a PgxFuture. Most
 * operations wrap an anonymous ControlRequest whose only job is to choose the verb, URL, headers
 * and body, while the inherited request machinery runs it and decodes the reply with the marshaler
 * given at construction. The version queries skip that path and build a fluent HTTP executor of
 * their own on the context's executor service. A few operations that only make sense in-process
 * fail at once, either with an exceptionally completed future or a thrown RuntimeException.
 */
package oracle.pgx.client;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import oracle.pgx.api.ClientContext;
import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.PoolType;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.admin.internal.AbstractControl;
import oracle.pgx.api.admin.internal.InternalControl;
import oracle.pgx.api.internal.ClientSessionContext;
import oracle.pgx.common.MemoryUnit;
import oracle.pgx.common.VersionInfo;
import oracle.pgx.common.auth.PgxGenericPermission;
import oracle.pgx.common.marshalers.GenericMarshaler;
import oracle.pgx.common.marshalers.Marshaler;
import oracle.pgx.common.marshalers.Marshalers;
import oracle.pgx.common.pojo.CacheStatisticsRequest;
import oracle.pgx.common.pojo.ControlConfigUpdateRequest;
import oracle.pgx.common.pojo.ControlSessionMaxMemoryRequest;
import oracle.pgx.common.pojo.ControlShutdownRequest;
import oracle.pgx.common.pojo.ControlStartRequest;
import oracle.pgx.common.pojo.PoolRequest;
import oracle.pgx.common.pojo.admin.CacheStatistics;
import oracle.pgx.common.pojo.admin.GraphInfo;
import oracle.pgx.common.pojo.admin.JoinMachineRequest;
import oracle.pgx.common.pojo.admin.MemoryInfo;
import oracle.pgx.common.pojo.admin.PoolInfo;
import oracle.pgx.common.pojo.admin.ResourceElasticityStatus;
import oracle.pgx.common.pojo.admin.SessionInfo;
import oracle.pgx.common.pojo.admin.UnpinGraphRequest;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.LinkTemplate;
import oracle.pgx.config.PgxConfig;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.fluent.Response;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST client implementation of the {@link oracle.pgx.api.admin.internal.InternalControl} interface.
 */
public class RemoteControlImpl extends AbstractControl {

  private static final Logger LOG = LoggerFactory.getLogger(RemoteCoreImpl.class);

  /**
   * Shared by every ControlRequest: both the session id and the sticky cookie value are null, so
   * control calls are not tied to any client session.
   */
  private static final SessionContext REMOTE_CONTROL_SESSION_CONTEXT = new SessionContext() {
    @Override
    public String getSessionId() {
      return null;
    }

    @Override
    public String getStickyCookieValue() {
      return null;
    }
  };

  /**
   * The cleaned base URL as a string, used as the cookie domain source and passed to the request
   * machinery.
   */
  private final String baseUrl;
  private final String versionUrl;
  private final ClientContext context;
  /**
   * Captured once in the constructor and used only when getSessionInfo builds a cookie store; the
   * version calls read the token from the context again on each call instead.
   */
  private final String csrfToken;
  /**
   * Parsed form of baseUrl; every LinkTemplate turns it into the endpoint URL of one operation.
   */
  private final URI baseUri;

  /**
   * Returns the future produced by the request's execute(); every ControlRequest-based operation
   * goes through here.
   */
  private <T> PgxFuture<T> request(ControlRequest<T> request) {
    return request.execute();
  }

  /**
   * Base for the per-operation requests: it binds the outer client's context, base URL and the
   * session-less context, so a subclass supplies only the marshaler and the HTTP call itself.
   */
  private abstract class ControlRequest<T> extends AbstractAsyncRequest<T> {

    ControlRequest(Marshaler<T> marshaler) {
      super(RemoteControlImpl.this.context, marshaler, RemoteControlImpl.this.baseUrl, REMOTE_CONTROL_SESSION_CONTEXT,
              true);
    }

    /**
     * Final so subclasses cannot bypass the executor lookup; it hands the executor from
     * getHttpRequestExecutor() to the abstract overload, which performs the actual call.
     */
    @Override
    public final RemoteResponse request() throws IOException, ExecutionException,
            InterruptedException, RemoteUtils.RequestPendingException {
      return request(getHttpRequestExecutor());
    }

    abstract RemoteResponse request(HttpRequestExecutor httpExecutor) throws IOException, ExecutionException,
            InterruptedException, RemoteUtils.RequestPendingException;
  }

  /**
   * Derives all URLs from the config's cleaned base URL, so the context must already hold a config
   * and CSRF token when this runs.
   */
  public RemoteControlImpl(ClientContext context) {
    this.context = context;
    this.csrfToken = context.getCsrfToken();

    String cleanedBaseUrl = context.getConfig().getCleanedBaseUrl();
    LOG.info("initializing PGX client with base URL {}", cleanedBaseUrl);

    // URI.create throws IllegalArgumentException if the cleaned base URL is not a valid URI, so a
    // bad config fails here rather than on the first call.
    baseUri = URI.create(cleanedBaseUrl);
    LOG.info("initializing PGX client with base URL {}", cleanedBaseUrl);

    this.baseUrl = cleanedBaseUrl;
    // Version endpoint is the base URL plus "/version"; a base of B gives B/version.
    this.versionUrl = cleanedBaseUrl + "/version";
  }

  /**
   * Runs through doSyncRequest, which despite its name still completes asynchronously on the
   * context's executor service.
   */
  @Override
  public PgxFuture<String> getVersion() {
    return doSyncRequest(Request.Get(versionUrl), Marshalers.STRING_MARSHALER);
  }

  @Override
  public PgxFuture<VersionInfo> getExtendedVersion() {
    // Builds a fresh fluent Executor per call with no session id, the context's current CSRF token
    // and the client sticky cookie, then decodes the body as VersionInfo.
    return RemoteUtils.asyncRequest(context.getExecutorService(), () -> {
      GenericMarshaler<VersionInfo> versionMarshaler = new GenericMarshaler<>(VersionInfo.class);
      Executor httpExecutor =
              RemoteUtils.newHttpExecutor(context.getHttpClient(), baseUrl, null, context.getCsrfToken(),
                      context.getClientStickyCookie());
      final Response response;
      try {
        // Same URL as getVersion plus the query parameter extendedInfo=true, which selects the
        // extended answer.
        URIBuilder builder = new URIBuilder(versionUrl);
        builder.addParameter("extendedInfo", "true");
        Request request = Request.Get(builder.build());
        response = httpExecutor.execute(request);
      } catch (URISyntaxException ex) {
        // URISyntaxException is rethrown as MalformedURLException, an IOException, so callers see
        // one exception family for URL problems.
        throw new MalformedURLException("Error " + ex.getMessage());
      }
      return RemoteUtils.parse(response, versionMarshaler);
    });
  }

  @Override
  public PgxFuture<Map<PgxConfig.Field, Object>> getPgxConfig() {
    return request(new ControlRequest<Map<PgxConfig.Field, Object>>(Marshalers.PGX_CONFIG_MARSHALER) {
      @Override
      RemoteResponse request(HttpRequestExecutor httpExecutor) throws IOException, ExecutionException {
        return httpExecutor.get(LinkTemplate.PGX_CONFIG.generateUrl(baseUri));
      }
    });
  }

  /**
   * Only the remote start form is supported: the engine is configured from the JSON string, with
   * keystore path and password sent alongside.
   */
  @Override
  public PgxFuture<Void> start(String json, String keyStorePath, char[] keyStorePassword, boolean autoPostStart,
          InternalControl.DeferredPreloadedGraphLoadedCallback preloadedGraphCallback) {
    // These asserts only fire with assertions enabled; without them an autoPostStart of false or a
    // callback is accepted and ignored.
    assert autoPostStart == true;
    assert preloadedGraphCallback == null;
    ErrorMessages.requireNonNull(json, "json");
    return request(new ControlRequest<Void>(Marshalers.VOID_MARSHALER) {
      @Override
      RemoteResponse request(HttpRequestExecutor httpExecutor) throws IOException, ExecutionException,
              InterruptedException, RemoteUtils.RequestPendingException {
        ControlStartRequest request = new ControlStartRequest();
        request.json = json;
        request.keystorePath = keyStorePath;
        request.keystorePassword = keyStorePassword;
        // startWithJson tells the server that the json field carries the configuration.
        request.startWithJson = true;
        return httpExecutor.post(request, LinkTemplate.START_ENGINE.generateUrl(baseUri));
      }
    });
  }

  /**
   * Starting remotely already includes the post-start phase, so this method always returns a
   * future that fails with UnsupportedOperationException.
   */
  @Override
  public PgxFuture<Void> postStart(InternalControl.DeferredPreloadedGraphLoadedCallback preloadedGraphCallback) {
    return PgxFuture.exceptionallyCompletedFuture(new UnsupportedOperationException("should not be called"));
  }

  /**
   * Returns the decoded boolean from a GET on the running-state endpoint.
   */
  @Override
  public PgxFuture<Boolean> isRunning() {
    return request(new ControlRequest<Boolean>(Marshalers.BOOLEAN_MARSHALER) {
      @Override
      RemoteResponse request(HttpRequestExecutor httpExecutor) throws IOException, ExecutionException,
              InterruptedException, RemoteUtils.RequestPendingException {
        return httpExecutor.get(LinkTemplate.ENGINE_IS_RUNNING.generateUrl(baseUri));
      }
    });
  }

  /**
   * Returns the decoded boolean from a GET on the ready-state endpoint.
   */
  @Override
  public PgxFuture<Boolean> isReady() {
    return request(new ControlRequest<Boolean>(Marshalers.BOOLEAN_MARSHALER) {
      @Override
      RemoteResponse request(HttpRequestExecutor httpExecutor) throws IOException, ExecutionException,
              InterruptedException, RemoteUtils.RequestPendingException {
        return httpExecutor.get(LinkTemplate.ENGINE_IS_READY.generateUrl(baseUri));
      }
    });
  }

  /**
   * Returns the decoded boolean from a GET on the graph-preloading endpoint.
   */
  @Override
  public PgxFuture<Boolean> isGraphPreloadingDone() {
    return request(new ControlRequest<Boolean>(Marshalers.BOOLEAN_MARSHALER) {
      @Override
      RemoteResponse request(HttpRequestExecutor httpExecutor) throws IOException, ExecutionException,
              InterruptedException, RemoteUtils.RequestPendingException {
        return httpExecutor.get(LinkTemplate.IS_GRAPH_PRELOADING_DONE.generateUrl(baseUri));
      }
    });
  }

  /** {@inheritDoc} */
  @Override
  public PgxFuture<Boolean> shutdown(long timeout, TimeUnit unit) {
    // timeout is a primitive long and is boxed for this check.
    ErrorMessages.requireNonNull(timeout, "timeout");
    ErrorMessages.requireNonNull(unit, "unit");
    return request(new ControlRequest<Boolean>(Marshalers.BOOLEAN_MARSHALER) {
      @Override
      RemoteResponse request(HttpRequestExecutor httpExecutor) throws IOException, ExecutionException,
              RemoteUtils.RequestPendingException {
        ControlShutdownRequest request = new ControlShutdownRequest();
        // Both values travel as strings; a call with 30 and TimeUnit.SECONDS sends "30" and
        // "SECONDS".
        request.timeout = String.valueOf(timeout);
        request.timeUnit = String.valueOf(unit);
        return httpExecutor.post(request, LinkTemplate.SHUTDOWN_ENGINE.generateUrl(baseUri));
      }
    });
  }

  /**
   * Uses the same endpoint as shutdown but sets forceShutdown and sends no timeout.
   */
  @Override
  public PgxFuture<Void> shutdownNow() {
    return request(new ControlRequest<Void>(Marshalers.VOID_MARSHALER) {
      @Override
      RemoteResponse request(HttpRequestExecutor httpExecutor) throws IOException, ExecutionException,
              RemoteUtils.RequestPendingException {
        ControlShutdownRequest request = new ControlShutdownRequest();
        request.forceShutdown = true;
        return httpExecutor.post(request, LinkTemplate.SHUTDOWN_ENGINE.generateUrl(baseUri));
      }
    });
  }

  /** {@inheritDoc} */
  @Override
  public PgxFuture<Collection<SessionInfo>> getSessionInfos() {
    // Lists the infos of all sessions with one GET on the session-infos endpoint.
    return request(new ControlRequest<Collection<SessionInfo>>(Marshalers.SESSION_INFO_COLLECTION_MARSHALER) {
      @Override
      RemoteResponse request(HttpRequestExecutor httpExecutor) throws IOException, ExecutionException,
              RemoteUtils.RequestPendingException {
        return httpExecutor.get(LinkTemplate.SESSIONS_INFOS.generateUrl(baseUri));
      }
    });
  }

  @Override
  public PgxFuture<Collection<GraphInfo>> getGraphInfos() {
    // Lists the infos of all shared graphs with one GET on the shared-graphs endpoint.
    return request(new ControlRequest<Collection<GraphInfo>>(Marshalers.GRAPH_INFO_COLLECTION_MARSHALER) {
      @Override
      RemoteResponse request(HttpRequestExecutor httpExecutor) throws IOException, ExecutionException,
              RemoteUtils.RequestPendingException {
        return httpExecutor.get(LinkTemplate.SHARED_GRAPHS.generateUrl(baseUri));
      }
    });
  }

  /** {@inheritDoc} */
  @Override
  public PgxFuture<SessionInfo> getSessionInfo(final String sessionId) {
    // Wraps the id in a ClientSessionContext with a null sticky cookie value, so the cookie step
    // of the overload below is skipped.
    return getSessionInfo(new ClientSessionContext(sessionId, null));
  }

  @Override
  public PgxFuture<SessionInfo> getSessionInfo(SessionContext sessionContext) {
    ErrorMessages.requireNonNull(sessionContext, "sessionContext");
    ErrorMessages.requireNonNull(sessionContext.getSessionId(), "sessionId");
    return request(new ControlRequest<SessionInfo>(Marshalers.SESSION_INFO_MARSHALER) {
      @Override
      RemoteResponse request(HttpRequestExecutor httpExecutor) throws IOException, ExecutionException {
        String sessionId = sessionContext.getSessionId();
        String stickyCookieValue = sessionContext.getStickyCookieValue();
        // When the context carries a sticky cookie value, a new cookie store holding the CSRF
        // token, the client sticky cookie and PGX_SESSION_STICKY_COOKIE is installed through
        // getHttpExecutor() before the GET is issued.
        if (stickyCookieValue != null) {
          CookieStore cookieStore =
                  RemoteUtils.createCookieStore(baseUrl, null, csrfToken, context.getClientStickyCookie());
          cookieStore.addCookie(RemoteUtils.createCookie(baseUrl, "PGX_SESSION_STICKY_COOKIE", stickyCookieValue));
          getHttpExecutor().cookieStore(cookieStore);
        }
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-session-id", sessionId);
        return httpExecutor.get(headers, LinkTemplate.SESSION_SELF.generateUrl(baseUri));
      }
    });
  }

  /**
   * Looks the graph up among shared graphs only, naming it in the x-graph-name header.
   */
  @Override
  public PgxFuture<GraphInfo> getGraphInfo(String graphName) {
    ErrorMessages.requireNonNull(graphName, "graphName");
    return request(new ControlRequest<GraphInfo>(Marshalers.GRAPH_INFO_MARSHALER) {
      @Override
      RemoteResponse request(HttpRequestExecutor httpExecutor)
              throws IOException, ExecutionException, InterruptedException, RemoteUtils.RequestPendingException {
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-graph-name", graphName);
        return httpExecutor.get(headers, LinkTemplate.SHARED_GRAPH_INFO.generateUrl(baseUri));
      }
    });
  }

  /**
   * Session-scoped lookup: the graph name and session id both go in headers, and the GRAPH_INFO
   * endpoint is used rather than the shared one.
   */
  @Override
  public PgxFuture<GraphInfo> getGraphInfo(String sessionId, String graphName) {
    ErrorMessages.requireNonNull(sessionId, "sessionId");
    ErrorMessages.requireNonNull(graphName, "graphName");
    return request(new ControlRequest<GraphInfo>(Marshalers.GRAPH_INFO_MARSHALER) {
      @Override
      RemoteResponse request(HttpRequestExecutor httpExecutor) throws IOException, ExecutionException,
              RemoteUtils.RequestPendingException {
        List<NameValuePair> headers =
                new HeaderBuilder().addHeader("x-graph-name", graphName).addHeader("x-session-id", sessionId).build();
        return httpExecutor.get(headers, LinkTemplate.GRAPH_INFO.generateUrl(baseUri));
      }
    });
  }

  /**
   * Posts a default CacheStatisticsRequest, leaving any threshold to the request's defaults, and
   * returns the statistics the server reports.
   */
  @Override
  public PgxFuture<CacheStatistics> freeCachedMemory() {
    return request(new ControlRequest<CacheStatistics>(Marshalers.CACHE_STATISTICS_MARSHALER) {
      @Override
      public RemoteResponse request(HttpRequestExecutor httpExecutor) throws IOException, ExecutionException,
              RemoteUtils.RequestPendingException {
        CacheStatisticsRequest request = new CacheStatisticsRequest();
        return httpExecutor.post(request, LinkTemplate.MEMORY_CLEANUP.generateUrl(baseUri));
      }
    });
  }

  /**
   * Same endpoint as the no-argument form, but the threshold is carried in the request body.
   */
  @Override
  public PgxFuture<CacheStatistics> freeCachedMemory(double threshold) {
    return request(new ControlRequest<CacheStatistics>(Marshalers.CACHE_STATISTICS_MARSHALER) {
      @Override
      RemoteResponse request(HttpRequestExecutor httpExecutor) throws IOException, ExecutionException,
              RemoteUtils.RequestPendingException {
        CacheStatisticsRequest request = new CacheStatisticsRequest(threshold);
        return httpExecutor.post(request, LinkTemplate.MEMORY_CLEANUP.generateUrl(baseUri));
      }
    });
  }

  /**
   * graphName is not checked here; it is sent as is in the request body.
   */
  @Override
  public PgxFuture<Void> unpinGraph(String graphName) {
    return request(new ControlRequest<Void>(Marshalers.VOID_MARSHALER) {
      @Override
      RemoteResponse request(HttpRequestExecutor httpExecutor) throws IOException, ExecutionException,
              RemoteUtils.RequestPendingException {
        UnpinGraphRequest request = new UnpinGraphRequest();
        request.graphName = graphName;
        return httpExecutor.post(request, LinkTemplate.ADMIN_UNPIN.generateUrl(baseUri));
      }
    });
  }

  /**
   * Returns the decoded MemoryInfo from a GET on the memory-info endpoint.
   */
  @Override
  public PgxFuture<MemoryInfo> getMemoryInfo() {
    return request(new ControlRequest<MemoryInfo>(Marshalers.MEMORY_INFO_MARSHALER) {
      @Override
      RemoteResponse request(HttpRequestExecutor httpExecutor) throws IOException, ExecutionException,
              RemoteUtils.RequestPendingException {
        return httpExecutor.get(LinkTemplate.MEMORY_INFO.generateUrl(baseUri));
      }
    });
  }

  /**
   * Pool type goes in a POST body rather than in the URL or a header.
   */
  @Override
  public PgxFuture<PoolInfo> getThreadPoolInfo(final PoolType type) {
    ErrorMessages.requireNonNull(type, "type");
    return request(new ControlRequest<PoolInfo>(Marshalers.POOL_INFO_MARSHALER) {
      @Override
      RemoteResponse request(HttpRequestExecutor httpExecutor) throws IOException, ExecutionException,
              RemoteUtils.RequestPendingException {
        PoolRequest request = new PoolRequest();
        request.poolType = type;
        return httpExecutor.post(request, LinkTemplate.THREAD_POOL_INFO.generateUrl(baseUri));
      }
    });
  }

  /**
   * The header Prefer: respond-async asks the server to process the request asynchronously; the
   * decoded reply is a raw JsonNode.
   */
  @Override
  public PgxFuture<JsonNode> getServerState() {
    return request(new ControlRequest<JsonNode>(Marshalers.JSON_NODE_MARSHALER) {
      @Override
      RemoteResponse request(HttpRequestExecutor httpExecutor) throws IOException, ExecutionException,
              RemoteUtils.RequestPendingException {
        return httpExecutor.getWithHeaders(LinkTemplate.SERVER_STATE.generateUrl(baseUri), "Prefer", "respond-async");
      }
    });
  }


  /**
   * DELETE on the session's own URL, the same URL getSessionInfo reads, with the session named in
   * the x-session-id header.
   */
  @Override
  public PgxFuture<Void> killSession(final String sessionId) {
    ErrorMessages.requireNonNull(sessionId, "sessionId");
    return request(new ControlRequest<Void>(Marshalers.VOID_MARSHALER) {
      @Override
      RemoteResponse request(HttpRequestExecutor httpExecutor) throws IOException, ExecutionException,
              RemoteUtils.RequestPendingException {
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-session-id", sessionId);
        return httpExecutor.delete(headers, LinkTemplate.SESSION_SELF.generateUrl(baseUri));
      }
    });
  }

  @Override
  public PgxFuture<Void> updatePgxConfig(String json) {
    ErrorMessages.requireNonNull(json, "json");
    return request(new ControlRequest<Void>(Marshalers.VOID_MARSHALER) {
      @Override
      RemoteResponse request(HttpRequestExecutor httpExecutor) throws IOException, ExecutionException {
        ControlConfigUpdateRequest request = new ControlConfigUpdateRequest();
        // updateWithJson tells the server to read the json field; the map overload below clears it
        // and fills mapConfig instead.
        request.updateWithJson = true;
        request.json = json;
        return httpExecutor.post(request, LinkTemplate.UPDATE_PGX_CONFIG.generateUrl(baseUri));
      }
    });
  }

  @Override
  public PgxFuture<Void> updatePgxConfig(final Map<PgxConfig.Field, Object> config) {
    ErrorMessages.requireNonNull(config, "config");
    return request(new ControlRequest<Void>(Marshalers.VOID_MARSHALER) {
      @Override
      RemoteResponse request(HttpRequestExecutor httpExecutor) throws IOException, ExecutionException {
        ControlConfigUpdateRequest request = new ControlConfigUpdateRequest();
        request.updateWithJson = false;
        // The map is placed in the request as given, so later changes to it before the POST is
        // serialized would be sent too.
        request.mapConfig = config;
        return httpExecutor.post(request, LinkTemplate.UPDATE_PGX_CONFIG.generateUrl(baseUri));
      }
    });
  }

  @Override
  public PgxFuture<Void> setSessionMaxMemorySize(final String sessionId, final int size, final MemoryUnit unit) {
    ErrorMessages.requireNonNull(sessionId, "sessionId");
    return request(new ControlRequest<Void>(Marshalers.VOID_MARSHALER) {
      @Override
      RemoteResponse request(HttpRequestExecutor httpExecutor) throws IOException, ExecutionException {
        ControlSessionMaxMemoryRequest request = new ControlSessionMaxMemoryRequest();
        request.size = size;
        request.memoryUnit = unit.toString();
        List<NameValuePair> headers = HeaderBuilder.singleHeader("x-session-id", sessionId);
        return httpExecutor.post(headers, request, LinkTemplate.MAX_SESSION_MEMORY_LIMIT.generateUrl(baseUri));
      }
    });
  }

  /**
   * The reply is decoded with the wrapped-string marshaler, unlike getVersion, which uses the
   * plain string marshaler.
   */
  @Override
  public PgxFuture<String> getUsername() {
    return request(new ControlRequest<String>(Marshalers.WRAPPED_STRING_MARSHALER) {
      @Override
      RemoteResponse request(HttpRequestExecutor httpExecutor) throws IOException, ExecutionException {
        return httpExecutor.get(LinkTemplate.CURRENT_USER_NAME.generateUrl(baseUri));
      }
    });
  }

  /**
   * Returns the current user's roles as a set of strings from a GET on the roles endpoint.
   */
  @Override
  public PgxFuture<Set<String>> getUserRoles() {
    return request(new ControlRequest<Set<String>>(Marshalers.STRING_SET_MARSHALER) {
      @Override
      RemoteResponse request(HttpRequestExecutor httpExecutor) throws IOException, ExecutionException {
        return httpExecutor.get(LinkTemplate.CURRENT_USER_ROLES.generateUrl(baseUri));
      }
    });
  }

  /**
   * Returns the current user's system permissions from a GET on the permissions endpoint.
   */
  @Override
  public PgxFuture<Set<PgxGenericPermission>> getSystemPermissions() {
    return request(new ControlRequest<Set<PgxGenericPermission>>(Marshalers.GENERIC_PERMISSION_SET_MARSHALER) {
      @Override
      RemoteResponse request(HttpRequestExecutor httpExecutor) throws IOException, ExecutionException {
        return httpExecutor.get(LinkTemplate.CURRENT_USER_SYSTEM_PERMISSIONS.generateUrl(baseUri));
      }
    });
  }

  /**
   * Runs the given fluent request on the context's executor service with a per-call executor
   * carrying no session id, and decodes the response with the marshaler.
   */
  private <T> PgxFuture<T> doSyncRequest(final Request request, final Marshaler<T> marshaler) {
    return RemoteUtils.asyncRequest(context.getExecutorService(), () -> {
      Executor httpExecutor =
              RemoteUtils.newHttpExecutor(context.getHttpClient(), baseUrl, null, context.getCsrfToken(),
                      context.getClientStickyCookie());
      Response response = httpExecutor.execute(request);
      return RemoteUtils.parse(response, marshaler);
    });
  }

  /**
   * Throws immediately instead of returning a failed future, so callers get the exception on the
   * calling thread.
   */
  @Override
  public void addUserData(String sessionId, String key, Object data) {
    throw new RuntimeException("RemoteControlImpl does not support addUserData");
  }

  /**
   * Like addUserData, fails synchronously for any arguments.
   */
  @Override
  public Object getUserData(SessionContext sessionContext, String key) {
    throw new RuntimeException("RemoteControlImpl does not support getUserData");
  }

  /**
   * Posts the hostname and returns the server's JSON answer undecoded.
   */
  @Override
  public PgxFuture<JsonNode> joinMachine(String hostname) {
    return request(new ControlRequest<JsonNode>(Marshalers.JSON_NODE_MARSHALER) {
      @Override
      RemoteResponse request(HttpRequestExecutor httpExecutor) throws IOException, ExecutionException {
        JoinMachineRequest request = new JoinMachineRequest();
        request.hostname = hostname;
        return httpExecutor.post(request, LinkTemplate.JOIN_MACHINE.generateUrl(baseUri));
      }
    });
  }

  /**
   * Returns the decoded ResourceElasticityStatus from a GET on the elasticity-status endpoint.
   */
  @Override
  public PgxFuture<ResourceElasticityStatus> getResourceElasticityStatus() {
    return request(new ControlRequest<ResourceElasticityStatus>(Marshalers.RESOURCE_ELASTICITY_STATUS_MARSHALER) {
      @Override
      RemoteResponse request(HttpRequestExecutor httpExecutor) throws IOException, ExecutionException {
        return httpExecutor.get(LinkTemplate.GET_RESOURCE_ELASTICITY_STATUS.generateUrl(baseUri));
      }
    });
  }
}
