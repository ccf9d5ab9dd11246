package oracle.pgx.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Version information of a component, as the server sends its own.
 */
public class VersionInfo {
  private static final String RESOURCE = "version.properties";

  private String apiVersion;

  public String getApiVersion() {
    return apiVersion;
  }

  /**
   * The version information of a component of this library (e.g. "PGX_CLIENT"), from the version
   * resource shipped with it.
   */
  public static VersionInfo getInstance(String component) {
    Properties properties = new Properties();
    try (InputStream in = VersionInfo.class.getResourceAsStream(RESOURCE)) {
      properties.load(in);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    String apiVersion = properties.getProperty(component + ".api_version");
    if (apiVersion == null) {
      throw new IllegalArgumentException("no version information for " + component);
    }
    VersionInfo versionInfo = new VersionInfo();
    versionInfo.apiVersion = apiVersion;
    return versionInfo;
  }
}
