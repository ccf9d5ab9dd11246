/*
 * Turns a remote request into a PgxFuture that tracks the server-side job. The constructor reads
 * the CSRF token, executor service, pending-retry interval and interaction mode from the client
 * context, and builds an HTTP executor and an HttpRequestExecutor for the base URL. execute()
 * calls request(), then wraps the returned status location and future UUID in a PgxRemoteFuture
 * built from those same settings. Any failure on the way comes back as an exceptionally completed
 * future rather than being thrown.
 */
package oracle.pgx.client;

import static java.lang.Thread.currentThread;
import static oracle.pgx.api.PgxFuture.exceptionallyCompletedFuture;
import static oracle.pgx.client.RemoteUtils.newHttpExecutor;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import oracle.pgx.api.ClientContext;
import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.SessionContext;
import oracle.pgx.common.marshalers.Marshaler;
import oracle.pgx.config.InteractionMode;

import org.apache.http.client.fluent.Executor;

public abstract class AbstractAsyncRequest<T> implements PgxRemoteRequest<RemoteResponse> {
    private final Marshaler<T> marshaler;
    private final String csrfToken;
    private final ExecutorService executorService;
    private final Executor httpExecutor;
    private final int remoteFuturePendingRetryInterval;
    private final InteractionMode interactionMode;
    private final HttpRequestExecutor httpRequestExecutor;

    /**
     * isControl only reaches the HttpRequestExecutor; the CSRF token goes both into the HTTP
     * executor and into the stored field.
     */
    AbstractAsyncRequest(ClientContext context, Marshaler<T> marshaler, String baseUrl, SessionContext sessionContext, boolean isControl) {
        this.marshaler = marshaler;
        this.csrfToken = context.getCsrfToken();
        this.executorService = context.getExecutorService();
        this.httpExecutor = newHttpExecutor(context.getHttpClient(), baseUrl, sessionContext, context.getCsrfToken(), context.getClientStickyCookie());
        this.remoteFuturePendingRetryInterval = context.getConfig().getRemoteFuturePendingRetryInterval();
        this.interactionMode = context.getConfig().getClientServerInteractionMode();
        this.httpRequestExecutor = new HttpRequestExecutor(httpExecutor, csrfToken, isControl, baseUrl);
    }

    protected Executor getHttpExecutor() {
        return httpExecutor;
    }

    /**
     * Never throws: the caller always gets a future, either tracking the server job or already
     * failed.
     */
    final PgxFuture<T> execute() {
        try {
            RemoteResponse response = request();
            return new PgxRemoteFuture<>(httpExecutor, executorService, csrfToken, response.getStatusLocation(), response.getFutureUuid(),
                marshaler,
                remoteFuturePendingRetryInterval,
                true, interactionMode
            );
        } catch (ExecutionException e) {
            // The ExecutionException only wraps the real failure, so its cause is what the future
            // carries.
            return exceptionallyCompletedFuture(e.getCause());
        } catch (InterruptedException e) {
            // Throwing InterruptedException clears the thread's interrupt flag, so it is set again
            // for code further up the stack.
            currentThread().interrupt();
            return exceptionallyCompletedFuture(e);
        } catch (Throwable e) {
            // Catching Throwable also covers Errors, so every failure reaches the caller through
            // the returned future.
            return exceptionallyCompletedFuture(e);
        }
    }

    HttpRequestExecutor getHttpRequestExecutor() {
        return httpRequestExecutor;
    }
}
