/*
 * Reads components computed on the server: how many there are, their namespace and property, and
 * which component a vertex is in. Each component can also be iterated as a vertex collection of
 * the given graph.
 */
package oracle.pgx.api.internal;

import java.util.Iterator;
import java.util.function.Function;

import oracle.pgx.api.PgxGraph;
import oracle.pgx.api.PgxVertex;
import oracle.pgx.api.VertexCollection;
import oracle.pgx.common.PgxId;

/**
 * Components computed on the server.
 */
public interface ComponentsProxy {

  String getId();

  PgxId getComponentNamespace();

  <ID> Iterator<VertexCollection<ID>> getVertexCollectionIterator(PgxGraph graph,
      Function<ID, PgxVertex<ID>> vertexConstructor);

  long size() throws ProxyException;

  PgxId getPropertyId() throws ProxyException;

  long getComponentIdForNode(Object node) throws ProxyException;
}
