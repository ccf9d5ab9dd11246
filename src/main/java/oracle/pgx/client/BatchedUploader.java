/*
 * Splits a list into consecutive batches of batchSize and hands each to a BatchTask; all tasks
 * share one abort flag. upload() starts every batch and returns a future that finishes once every
 * batch, including any halves retried after failures, has finished.
 */
package oracle.pgx.client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.Predicate;

import oracle.pgx.api.PgxFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchedUploader<T> {
    private static final Logger LOG = LoggerFactory.getLogger(BatchedUploader.class);

    private final int batchSize;
    private final List<T> sourceList;
    private final Function<List<T>, PgxFuture<?>> uploadFunction;
    private final Predicate<Throwable> retryPredicate;

    public BatchedUploader(int initialBatchSize,
                           List<T> sourceList,
                           Function<List<T>, PgxFuture<?>> uploadFunction,
                           Predicate<Throwable> retryPredicate) {
        this.batchSize = initialBatchSize;
        this.sourceList = sourceList;
        this.uploadFunction = uploadFunction;
        this.retryPredicate = retryPredicate;
    }

    public PgxFuture<Void> upload() {
        List<BatchTask<T>> tasks = createInitialListOfBatchTasks();
        return BatchTask.scheduleUploadTasks(tasks);
    }

    public List<BatchTask<T>> createInitialListOfBatchTasks() {
        // The capacity is only a sizing hint; batchSize must be positive, since 0 fails this
        // division and would also stop the loop from advancing.
        List<BatchTask<T>> tasks = new ArrayList<>(sourceList.size() / batchSize);

        int listSize = sourceList.size();
        // A new flag per call, so an abort in one upload run does not affect another run.
        AtomicBoolean globalAbortFlag = new AtomicBoolean(false);
        // Example: 10 elements with batchSize 4 give [0,4), [4,8) and [8,10); an empty list gives
        // no tasks and upload completes at once.
        for (int fromSplit = 0; fromSplit < listSize; fromSplit += batchSize) {
            int toSplit = fromSplit + batchSize;
            if (toSplit > listSize) {
                toSplit = listSize;
            }
            List<T> batch = sourceList.subList(fromSplit, toSplit);

            BatchTask<T> task = new BatchTask<>(batch, uploadFunction, retryPredicate, globalAbortFlag);
            LOG.debug("creating initial {}", task);
            tasks.add(task);
        }
        return tasks;
    }

    /**
     * Takes retryPredicate before uploadFunction, the reverse of the constructor's order.
     */
    public static <T> PgxFuture<Void> uploadBatched(int initialBatchSize, List<T> inputList, Predicate<Throwable> retryPredicate,
                                                    Function<List<T>, PgxFuture<?>> uploadFunction) {

        return new BatchedUploader<>(initialBatchSize,
                inputList,
                uploadFunction,
                retryPredicate
        ).upload();
    }
}
