package oracle.pgx.common.util;

/**
 * Whether a client of one API version can talk to a server of another.
 */
public class Versions {

  /**
   * A missing version is not checked. Otherwise the major versions must match and the server's
   * minor version must be at least the client's; with plugin checks on, the versions must be
   * equal.
   */
  public static boolean isCompatible(String clientApiVersion, String serverApiVersion, boolean pluginChecks) {
    if (clientApiVersion == null || serverApiVersion == null) {
      return true;
    }
    if (pluginChecks) {
      return clientApiVersion.equalsIgnoreCase(serverApiVersion);
    }
    String[] client = clientApiVersion.split("\\.");
    String[] server = serverApiVersion.split("\\.");
    if (!client[0].equals(server[0])) {
      return false;
    }
    return minor(server) >= minor(client);
  }

  private static int minor(String[] version) {
    try {
      return version.length > 1 ? Integer.parseInt(version[1]) : 0;
    } catch (NumberFormatException e) {
      return 0;
    }
  }
}
