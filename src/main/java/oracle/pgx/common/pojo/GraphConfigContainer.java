package oracle.pgx.common.pojo;

import java.util.Map;

import oracle.pgx.config.GraphConfig;

/**
 * The configurations of a graph as each session sees it.
 */
public class GraphConfigContainer {
  private final Map<String, GraphConfig> graphConfigsBySession;

  public GraphConfigContainer(Map<String, GraphConfig> graphConfigsBySession) {
    this.graphConfigsBySession = graphConfigsBySession;
  }

  /**
   * The configuration the given session sees, or null if it sees none.
   */
  public GraphConfig getGraphConfig(String sessionId) {
    return graphConfigsBySession.get(sessionId);
  }
}
