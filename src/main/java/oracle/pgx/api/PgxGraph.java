package oracle.pgx.api;

/**
 * A graph held by the server. The client's component iteration only hands it on.
 */
public interface PgxGraph {
}
