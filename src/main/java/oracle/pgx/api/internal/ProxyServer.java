package oracle.pgx.api.internal;

/**
 * A server that hands proxies on to other processes.
 */
public interface ProxyServer {
}
