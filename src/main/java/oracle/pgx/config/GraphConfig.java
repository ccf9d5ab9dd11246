package oracle.pgx.config;

import java.util.Map;

/**
 * The configuration of a graph: its fields by name.
 */
public class GraphConfig {
  private final Map<String, Object> values;

  public GraphConfig(Map<String, Object> values) {
    this.values = values;
  }

  public Map<String, Object> getValues() {
    return values;
  }
}
