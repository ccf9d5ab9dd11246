/*
 * Sends a request whose response names a server-side future, then returns a PgxRemoteFuture that
 * fetches that future's result from a subclass-built URL. Failures come back as exceptionally
 * completed futures, not thrown.
 */
package oracle.pgx.client;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import oracle.pgx.api.ClientContext;
import oracle.pgx.api.PgxFuture;
import oracle.pgx.common.marshalers.Marshaler;
import oracle.pgx.common.pojo.FutureResponse;

import org.apache.http.client.fluent.Executor;

abstract class AbstractFutureRequest<T> implements PgxRemoteRequest<FutureResponse> {

    private final Marshaler<T>   marshaler;

    private final String           csrfToken;

    private final ExecutorService executorService;

    private final Executor         httpExecutor;

    private final int              remoteFuturePendingRetryInterval;

    AbstractFutureRequest(ClientContext context, Marshaler<T> marshaler, String baseUrl, String sessionId) {
        this.marshaler = marshaler;
        this.csrfToken = context.getCsrfToken();
        this.executorService = context.getExecutorService();
        // Built once with the session and CSRF token, then shared by the initial request and the
        // remote future.
        this.httpExecutor =
                RemoteUtils.newHttpExecutor(context.getHttpClient(), baseUrl, sessionId, context.getCsrfToken());
        this.remoteFuturePendingRetryInterval =
                context.getConfig().getRemoteFuturePendingRetryInterval();
    }

    /**
     * Gets the http executor to use when doing requests.
     *
     * @return the http executor
     */
    protected Executor getHttpExecutor() {
        return httpExecutor;
    }

    abstract String getFutureUrl(String futureId);

    final PgxFuture<T> execute() {
        try {
            FutureResponse restResponse = request();
            String url = getFutureUrl(restResponse.futureId);

            return new PgxRemoteFuture<>(
                    httpExecutor, executorService, csrfToken, url, marshaler, remoteFuturePendingRetryInterval, true);
        } catch (ExecutionException e) {
            // Unwraps the ExecutionException so callers see the underlying cause.
            return PgxFuture.exceptionallyCompletedFuture(e.getCause());
        } catch (InterruptedException e) {
            // Restores the interrupt flag, because the exception is turned into a returned future
            // instead of propagating.
            Thread.currentThread().interrupt();
            return PgxFuture.exceptionallyCompletedFuture(e);
        } catch (Throwable e) {
            // Any other failure, including one from getFutureUrl, is also reported through the
            // future.
            return PgxFuture.exceptionallyCompletedFuture(e);
        }
    }
}
