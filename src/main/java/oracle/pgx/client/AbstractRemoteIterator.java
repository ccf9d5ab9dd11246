/*
 * Walks a remote proxy's results lazily. Elements wait in a local queue; when it runs dry, hasNext
 * asks RemoteIteratorUtils.prefetch for up to prefetchSize elements starting at
 * currentTailPosition and passes the raw response to the subclass's parseResults. A batch shorter
 * than prefetchSize marks the end, after which no more requests are made. The methods that touch
 * this state are synchronized on the iterator.
 */
package oracle.pgx.client;

import static oracle.pgx.common.util.ErrorMessages.getMessage;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;

import oracle.pgx.api.internal.ProxyException;

import org.apache.http.client.fluent.Executor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Iterator over elements that are fetched in batches from a remote proxy.
 */
public abstract class AbstractRemoteIterator<T> implements Iterator<T> {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractRemoteIterator.class);

    private final Queue<T> elementCache;
    private final Executor httpExecutor;
    private final String requestUrl;
    private final String proxyId;
    private boolean hasReachedEnd = false;
    /**
     * Offset of the next element to request, equal to the number of elements fetched so far.
     */
    private int currentTailPosition = 0;
    protected final int prefetchSize;


    public AbstractRemoteIterator(Executor httpExecutor, String requestUrl, String proxyId, int prefetchSize) {
        this.httpExecutor = httpExecutor;
        this.requestUrl = requestUrl;
        this.proxyId = proxyId;
        this.prefetchSize = prefetchSize;
        this.elementCache = new LinkedList<>();
    }

    /**
     * Called only from hasNext when the queue is empty; calling it after the end was reached
     * throws instead of sending a request.
     */
    private synchronized void prefetch() {
        if (hasReachedEnd) {
            throw new ProxyException(getMessage("FETCH_NO_MORE_RESULTS"));
        }

        String response;

        try {
            response = RemoteIteratorUtils.prefetch(httpExecutor, requestUrl, proxyId, currentTailPosition, prefetchSize);
            Collection<T> fetchedValues = parseResults(response);

            elementCache.addAll(fetchedValues);
            // Example with prefetchSize 100 and 250 results: requests at offsets 0, 100 and 200;
            // the third returns 50, fewer than 100, so the end is marked. With exactly 200 results
            // a third request at 200 returns 0 and marks the end.
            currentTailPosition += fetchedValues.size();

            if (fetchedValues.size() < prefetchSize) {
                hasReachedEnd = true;
            }
        } catch (IOException e) {
            // JSON parse and mapping errors are IOException subclasses, so they also end up as
            // this unchecked ProxyException.
            throw new ProxyException(getMessage("FETCH_RESULTS_COMMUNICATION_ERROR"));
        }
    }

    protected abstract Collection<T> parseResults(String jsonString) throws JsonParseException, JsonMappingException,IOException;

    @Override
    public synchronized boolean hasNext() {
        // hasNext may send a network request and can therefore throw ProxyException.
        if (elementCache.isEmpty() && hasReachedEnd) {
            return false;
        } else if (elementCache.isEmpty() && !hasReachedEnd) {
            prefetch();
        }
        // The queue can still be empty after a fetch when the last batch held no elements, so the
        // answer is taken from the queue rather than assumed.
        return !elementCache.isEmpty();
    }

    @Override
    public synchronized T next() {
        // hasNext does any needed fetch; the lock is reentrant, so calling it while already
        // holding the monitor is fine.
        if (hasNext()) {
            return elementCache.poll();
        } else {
            throw new NoSuchElementException();
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException(getMessage("CANNOT_REMOVE_COLLECTION_ELEMENT"));
    }
}
