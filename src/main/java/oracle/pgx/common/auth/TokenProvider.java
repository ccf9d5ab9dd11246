package oracle.pgx.common.auth;

/**
 * Gives the current bearer token, or null when there is none.
 */
@FunctionalInterface
public interface TokenProvider {

  String getToken();
}
