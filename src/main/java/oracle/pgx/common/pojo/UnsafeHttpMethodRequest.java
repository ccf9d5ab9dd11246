package oracle.pgx.common.pojo;

/**
 * The body of a request that changes server state: it carries the CSRF token.
 */
public class UnsafeHttpMethodRequest {
  public String csrfToken;
}
