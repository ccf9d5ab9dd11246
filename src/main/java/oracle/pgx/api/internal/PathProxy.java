package oracle.pgx.api.internal;

import java.util.List;

/**
 * One path as the server sends it: whether it exists, its cost and the ids along it.
 */
public class PathProxy {
  private boolean exists;
  private double cost;
  private List<Object> vertices;
  private List<Object> edges;

  public boolean exists() {
    return exists;
  }

  public double getCost() {
    return cost;
  }

  public List<Object> getVertices() {
    return vertices;
  }

  public List<Object> getEdges() {
    return edges;
  }
}
