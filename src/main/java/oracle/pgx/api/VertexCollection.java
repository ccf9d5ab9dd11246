package oracle.pgx.api;

/**
 * A collection of vertices held by the server.
 *
 * @param <ID> the type of the vertex ids
 */
public interface VertexCollection<ID> {
}
