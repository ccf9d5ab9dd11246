package oracle.pgx.common.pojo;

import java.util.Map;

import oracle.pgx.config.PgxConfig;

/**
 * Updates the server configuration, from JSON text or from a map.
 */
public class ControlConfigUpdateRequest extends UnsafeHttpMethodRequest {
  public boolean updateWithJson;
  public String json;
  public Map<PgxConfig.Field, Object> mapConfig;
}
