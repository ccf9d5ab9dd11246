/*
 * Serves random-access reads of PGQL result rows through a sliding window of rows fetched from the
 * server in one request. getResultRow checks whether the 1-based row number lies in the window
 * [leftBoundary, rightBoundary]. If it does not, fetchResultRows centres a new window on it and
 * clamps it to 1..maxNumResult, and buildNewBuffer keeps the rows the old and new windows share
 * and fetches only the rest. Boundaries change only after the new buffer is built, so a failed
 * fetch leaves the old window and rows in place.
 */
package oracle.pgx.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import oracle.pgql.lang.PgqlException;
import oracle.pgx.api.PgqlResultElement;
import oracle.pgx.api.internal.ProxyException;
import oracle.pgx.common.util.ErrorMessages;

import org.apache.http.client.fluent.Executor;

/**
 * Fetch the PGQL result on demand and cache the result to minimize HTTP requests to the server
 */
public class RemotePgqlResultSetBuffer {

  private Executor httpExecutor;
  private String requestUrl;
  private String resultSetProxyId;
  private List<PgqlResultElement> resultElements;
  private List<List<Object>> bufferedResultRows;
  private int bufferSize;

  /**
   * Inclusive 1-based row numbers held in bufferedResultRows; both start at 0, before anything has
   * been loaded.
   */
  private long leftBoundary;
  private long rightBoundary;
  private long maxNumResult;

  public RemotePgqlResultSetBuffer(int bufferSize, long maxNumResult, Executor httpExecutor, String requestUrl,
      String resultSetProxyId, List<PgqlResultElement> resultElements) {
    this.bufferedResultRows = new ArrayList<>(bufferSize);
    this.bufferSize = bufferSize;
    this.maxNumResult = maxNumResult;
    this.httpExecutor = httpExecutor;
    this.requestUrl = requestUrl;
    this.resultSetProxyId = resultSetProxyId;
    this.resultElements = resultElements;
    this.leftBoundary = 0L;
    this.rightBoundary = 0L;
  }

  public List<Object> getResultRow(long cursor) throws PgqlException {
    // if buffer is not intialized or the cursor is out of bound, fetch new buffer
    if (!availableInBuffer(cursor)) {
      try {
        fetchResultRows(cursor);
      } catch (ProxyException e) {
        // Callers only ever see PgqlException here; the ProxyException is kept as its cause.
        throw new PgqlException(ErrorMessages.getMessage("FETCH_RESULT_ROWS_ERROR"), e);
      }
    }
    return getBufferedRow(cursor);
  }

  private boolean availableInBuffer(long cursor) {
    return cursor >= leftBoundary && cursor <= rightBoundary;
  }

  private List<Object> getBufferedRow(long cursor) {
    return bufferedResultRows.get((int) (cursor - leftBoundary));
  }

  private void fetchResultRows(long cursor) throws ProxyException {
    long newLeftBoundary;
    long newRightBoundary;

    // Centres a window of exactly bufferSize rows on cursor: bufferSize 10 and cursor 50 give
    // 46..55, and bufferSize 9 gives 46..54.
    long left = cursor - (bufferSize - 1) / 2;
    long right = cursor + bufferSize / 2;

    // Normalize boundaries, so that the buffer stays within the rows 1 to maxNumResult
    if (left < 1) {
      newLeftBoundary = 1;
      newRightBoundary = Math.min(bufferSize, maxNumResult);
    } else if (right > maxNumResult) {
      // Near the end the window is shifted left instead: with maxNumResult 100, bufferSize 10 and
      // cursor 98 it becomes 91..100.
      newLeftBoundary = Math.max(1L, maxNumResult - bufferSize + 1);
      newRightBoundary = maxNumResult;
    } else {
      newLeftBoundary = left;
      newRightBoundary = right;
    }

    // buildNewBuffer reads old rows through the current leftBoundary, so the boundaries may only
    // be updated after it returns.
    buildNewBuffer(newLeftBoundary, newRightBoundary);
    leftBoundary = newLeftBoundary;
    rightBoundary = newRightBoundary;
  }

  private void buildNewBuffer(long newLeftBoundary, long newRightBoundary) {
    List<List<Object>> overlappingRowsLeft = new ArrayList<>();
    // The window moved right but still overlaps, so old rows from newLeftBoundary to the old right
    // edge become the head of the new buffer; e.g. old 46..55 and new 54..63 reuse rows 54 and 55.
    if (newRightBoundary > rightBoundary && newLeftBoundary < rightBoundary) {
      for (long i = newLeftBoundary; i <= rightBoundary; i++) {
        overlappingRowsLeft.add(getBufferedRow(i));
      }
    }

    List<List<Object>> overlappingRowsRight = new ArrayList<>();
    // The window moved left, so old rows from the old left edge to newRightBoundary become the
    // tail; e.g. old 46..55 and new 40..49 reuse 46..49 and fetch only 40..45.
    if (newLeftBoundary < leftBoundary && newRightBoundary > leftBoundary) {
      for (long i = leftBoundary; i <= newRightBoundary; i++) {
        overlappingRowsRight.add(getBufferedRow(i));
      }
    }

    // If there is no overlapping, the buffer will be refreshed completely
    long nonOverlapSize = bufferSize - overlappingRowsLeft.size() - overlappingRowsRight.size();
    // The fetch starts right after the reused head rows and is capped by the rows remaining from
    // newLeftBoundary, so with maxNumResult 5 and bufferSize 10 only rows 1..5 are requested.
    Collection<List<Object>> nonOverlappingRows =
        fetch(newLeftBoundary + overlappingRowsLeft.size(), Math.min(nonOverlapSize, maxNumResult + 1 - newLeftBoundary));

    bufferedResultRows.clear();
    bufferedResultRows.addAll(overlappingRowsLeft);
    bufferedResultRows.addAll(nonOverlappingRows);
    bufferedResultRows.addAll(overlappingRowsRight);
  }

  private Collection<List<Object>> fetch(long start, long size) throws ProxyException {
    // Row numbers here are 1-based; the offset passed on is start - 1.
    String response = RemoteIteratorUtils.prefetch(httpExecutor, requestUrl, resultSetProxyId, start - 1, size);
    try {
      return RemoteIteratorUtils.parseResults(response, bufferSize, resultElements);
    } catch (IOException e) {
      throw new ProxyException("FETCH_RESULT_ROWS_ERROR", e);
    }
  }

}
