/*
 * Completes a PgxFuture with a value fetched over HTTP from a server-side task identified by
 * remoteFuturePath and futureUuid. A fetch task runs on executorService. In blocking mode the task
 * requests value directly; in async-polling mode it first polls the status URI until the status
 * reports completed, then requests value. Every request carries the x-future-id header set by
 * prepareRequest. The shared handlers either complete the future exceptionally or tell the loop to
 * retry, which happens after a pending answer or a socket timeout. cancel sends a DELETE with the
 * CSRF token and records the cancellation locally only once the server returns true.
 */
package oracle.pgx.client;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import oracle.pgx.api.MalformedQueryException;
import oracle.pgx.api.PgxFuture;
import oracle.pgx.common.AsyncStatus;
import oracle.pgx.common.IllegalEnumConstantException;
import oracle.pgx.common.marshalers.Marshaler;
import oracle.pgx.common.marshalers.Marshalers;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.InteractionMode;

import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.fluent.Response;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A remote future to access server-side running tasks over HTTP.
 *
 * @param <T> type the future will contain; must be consistent with the marshaler
 */
public class PgxRemoteFuture<T> extends PgxFuture<T> {
  /**
   * Logger object for this class
   */
  private static final Logger LOG = LoggerFactory.getLogger(PgxRemoteFuture.class);

  /**
   * Sends every request, retries included; each retry loop re-executes the same Request object.
   */
  private final Executor httpExecutor;
  /**
   * Runs the fetch task, so the constructor and startFetchRemote return without waiting for the
   * value.
   */
  private final ExecutorService executorService;
  /**
   * Used only by cancel, where it is sent as the _csrf_token query parameter.
   */
  private final String csrfToken;
  /**
   * value is resolved against this URI, so it needs a trailing slash: .../futures/abc/ gives
   * .../futures/abc/value, but .../futures/abc gives .../futures/value.
   */
  private final URI remoteFuturePath;
  private final String futureUuid;
  /**
   * Decodes the value response into T; cancel uses the boolean marshaler instead.
   */
  private final Marshaler<T> marshaler;
  /**
   * Sleep before retrying after a pending answer; 0 retries immediately.
   */
  private final int pendingRetryMillis;
  /**
   * Read and written under this object's lock: both fetch methods set it, a confirmed cancel
   * clears it, and startFetchRemote refuses to run while it is set.
   */
  private boolean started;
  /**
   * Once true, isCancelled answers without a network call.
   */
  private boolean successfullyCancelled;

