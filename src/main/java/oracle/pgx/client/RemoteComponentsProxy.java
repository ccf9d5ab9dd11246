/*
 * Client-side view of connected components computed on the server. Size, property id and component
 * namespace are held locally. getVertexCollectionIterator walks component indices from 0 to size -
 * 1 and wraps each as a ComponentCollection over the graph and namespace, with no request.
 * getComponentIdForNode is the only method here that sends a request: one GET carrying the proxy
 * UUID and the node in headers, whose reply id is parsed as the component number.
 */
package oracle.pgx.client;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import oracle.pgx.api.ComponentCollection;
import oracle.pgx.api.PgxGraph;
import oracle.pgx.api.PgxVertex;
import oracle.pgx.api.VertexCollection;
import oracle.pgx.api.internal.ComponentsProxy;
import oracle.pgx.api.internal.ProxyException;
import oracle.pgx.api.internal.Vertex;
import oracle.pgx.common.PgxId;
import oracle.pgx.common.Self;
import oracle.pgx.common.marshalers.Marshalers;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.JsonUtil;
import oracle.pgx.config.LinkTemplate;

import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteComponentsProxy implements ComponentsProxy {

  private static final Logger LOG = LoggerFactory.getLogger(RemoteComponentsProxy.class);
  private final Executor httpExecutor;
  private final long size;
  private final URI baseUri;
  private final PgxId propertyId;
  private final PgxId componentNamespace;
  private final String componentsProxyUUID;

  public RemoteComponentsProxy(Executor httpExecutor, long size, URI baseUri, PgxId propertyId,
      PgxId componentNamespace,
      String componentsProxyUUID) {
    this.httpExecutor = httpExecutor;
    this.size = size;
    this.baseUri = baseUri;
    this.propertyId = propertyId;
    this.componentNamespace = componentNamespace;
    this.componentsProxyUUID = componentsProxyUUID;
  }

  /**
   * Yields one ComponentCollection per component index; the collections are built locally from the
   * graph, namespace and index.
   */
  public final class RemotePartitionIterator<ID> implements Iterator<VertexCollection<ID>> {

    private final PgxGraph graph;
    private final PgxId componentNamespace;
    private final long size;
    /**
     * Next component index to hand out: it starts at 0 and each next() advances it by one, so a
     * size of 3 gives indices 0, 1 and 2.
     */
    private int curId = 0;

    RemotePartitionIterator(PgxGraph graph, PgxId componentNamespace, long size) {
      this.graph = graph;
      this.componentNamespace = componentNamespace;
      this.size = size;
    }

    @Override
    public boolean hasNext() {
      return curId < size;
    }

    @Override
    public VertexCollection<ID> next() {
      return new ComponentCollection<>(graph, componentNamespace, curId++);
    }
  }

  @Override
  public String getId() {
    throw new RuntimeException("getId() should never be called on RemoteComponentsProxy");
  }

  @Override
  public PgxId getComponentNamespace() {
    return componentNamespace;
  }

  @Override
  public <ID> Iterator<VertexCollection<ID>> getVertexCollectionIterator(PgxGraph graph,
      Function<ID, PgxVertex<ID>> vertexConstructor) {
    // Each call returns a new iterator starting again at component 0.
    return new RemotePartitionIterator<>(graph, componentNamespace, size);
  }

  @Override
  public long size() throws ProxyException {
    return size;
  }

  @Override
  public PgxId getPropertyId() throws ProxyException {
    return propertyId;
  }

  @Override
  public long getComponentIdForNode(Object node) throws ProxyException {
    Self self;
    try {
      //first, we convert the key to a JSON value in case it is a vertex
      Object nodeId = node instanceof Vertex ? JsonUtil.toJson(node) : node;

      URIBuilder builder = new URIBuilder(LinkTemplate.COMPONENTS_FOR_ID.generateUrl(baseUri));
      // Tells the server whether the x-node header holds the JSON form of a vertex (true) or the
      // raw key (false).
      builder.addParameter("nodeWrapped", Boolean.valueOf(node instanceof Vertex).toString());
      // Derived from the class of the value actually sent, so for a vertex it describes its JSON
      // form rather than the vertex class.
      builder.addParameter("nodeType", IdType.getTypeFor(nodeId.getClass()).name());

      Request r = Request.Get(builder.build());
      // The guard skips building the request string when debug logging is off; the log line is
      // written before the headers are added.
      if (LOG.isDebugEnabled()) {
        LOG.debug("Requesting {}", r.toString());
      }
      // The proxy UUID and the node are sent as headers, not query parameters; the node goes as
      // its toString form.
      r.addHeader("x-proxy-id", componentsProxyUUID);
      r.addHeader("x-node", nodeId.toString());
      // The reply is read as a Self whose id string is the component number; an id that is not
      // numeric makes Long.valueOf throw NumberFormatException, which none of these catch clauses
      // handle.
      self = RemoteUtils.parse(httpExecutor.execute(r), Marshalers.SELF_MARSHALER);
      return Long.valueOf(self.getId());
    } catch (IOException | URISyntaxException | RemoteUtils.RequestPendingException e) {
      throw new ProxyException("could not get the component ID for node " + node, e);
    } catch (ExecutionException e) {
      throw new ProxyException(e.getCause());
    }
  }
}
