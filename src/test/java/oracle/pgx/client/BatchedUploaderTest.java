/*
 * Drives uploadBatched over the ints 0 to 9. The upload function records each batch that succeeds
 * and fails the ones the predicate picks. Only IllegalStateException counts as retryable, so each
 * test shows how batches split or the upload aborts.
 */
package oracle.pgx.client;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import oracle.pgx.api.PgxFuture;

import org.junit.jupiter.api.Test;

class BatchedUploaderTest {
  private final List<Integer> source = IntStream.range(0, 10).boxed().toList();
  private final List<List<Integer>> uploaded = new ArrayList<>();

  // only IllegalStateException is retryable
  private PgxFuture<Void> upload(int batchSize, Predicate<List<Integer>> fails, RuntimeException failure) {
    return BatchedUploader.uploadBatched(batchSize, source, IllegalStateException.class::isInstance, batch -> {
      if (fails.test(batch)) {
        return PgxFuture.exceptionallyCompletedFuture(failure);
      }
      // Copies the batch so the record does not depend on the list object the uploader passes in.
      uploaded.add(new ArrayList<>(batch));
      return PgxFuture.completedFuture(null);
    });
  }

  @Test
  void uploadsAllBatches() throws Exception {
    upload(4, batch -> false, null).get(5, SECONDS);
    assertEquals(List.of(List.of(0, 1, 2, 3), List.of(4, 5, 6, 7), List.of(8, 9)), uploaded);
  }

  @Test
  void retryableFailureHalvesBatch() throws Exception {
    upload(5, batch -> batch.size() > 2, new IllegalStateException()).get(5, SECONDS);
    // The expected order matches splitting a failed batch with the larger half first. [0..4] fails
    // and [0,1,2] fails again, giving [0,1] and [2], then [3,4]. The second five go the same way.
    assertEquals(List.of(List.of(0, 1), List.of(2), List.of(3, 4), List.of(5, 6), List.of(7), List.of(8, 9)),
        uploaded);
  }

  @Test
  void failureOfSingleElementAborts() {
    RuntimeException failure = new IllegalStateException();
    PgxFuture<Void> future = upload(4, batch -> batch.contains(3), failure);
    assertSame(failure, assertThrows(ExecutionException.class, () -> future.get(5, SECONDS)).getCause());
    // [0..3] fails and splits. [0,1] passes, [2,3] fails, and [2] passes. [3] alone cannot split,
    // so its exception ends the upload unchanged and 4 to 9 are never sent.
    assertEquals(List.of(List.of(0, 1), List.of(2)), uploaded);
  }

  @Test
  void refusedFailureAbortsRest() {
    RuntimeException failure = new UnsupportedOperationException();
    PgxFuture<Void> future = upload(4, batch -> batch.contains(4), failure);
    assertSame(failure, assertThrows(ExecutionException.class, () -> future.get(5, SECONDS)).getCause());
    // UnsupportedOperationException is not retryable, so the failing [4..7] is not split and only
    // the first batch is uploaded.
    assertEquals(List.of(List.of(0, 1, 2, 3)), uploaded);
  }
}
