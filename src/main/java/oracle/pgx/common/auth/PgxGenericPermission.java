/*
 * Wraps a permission name. Jackson builds one from a plain JSON string through the constructor and
 * writes it back as that string through toString.
 */
package oracle.pgx.common.auth;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A permission the server grants, by its name.
 */
public class PgxGenericPermission {
  private final String name;

  @JsonCreator
  public PgxGenericPermission(String name) {
    this.name = name;
  }

  @Override
  public boolean equals(Object other) {
    // Equality and hash use the name only. A permission built with a null name throws
    // NullPointerException in equals and hashCode.
    return other instanceof PgxGenericPermission && name.equals(((PgxGenericPermission) other).name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @JsonValue
  @Override
  public String toString() {
    return name;
  }
}
