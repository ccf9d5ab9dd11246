package oracle.pgx.api.internal;

/**
 * All the paths from one source, computed on the server.
 */
public interface AllPathsProxy {

  String getId();

  PathProxy getPath(Object destination);
}
