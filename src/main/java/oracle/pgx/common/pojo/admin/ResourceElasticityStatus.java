package oracle.pgx.common.pojo.admin;

import java.util.List;

/**
 * The machines the server runs on.
 */
public class ResourceElasticityStatus {
  public String status;
  public List<String> machines;
}
