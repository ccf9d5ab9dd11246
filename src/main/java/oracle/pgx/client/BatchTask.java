/*
 * Uploads one slice of a list through a caller-given function and, when that fails, halves the
 * slice and retries each half. All tasks of one upload share globalAbortFlag: a failure on a
 * single element, or one whose cause the retry predicate rejects, sets it. Once it is set, new
 * tasks finish at once without uploading and failing tasks stop splitting. upload() returns a
 * promise that completes once this slice, and any halves made from it, have finished.
 */
package oracle.pgx.client;

import com.google.common.base.MoreObjects;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import oracle.pgx.api.PgxFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BatchTask<T> {

    private static final Logger LOG = LoggerFactory.getLogger(BatchTask.class);

    private final List<T> elements;
    private final Function<List<T>, PgxFuture<?>> uploadFunction;
    private final Predicate<Throwable> retryPredicate;

    // a shared flag that is set once an exception occurs that is not a retryable exception or the batch size is 1
    // once the flag is set all running and pending batches are aborted
    private final AtomicBoolean globalAbortFlag;

    public BatchTask(List<T> elements, Function<List<T>, PgxFuture<?>> uploadFunction, Predicate<Throwable> retryPredicate, AtomicBoolean globalAbortFlag) {
        this.elements = elements;
        this.uploadFunction = uploadFunction;
        this.retryPredicate = retryPredicate;
        this.globalAbortFlag = globalAbortFlag;
    }

    private String getId() {
        return Integer.toHexString(System.identityHashCode(this));
    }

    public PgxFuture<Void> upload() {
        // Completes normally, so the error surfaces only through the task that set the flag.
        if (globalAbortFlag.get()) { // someone had an unrecoverable exception, let's not do anything
            LOG.debug("global abort flag is set, completing [{}] without doing anything", this);
            return PgxFuture.completedFuture(null);
        } else {
            PgxFuture<Void> promise = new PgxFuture<>();
            if (LOG.isDebugEnabled()) {
                // This listener only logs; it does not change the outcome.
                promise.whenComplete((unused, throwable) -> LOG.debug("promise of task {} completed", this));
            }
            // Success completes the promise directly; on failure splitTaskOnException completes
            // it, either exceptionally or through the halves' result.
            uploadFunction.apply(elements)
                          .thenAccept(o -> promise.complete(null))
                          .exceptionally(throwable -> {
                              splitTaskOnException(promise, throwable);
                              return null;
                          });
            return promise;
        }
    }

    public void splitTaskOnException(PgxFuture<Void> promise, Throwable throwable) {
        if (globalAbortFlag.get()) {
            LOG.debug("aborting [{}] bc. global abort flag is set", this);
            promise.completeExceptionally(throwable);
            return;
        }

        if (elements.size() == 1) {
            LOG.debug("aborting [{}] bc. batch size is already 1", this);
            globalAbortFlag.set(true);
            promise.completeExceptionally(throwable);
            return;
        }
        // The predicate is given the throwable's cause, not the throwable itself.
        if (!retryPredicate.test(throwable.getCause())) {
            LOG.debug("aborting [{}] bc. throwable is not expected for retry", this);
            globalAbortFlag.set(true);
            promise.completeExceptionally(throwable);
            return;
        }
        // now split into two halves and retry both
        int halfElements = elements.size() / 2;
        // Example: 5 elements split into [0,2) and [2,5), sizes 2 and 3; both are subList views
        // over the same list.
        List<T> list1 = elements.subList(0, halfElements);
        List<T> list2 = elements.subList(halfElements, elements.size());

        BatchTask<T> task1 = new BatchTask<>(list1, uploadFunction, retryPredicate, globalAbortFlag);
        BatchTask<T> task2 = new BatchTask<>(list2, uploadFunction, retryPredicate, globalAbortFlag);

        LOG.debug("splitting {} into {} and {}", this, task1, task2);
        // The halves' combined future completes this task's promise, so whoever waits on the first
        // task sees the result only after every nested split has finished.
        scheduleUploadTasks(Arrays.asList(task1, task2)).thenComplete(promise);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                          .add("id", getId())
                          .add("#elements", elements.size())
                          .toString();
    }

    /**
     * upload is called on every task before the combined future is returned, so all batches are
     * started before any is awaited.
     */
    public static <T> PgxFuture<Void> scheduleUploadTasks(List<BatchTask<T>> tasks) {
        return PgxFuture.allOf(tasks.stream().map(BatchTask::upload).collect(Collectors.toList()));
    }
}
