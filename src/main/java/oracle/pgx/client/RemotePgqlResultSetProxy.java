/*
 * Client-side handle for a PGQL result set held on the server and named by its proxy id. The
 * column descriptions are fetched once from url + "/elements" and cached. They feed both the
 * random-access RemotePgqlResultSetBuffer behind getResultRow and the sequential iterators
 * returned by getResults, which page through url + "/results" independently of that buffer.
 */
package oracle.pgx.client;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import oracle.pgql.lang.PgqlException;
import oracle.pgx.api.PgqlResultElement;
import oracle.pgx.api.internal.PgqlResultSetProxy;
import oracle.pgx.api.internal.ProxyException;
import oracle.pgx.common.PgxId;
import oracle.pgx.common.marshalers.GenericCollectionMarshaler;
import oracle.pgx.common.pojo.GraphConfigContainer;
import oracle.pgx.config.ClientConfig;
import oracle.pgx.config.GraphConfig;

import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.fluent.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemotePgqlResultSetProxy implements PgqlResultSetProxy {

  private static final Logger LOG = LoggerFactory.getLogger(RemotePgqlResultSetProxy.class);

  private final Executor httpExecutor;
  private final String url;
  private final String resultSetProxyId;
  private final PgxId graphId;
  private final int prefetchSize;
  private final long numResults;
  private final RemotePgqlResultSetBuffer resultSetBuffer;
  private final URI baseUri;
  private final GraphConfig graphConfig;

  private List<PgqlResultElement> elements;

  public RemotePgqlResultSetProxy(Executor httpExecutor, String path, String sessionId, String resultSetProxyId,
      PgxId graphId, int prefetchSize, long numResults, GraphConfigContainer container) {
    this.httpExecutor = httpExecutor;
    this.url = RemoteUtils.stripTrailingSlash(path);
    this.resultSetProxyId = resultSetProxyId;
    this.graphId = graphId;
    this.prefetchSize = prefetchSize;
    this.numResults = numResults;
    // getResultElements() runs here and makes an HTTP request, so httpExecutor, url and
    // resultSetProxyId must already be assigned; construction fails with a ProxyException if the
    // elements cannot be loaded.
    this.resultSetBuffer =
        new RemotePgqlResultSetBuffer(prefetchSize, numResults, httpExecutor, url + "/results", resultSetProxyId,
            getResultElements());
    this.baseUri = URI.create(ClientConfig.Field.BASE_URL.toString());
    // The graph config is looked up once for this session; a null container gives a null config.
    this.graphConfig = container == null ? null : container.getGraphConfig(sessionId);
  }

  @Override
  public String getId() {
    return resultSetProxyId;
  }

  @Override
  public PgxId getGraphId() {
    return graphId;
  }

  @Override
  public long getNumResults() {
    return numResults;
  }

  @Override
  public GraphConfig getCreatePropertyGraphConfig() {
    return graphConfig;
  }

  @Override
  public List<PgqlResultElement> getResultElements() {
    // Lazy cache: only the first call reaches the server, and later calls return the same list.
    if (elements == null) {
      try {
        Request req = Request.Get(url + "/elements");
        if (LOG.isDebugEnabled()) {
          LOG.debug("Requesting {}", req);
        }
        // The URL carries no id, so this header is what names the result set.
        req.addHeader("x-proxy-id", resultSetProxyId);
        final Response response = httpExecutor.execute(req);
        final String responseContent = RemoteUtils.getResponseContent(response);
        GenericCollectionMarshaler<PgqlResultElement> marshaler =
            new GenericCollectionMarshaler<>(ArrayList.class, PgqlResultElement.class);
        // The marshaler is told to build an ArrayList of PgqlResultElement, which is what makes
        // this cast hold.
        elements = (List<PgqlResultElement>) marshaler.unmarshal(responseContent);
      } catch (IOException | RemoteUtils.RequestPendingException e) {
        throw new ProxyException("could not get result elements", e);
      } catch (ExecutionException e) {
        // ExecutionException is unwrapped so the ProxyException carries the underlying failure
        // directly.
        throw new ProxyException(e.getCause());
      }
    }
    return elements;
  }

  @Override
  public Iterable<List<Object>> getResults() {
    // Each call builds a new iterable over the cached column list.
    return new RemotePgqlResultsIterable(httpExecutor, url + "/results", resultSetProxyId, prefetchSize,
        getResultElements());
  }

  /**
   * Captures the request parameters so that every iterator() call yields a fresh
   * RemotePgqlResultsIterator; the iterators share no state with each other or with
   * resultSetBuffer.
   */
  private static class RemotePgqlResultsIterable implements Iterable<List<Object>> {
    private final Executor httpExecutor;
    private final String requestUrl;
    private final String proxyId;
    private final int prefetchSize;
    private final List<PgqlResultElement> elements;

    RemotePgqlResultsIterable(Executor httpExecutor, String requestUrl, String proxyId,
        int prefetchSize, List<PgqlResultElement> elements) {
      this.httpExecutor = httpExecutor;
      this.requestUrl = requestUrl;
      this.proxyId = proxyId;
      this.prefetchSize = prefetchSize;
      this.elements = elements;
    }

    @Override
    public Iterator<List<Object>> iterator() {
      return new RemotePgqlResultsIterator(httpExecutor, requestUrl, proxyId, prefetchSize, elements);
    }
  }

  /**
   * Random access by 1-based row number; this may trigger a server fetch and reports failures as
   * PgqlException.
   */
  public List<Object> getResultRow(long cursor) throws PgqlException {
    return resultSetBuffer.getResultRow(cursor);
  }

  @Override
  public Collection<List<Object>> getNextElements(int start, int size) {
    throw new RuntimeException("Not yet implemented");
  }
}
