/*
 * Builds the HTTP setup a remote client needs and wraps it into Control or Core objects.
 * createControl and createCore both go through createClientContext. It first configures an Apache
 * HttpClient with pooled connections, a socket timeout, credentials or a bearer header, connection
 * limits and an optional proxy. It then resolves the instance sticky cookie on the calling thread,
 * checks server API compatibility, and fetches a CSRF token, in that order. The result is a
 * ClientContext holding the client, the token, the cookie and the shared daemon-thread pool on
 * which every asynchronous step here runs.
 */
package oracle.pgx.api;

import com.fasterxml.jackson.core.JsonParseException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import oracle.pgx.api.admin.Control;
import oracle.pgx.api.internal.ApiProvider;
import oracle.pgx.api.internal.Core;
import oracle.pgx.api.internal.PgxRealmClient;
import oracle.pgx.api.internal.ProxyServer;
import oracle.pgx.client.PgxRemoteRequest;
import oracle.pgx.client.RemoteControlImpl;
import oracle.pgx.client.RemoteCoreImpl;
import oracle.pgx.client.RemoteUtils;
import oracle.pgx.common.VersionInfo;
import oracle.pgx.common.marshalers.GenericMarshaler;
import oracle.pgx.common.marshalers.Marshalers;
import oracle.pgx.common.util.CcTrace;
import oracle.pgx.common.util.DaemonThreadFactory;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.Versions;
import oracle.pgx.config.ClientConfig;
import oracle.pgx.config.StaticConfig;
import oracle.pgx.realm.client.RealmClient;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.fluent.Response;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLInitializationException;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientApiProvider implements ApiProvider {

  private static final Logger LOG = LoggerFactory.getLogger(ClientApiProvider.class);

  /**
   * The pool is created only when EXECUTOR_SERVICE is first read, through JVM class initialization
   * of this holder. It is then shared by every context this provider builds. A cached pool creates
   * threads on demand and reuses idle ones.
   */
  private static class ClientExecutorServiceHolder {
    public static final ExecutorService EXECUTOR_SERVICE = Executors
        .newCachedThreadPool(new DaemonThreadFactory("pgx-client-thread"));
  }

  @Override
  public PgxFuture<Control> createControl(ClientConfig config, RealmClient realmClient) {
    // On Java 1.7 runtimes with no https.protocols system property, the configured TLS version is
    // written into that JVM-wide property before any connection is made. An existing value is left
    // as is. Only createControl does this; createCore does not.
    if (System.getProperty("java.version").startsWith("1.7.")
        && System.getProperty("https.protocols") == null) {
      System.setProperty("https.protocols", config.getTlsVersion());
    }

    // Each thenApply runs only if the version check and token fetch completed normally. A failure
    // in either step therefore reaches the caller as an exceptionally completed future.
    return createClientContext(config, realmClient)
        .thenApply(RemoteControlImpl::new)
        .thenApply(CcTrace.enableControlTracingIfConfigured(config));
  }

  @Override
  public PgxFuture<Core> createCore(ClientConfig config, RealmClient realmClient) {
    return createClientContext(config, realmClient)
        .thenApply(RemoteCoreImpl::new)
        .thenApply(CcTrace.enableCoreTracingIfConfigured(config));
  }

  @Override
  public ProxyServer createProxyServer() {
    // Always throws, because this provider builds only remote clients.
    throw new UnsupportedOperationException(
        "ClientApiProvider does not support the creation of ProxyServer");
  }

  private static final PgxFuture<ClientContext> createClientContext(ClientConfig config,
      RealmClient realmClient) {
    // SO_TIMEOUT bounds how long a read on a connection waits for data, and its value comes from
    // the remote future timeout setting.
    HttpClientBuilder httpClientBuilder = HttpClientBuilder.create()
        .setConnectionManager(createConnectionManager())
        .setDefaultSocketConfig(SocketConfig.custom()
            .setSoTimeout(config.getRemoteFutureTimeout()).build());

    try {
      // An explicit username and password go into a credentials provider scoped to the base URL's
      // host and port. Otherwise, if the URL has no user info, every request carries an
      // Authorization header whose bearer token is asked from the realm client each time the
      // header is read. If the URL does contain user info, neither is set.
      if (config.getUsername() != null && config.getPassword() != null) {
        httpClientBuilder.setDefaultCredentialsProvider(createCredentialsProvider(config));
      } else if (!urlContainsUsernamePassword(config.getCleanedBaseUrl())) {
        MutableAuthHeader mutableAuthHeader = new MutableAuthHeader(realmClient::getToken);
        httpClientBuilder.setDefaultHeaders(Collections.singleton(mutableAuthHeader));
      }
    } catch (MalformedURLException e) {
      // A base URL that java.net.URL cannot parse ends here as a failed future rather than as a
      // thrown exception.
      return PgxFuture.exceptionallyCompletedFuture(new IllegalArgumentException(
          ErrorMessages.getMessage("INVALID_URL_SYNTAX", config.getCleanedBaseUrl()), e));
    }

    // The same limit applies per route and in total, so with a single server route the whole pool
    // can serve it.
    httpClientBuilder.setMaxConnPerRoute(config.getMaxClientHttpConnections());
    httpClientBuilder.setMaxConnTotal(config.getMaxClientHttpConnections());

    setProxy(config, httpClientBuilder);

    // build client
    HttpClient httpClient = httpClientBuilder.build();

    // Determine the sticky cookie
    Cookie instanceStickyCookie = getInstanceStickyCookie(realmClient, config, httpClient);

    // The CSRF request is sent only after the version check succeeds, and the context is built
    // from the token that request yields.
    return versionCheck(config, httpClient, instanceStickyCookie)
        .thenCompose(arg -> getCsrfToken(config, httpClient, instanceStickyCookie))
        .thenApply(csrfToken -> new ClientContext(config, httpClient,
            ClientExecutorServiceHolder.EXECUTOR_SERVICE, csrfToken, instanceStickyCookie));
  }

  /**
   * Reuses a cookie the realm client already holds. Otherwise, only a PgxRealmClient triggers a
   * synchronous isRunning request, and the result, which may be null, is stored back on it. Other
   * realm clients yield null, and later requests then carry no sticky cookie.
   */
  private static Cookie getInstanceStickyCookie(RealmClient realmClient, ClientConfig config,
      HttpClient httpClient) {
    Cookie cookie = realmClient.getPgxInstanceStickyCookie();
    if (cookie != null) { // shortcut: already set
      return cookie;
    }
    if (!(realmClient instanceof PgxRealmClient)) {
      return null;
    }

    // for PgxRealmClient, make a request to the isRunning endpoint
    cookie = getPgxInstanceStickyCookie(config, httpClient);
    ((PgxRealmClient) realmClient).setInstanceStickyCookie(cookie);
    return cookie;
  }

  private static Cookie getPgxInstanceStickyCookie(ClientConfig config, HttpClient httpClient) {
    // Synchronous GET on the calling thread, with a fresh cookie store that captures the cookies
    // the server sets. The entity is consumed so the pooled connection can be released. An
    // IOException is rethrown as IllegalStateException directly from createClientContext, not
    // through the future.
    String isRunningUrl = config.getCleanedBaseUrl() + "/isRunning";
    CookieStore cookieStore = new BasicCookieStore();
    try {
      HttpResponse response = Executor.newInstance(httpClient)
          .use(cookieStore)
          .execute(Request.Get(isRunningUrl))
          .returnResponse();
      EntityUtils.consume(response.getEntity());
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }

    // Returns the first cookie named PGX_INSTANCE_STICKY_COOKIE, or null when the server set none.
    for (Cookie cookie : cookieStore.getCookies()) {
      if (cookie.getName().equals("PGX_INSTANCE_STICKY_COOKIE")) {
        LOG.debug("reading client sticky cookie {} from request", cookie.getValue());
        return cookie;
      }
    }

    return null;
  }

  private static boolean urlContainsUsernamePassword(String baseUrl) throws MalformedURLException {
    return new URL(baseUrl).getUserInfo() != null;
  }

  private static void setProxy(ClientConfig config, HttpClientBuilder httpClientBuilder) {
    if (StaticConfig.get().isRelease()) {
      return;
    }
    if (System.getenv("ZAP_HTTP_PROXY") != null) {
      URI httpProxy = URI.create(System.getenv("ZAP_HTTP_PROXY"));
      HttpHost httpHost = new HttpHost(httpProxy.getHost(), httpProxy.getPort(),
          httpProxy.getScheme());
      LOG.info("setting up zap http proxy: {}", httpProxy);
      httpClientBuilder.setProxy(httpHost);
    }
  }

  private static CredentialsProvider createCredentialsProvider(ClientConfig config)
      throws MalformedURLException {
    CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
    Credentials credentials = new UsernamePasswordCredentials(
        config.getUsername(), config.getPassword());
    URL url = new URL(config.getCleanedBaseUrl());
    LOG.debug("creating credentials provider for host {} on port {} (username {})", url.getHost(),
        url.getPort(),
        config.getUsername());
    // url.getPort() is -1 when the URL names no port, and AuthScope treats -1 as any port. The
    // credentials are then offered to that host on every port.
    AuthScope authScope = new AuthScope(url.getHost(), url.getPort());
    credentialsProvider.setCredentials(authScope, credentials);
    return credentialsProvider;
  }

  /**
   * HTTPS prefers the system socket factory, which reads the standard javax.net.ssl system
   * properties. If that fails to initialize, a TLS context with default key and trust managers is
   * tried, and if that fails too, the library's default factory is used.
   */
  private static final HttpClientConnectionManager createConnectionManager() {
    SSLConnectionSocketFactory factory = null;
    try {
      factory = SSLConnectionSocketFactory.getSystemSocketFactory();
    } catch (SSLInitializationException ex) {
      try {
        SSLContext sslcontext = SSLContext.getInstance("TLS");
        sslcontext.init(null, null, null);
        factory = new SSLConnectionSocketFactory(sslcontext);
      } catch (SecurityException | KeyManagementException | NoSuchAlgorithmException e) {
        // ignore
      }
    }

    // The registry maps URI schemes to socket factories, and the pooling manager looks up the
    // factory by scheme for each new connection.
    Registry<ConnectionSocketFactory> sfr =
        RegistryBuilder.<ConnectionSocketFactory>create()
            .register("http", PlainConnectionSocketFactory.getSocketFactory())
            .register(
                "https",
                factory != null ? factory : SSLConnectionSocketFactory.getSocketFactory())
            .build();
    return new PoolingHttpClientConnectionManager(sfr);
  }

  private static PgxFuture<Void> versionCheck(ClientConfig config, HttpClient httpClient,
      Cookie clientStickyCookie) {
    // Runs on the shared pool and compares the PGX_CLIENT API version with the server's. An
    // incompatible pair fails the future with VERSION_MISMATCH_SERVER. A compatible pair that
    // differs, ignoring case, is only logged as a warning.
    return asyncRequest(() -> {
      VersionInfo clientVersionInfo = VersionInfo.getInstance("PGX_CLIENT");
      String clientApiVersion = clientVersionInfo.getApiVersion();
      VersionInfo serverVersionInfo = getServerVersionInfo(config, httpClient, clientStickyCookie);
      String serverApiVersion = serverVersionInfo.getApiVersion();
      if (!Versions.isCompatible(clientApiVersion, serverApiVersion,
          StaticConfig.get().isEnablePluginVersionChecks())) {
        throw new IllegalArgumentException(ErrorMessages.getMessage("VERSION_MISMATCH_SERVER",
            serverApiVersion, clientApiVersion));
      } else if (clientApiVersion != null && serverApiVersion != null
          && !clientApiVersion.equalsIgnoreCase(serverApiVersion)) {
        // compatible but differing versions are just logged
        LOG.warn("detected version mismatch between client (" + clientApiVersion
            + ") and server (" + serverApiVersion + ") api versions");
      }
      // The Void future carries no value; normal completion alone signals that the versions are
      // acceptable.
      return null;
    });
  }

  private static VersionInfo getServerVersionInfo(ClientConfig config, HttpClient httpClient,
      Cookie clientStickyCookie)
      throws RemoteUtils.RequestPendingException, IOException {
    // The sticky cookie is attached only when one was resolved, so this request carries the same
    // instance cookie as the requests that follow.
    String versionUrl = config.getCleanedBaseUrl() + "/version?extendedInfo=true";
    LOG.debug("checking server version from {}", versionUrl);

    Executor executor = Executor.newInstance(httpClient);
    if (clientStickyCookie != null) {
      CookieStore cookieStore = new BasicCookieStore();
      cookieStore.addCookie(clientStickyCookie);
      executor.use(cookieStore);
    }
    Response response = executor.execute(Request.Get(versionUrl));

    // get response
    HttpResponse httpResponse = response.returnResponse();

    HttpEntity entity = httpResponse.getEntity();
    // The body is read before the status is checked so that it can be included in the error
    // messages below.
    String json = EntityUtils.toString(entity);
    ContentType contentType = ContentType.get(entity);

    int status = httpResponse.getStatusLine().getStatusCode();
    // A 202 throws RequestPendingException. Any other non-200 status, or a 200 whose MIME type is
    // not application/json, fails with the base URL, the status or content type, and the raw body.
    if (status == 202) {
      // 202 Accepted: the server has not finished the request yet
      throw new RemoteUtils.RequestPendingException();
    } else if (status != 200) {
      throw new IllegalStateException(ErrorMessages.getMessage("FAILED_TO_CONNECT_WRONG_STATUS",
          config.getCleanedBaseUrl(), status, json));
    } else if (!contentType.getMimeType().equals(ContentType.APPLICATION_JSON.getMimeType())) {
      throw new IllegalStateException(ErrorMessages.getMessage(
          "FAILED_TO_CONNECT_WRONG_CONTENT_TYPE", config.getCleanedBaseUrl(), contentType, json));
    }

    // A body that is not valid JSON fails with FAILED_TO_CONNECT, carrying the body and the parse
    // error.
    try {
      GenericMarshaler<VersionInfo> marshaler = new GenericMarshaler<>(VersionInfo.class);
      return marshaler.unmarshal(json);
    } catch (JsonParseException e) {
      throw new IllegalStateException(
          ErrorMessages.getMessage("FAILED_TO_CONNECT", config.getCleanedBaseUrl(), json), e);
    }
  }

  private static PgxFuture<String> getCsrfToken(ClientConfig config, HttpClient httpClient,
      Cookie clientStickyCookie) {
    // The token is taken from a cookie, not from the body. RemoteUtils.parse with the void
    // marshaler handles the /token response, and then the store is scanned for _csrf_token. If
    // that cookie is missing, the future fails.
    return asyncRequest(() -> {
      String tokenUrl = config.getCleanedBaseUrl() + "/token";
      LOG.debug("requesting CSRF token from {}", tokenUrl);

      CookieStore cookieStore = new BasicCookieStore();
      if (clientStickyCookie != null) {
        cookieStore.addCookie(clientStickyCookie);
      }
      Executor fluentExecutor = Executor.newInstance(httpClient)
          .use(cookieStore);

      RemoteUtils.parse(fluentExecutor.execute(Request.Get(tokenUrl)), Marshalers.VOID_MARSHALER);

      for (Cookie cookie : cookieStore.getCookies()) {
        if (cookie.getName().equals("_csrf_token")) {
          return cookie.getValue();
        }
      }
      throw new IllegalStateException("server did not set CSRF cookie");
    });
  }

  private static <T> PgxFuture<T> asyncRequest(PgxRemoteRequest<T> request) {
    // Every remote step in this class goes through this one pool.
    return RemoteUtils.asyncRequest(ClientExecutorServiceHolder.EXECUTOR_SERVICE, request);
  }
}
