package oracle.pgx.api;

/**
 * A vertex of a graph held by the server.
 *
 * @param <ID> the type of the vertex id
 */
public interface PgxVertex<ID> {
}
