/*
 * Sequential iterator over PGQL result rows that leaves paging to AbstractRemoteIterator and only
 * turns each JSON page into rows using the result-set column descriptions.
 */
package oracle.pgx.client;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import oracle.pgx.api.PgqlResultElement;

import org.apache.http.client.fluent.Executor;

public class RemotePgqlResultsIterator extends AbstractRemoteIterator<List<Object>> {

  private final List<PgqlResultElement> elements;

  public RemotePgqlResultsIterator(Executor httpExecutor, String requestUrl, String proxyId,
      int prefetchSize, List<PgqlResultElement> elements) {
    super(httpExecutor, requestUrl, proxyId, prefetchSize);
    this.elements = elements;
  }

  @Override
  protected Collection<List<Object>> parseResults(String jsonString) throws IOException {
    // prefetchSize is the inherited page size, passed on together with the same column list the
    // random-access buffer uses.
    return RemoteIteratorUtils.parseResults(jsonString, prefetchSize, elements);
  }
}
