package oracle.pgx.api;

import com.google.common.base.MoreObjects;

import oracle.pgx.common.PgxId;

/**
 * The vertices of one component: a handle made of the graph, the components' namespace and the
 * component's index.
 *
 * @param <ID> the type of the vertex ids
 */
public class ComponentCollection<ID> implements VertexCollection<ID> {
  private final PgxGraph graph;
  private final PgxId componentNamespace;
  private final int index;

  public ComponentCollection(PgxGraph graph, PgxId componentNamespace, int index) {
    this.graph = graph;
    this.componentNamespace = componentNamespace;
    this.index = index;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("namespace", componentNamespace).add("index", index).toString();
  }
}
