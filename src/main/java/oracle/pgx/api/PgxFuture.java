package oracle.pgx.api;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;

/**
 * A CompletableFuture whose dependent stages are PgxFutures too.
 *
 * @param <T> the type of the value
 */
public class PgxFuture<T> extends CompletableFuture<T> {

  public static <U> PgxFuture<U> completedFuture(U value) {
    PgxFuture<U> future = new PgxFuture<>();
    future.complete(value);
    return future;
  }

  public static <U> PgxFuture<U> exceptionallyCompletedFuture(Throwable cause) {
    PgxFuture<U> future = new PgxFuture<>();
    future.completeExceptionally(cause);
    return future;
  }

  /**
   * Done when all the given futures are; failed as soon as one of them fails.
   */
  public static PgxFuture<Void> allOf(List<? extends CompletableFuture<?>> futures) {
    PgxFuture<Void> all = new PgxFuture<>();
    CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[0])).whenComplete((unused, cause) -> {
      if (cause == null) {
        all.complete(null);
      } else {
        all.completeExceptionally(cause);
      }
    });
    return all;
  }

  /**
   * Completes other with this future's value or failure, once this one is done.
   */
  public void thenComplete(PgxFuture<T> other) {
    whenComplete((value, cause) -> {
      if (cause == null) {
        other.complete(value);
      } else {
        other.completeExceptionally(cause);
      }
    });
  }

  @Override
  public <U> PgxFuture<U> newIncompleteFuture() {
    return new PgxFuture<>();
  }

  @Override
  public <U> PgxFuture<U> thenApply(Function<? super T, ? extends U> fn) {
    return (PgxFuture<U>) super.thenApply(fn);
  }

  @Override
  public <U> PgxFuture<U> thenCompose(Function<? super T, ? extends CompletionStage<U>> fn) {
    return (PgxFuture<U>) super.thenCompose(fn);
  }
}
