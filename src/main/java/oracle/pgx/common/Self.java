package oracle.pgx.common;

/**
 * A resource the server names by its id, read from {@code {"id": ...}}.
 */
public class Self {
  private String id;

  public String getId() {
    return id;
  }
}