  /**
   * Creates a remote future. Will auto-start remote fetching when {@code autostart} is true
   *
   * @param httpExecutor      http executor
   * @param executorService   executorService executor
   * @param csrfToken         csrf token sent when cancelling
   * @param remoteFuturePath  the (remote) task path
   * @param futureUuid        id of the remote future, sent as {@code x-future-id} header
   * @param marshaler         how to marshal/unmarshall the type
   * @param pendingRetryMillis
   *                          in case the result is not cached on the other side can be used to specify how often will this client poll for its value.
   * @param autostart         whether to autostart
   * @param interactionMode   interaction mode
   */
  public PgxRemoteFuture(
      final Executor httpExecutor,
      final ExecutorService executorService,
      final String csrfToken,
      final URI remoteFuturePath,
      final String futureUuid,
      final Marshaler<T> marshaler,
      final int pendingRetryMillis,
      final boolean autostart,
      final InteractionMode interactionMode
      ) {
    // With autostart false nothing is fetched until startFetchRemote is called.
    this.httpExecutor = httpExecutor;
    this.executorService = executorService;
    this.csrfToken = csrfToken;
    this.remoteFuturePath = remoteFuturePath;
    this.futureUuid = futureUuid;
    this.marshaler = marshaler;
    this.pendingRetryMillis = pendingRetryMillis;
    // Checked after the field assignments, so a missing id fails construction even when autostart
    // is false.
    if (futureUuid == null) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("PARAMETER_IS_REQUIRED", "futureUuid"));
    }
    this.started = false;
    this.successfullyCancelled = false;

    // Only ASYNC_POLLING and BLOCKING are handled; any other mode, null included, throws
    // IllegalEnumConstantException, but only when autostart is true.
    if (autostart) {
      if (interactionMode == InteractionMode.ASYNC_POLLING) {
        fetchRemoteResultAsync();
      } else if (interactionMode == InteractionMode.BLOCKING) {
        fetchRemoteResult();
      } else {
        throw new IllegalEnumConstantException(interactionMode);
      }
    }
  }

  /**
   * Always takes the blocking fetch path, even for a future created for async polling; a second
   * call throws, unless a confirmed cancel has cleared started in between.
   */
  public synchronized void startFetchRemote() throws IllegalStateException {
    if (started) {
      throw new IllegalStateException("We already started fetching the remote result.");
    } else {
      fetchRemoteResult();
    }
  }

  /**
   * Re-sends the same GET until a value is parsed or a handler says stop. Failures in sending go
   * to the outer handler, where a socket timeout retries at once. Failures in parsing go to the
   * inner handler, where a pending answer sleeps pendingRetryMillis and then retries.
   */
  public void executeRequest(URI uri) {
    Request request = prepareRequest(Request.Get(uri));
    boolean retry;
    do {
      try {
        Response httpResponse = httpExecutor.execute(request);
        try {

          T value = RemoteUtils.parse(httpResponse, marshaler);
          complete(value);
          retry = false;
        } catch (Exception e) {
          retry = handleParsingExceptions(e);
        }
      } catch (Exception e) {
        retry = handleRequestExecutionExceptions(e, request);
      }
    } while (retry);
  }

  /**
   * Blocking mode: the task asks for value straight away, and any pending answers are retried by
   * the executeRequest loop.
   */
  private synchronized void fetchRemoteResult() {
    started = true;
    Runnable fetchTask = () -> {
      URI uri = remoteFuturePath.resolve("value");
      executeRequest(uri);
    };

    // Schedule the request for the future result
    executorService.execute(fetchTask);
  }

  @Override
  public synchronized boolean cancel(boolean mayInterruptIfRunning) {
    URI cancelUri = remoteFuturePath.resolve("");
    try {
      // Only a parsed true from the server counts as success; each failure path logs and returns
      // false without changing local state or the future.
      URIBuilder builder = new URIBuilder(cancelUri);
      builder.addParameter("_csrf_token", this.csrfToken);
      Request request = prepareRequest(Request.Delete(builder.build()));

      Response cancelResponse = this.httpExecutor.execute(request);

      Boolean canceled;
      try {
        canceled = RemoteUtils.parse(cancelResponse, Marshalers.BOOLEAN_MARSHALER);
        if (!canceled) {
          LOG.warn("Canceling the RemoteFuture returned false.");
          return false;
        }
      } catch (RemoteUtils.RequestPendingException | IOException e) {
        LOG.error("HTTP response parsing error", e);
        return false;
      } catch (ExecutionException e) {
        LOG.error("received serialized exception", e.getCause());
        return false;
      }
    } catch (URISyntaxException e) {
      LOG.error("could not build URI to delete future", e);
      return false;
    } catch (IOException e) {
      LOG.error("HTTP/network error", e);
      return false;
    }

    // Local state changes only after the server confirms; the result of the superclass cancel is
    // returned.
    started = false;
    successfullyCancelled = true;
    LOG.debug("Remote future {} has been successfully cancelled", remoteFuturePath.resolve(""));
    return super.cancel(mayInterruptIfRunning);
  }

  @Override
  public synchronized boolean isCancelled() {
    // Check if the future is marked as successfully cancelled to avoid unnecessary http requests
    if (successfullyCancelled) {
      LOG.debug("Remote future {} has been successfully cancelled", remoteFuturePath.resolve(""));
      return true;
    }

    // Without the local flag, asks the server for the task status at remoteFuturePath and treats
    // only progress ABORTED as cancelled, caching that answer.
    Request request = prepareRequest(Request.Get(remoteFuturePath));

    boolean retry = false;
    do {
      try {
        Response httpResponse = httpExecutor.execute(request);
        try {
          AsyncStatus asyncStatus = RemoteUtils.parseAsyncStatus(httpResponse);
          retry = false;
          LOG.debug("Future id {}", asyncStatus.getId());
          // The progress string is upper-cased first, so aborted maps to ABORTED; an unknown name
          // throws IllegalArgumentException, which the inner catch sends to
          // handleParsingExceptions, completing the future exceptionally and returning false.
          AsyncStatus.Progress progress = AsyncStatus.Progress.valueOf(asyncStatus.getProgress().toUpperCase());
          if (progress == AsyncStatus.Progress.ABORTED) {
            successfullyCancelled = true;
            return true;
          }
        } catch (Exception e) {
          retry = handleParsingExceptions(e);
        }
      } catch (Exception e) {
        retry = handleRequestExecutionExceptions(e, request);
      }
    } while (retry);
    return false;
  }

  /**
   * Non-blocking getter for the future
   */
  private synchronized void fetchRemoteResultAsync() {
    // Sets started before scheduling, as the blocking path does; the task then polls status and
    // only afterwards requests value.
    this.started = true;
    Runnable fetchTask = () -> {
      // Blocks this pool thread until the status reports completed or a handler stops the loop;
      // the returned status is not used.
      pollFutureStatus(this.remoteFuturePath);
      URI uri = remoteFuturePath.resolve("value");
      executeRequest(uri);
    };

    // Schedule the request for the future result
    executorService.execute(fetchTask);
  }

  /**
   * Re-sends the same status GET, sleeping getIntervalToPoll milliseconds after each incomplete
   * answer; an interruption completes the future exceptionally and ends polling. Returns the last
   * parsed status, or null if none was parsed.
   */
  private AsyncStatus pollFutureStatus(URI statusUri) {
    AsyncStatus retAsyncStatus = null;
    boolean retry;
    Request request = prepareRequest(Request.Get(statusUri));
    do {
      try {
        Response httpResponse = httpExecutor.execute(request);
        try {
          retAsyncStatus = RemoteUtils.parseAsyncStatus(httpResponse);

          retry = !retAsyncStatus.getCompleted();
          if (retry) {
            try {
              Thread.sleep(retAsyncStatus.getIntervalToPoll());
            } catch (InterruptedException ie) {
              LOG.error("Got interrupted while waiting for retry", ie);
              completeExceptionally(ie);
              retry = false;
            }
          }
        } catch (Exception e) {
          retry = handleParsingExceptions(e);
        }
      } catch (Exception e) {
        retry = handleRequestExecutionExceptions(e, request);
      }
    } while (retry);
    return retAsyncStatus;
  }

  /**
   * Attaches futureUuid as x-future-id and returns the same mutated Request; the debug log is
   * written before the header is added.
   */
  private Request prepareRequest(Request request) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Requesting {}", request.toString());
    }
    request.addHeader("x-future-id", futureUuid);
    return request;
  }

  /**
   * Handles failures after a response arrived. Only RequestPendingException retries, after
   * sleeping pendingRetryMillis. ExecutionException completes the future with its cause and keeps
   * MalformedQueryException out of the error log. IOException and every other type complete the
   * future with the exception itself.
   */
  private boolean handleParsingExceptions(Throwable ex) {
    boolean retry;
    if (ex instanceof IOException) {
      LOG.error("HTTP response parsing error", ex);
      completeExceptionally(ex);
      retry = false;
    } else if (ex instanceof RemoteUtils.RequestPendingException) {
      LOG.trace("got 202 - will retry again after {} milliseconds", pendingRetryMillis);
      retry = true;
      try {
        Thread.sleep(pendingRetryMillis);
      } catch (InterruptedException ie) {
        LOG.error("Got interrupted while waiting for retry", ie);
        completeExceptionally(ie);
        retry = false;
      }
    } else if (ex instanceof ExecutionException) {
      if (!(ex.getCause() instanceof MalformedQueryException)) {
        LOG.error("received serialized exception", ex.getCause());
      }
      completeExceptionally(ex.getCause());
      retry = false;
    } else {
      LOG.error("caught exception", ex);
      completeExceptionally(ex);
      retry = false;
    }
    return retry;
  }

  /**
   * Handles failures in sending. SocketTimeoutException retries at once with no delay, and it must
   * be tested before IOException because it is a subclass. Other IOExceptions complete the future
   * exceptionally. Any other exception type returns false without completing the future.
   */
  private boolean handleRequestExecutionExceptions(Exception ex, Request request) {
    boolean retry = false;
    if (ex instanceof SocketTimeoutException) {
      LOG.debug("Ran into HTTP timeout, retry instantly. Request: {}", request.toString());
      retry = true;
    } else if (ex instanceof IOException) {
      LOG.error("IO/network error", ex);
      completeExceptionally(ex);
      retry = false;
    }
    return retry;
  }
}
