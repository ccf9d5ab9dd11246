/*
 * Reads a properties resource beside this class once, when the class initializes, and exposes two
 * boolean flags through the one shared instance that get() returns.
 */
package oracle.pgx.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * How this build of the client was made, from the static configuration resource shipped with it.
 */
public final class StaticConfig {
  /**
   * Built during class initialization; an unreadable resource makes that initialization fail.
   */
  private static final StaticConfig INSTANCE = load();

  private final boolean release;
  private final boolean enablePluginVersionChecks;

  private StaticConfig(boolean release, boolean enablePluginVersionChecks) {
    this.release = release;
    this.enablePluginVersionChecks = enablePluginVersionChecks;
  }

  public static StaticConfig get() {
    return INSTANCE;
  }

  public boolean isRelease() {
    return release;
  }

  public boolean isEnablePluginVersionChecks() {
    return enablePluginVersionChecks;
  }

  private static StaticConfig load() {
    Properties properties = new Properties();
    // The resource name is resolved relative to this class's package.
    try (InputStream in = StaticConfig.class.getResourceAsStream("static.properties")) {
      properties.load(in);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    // A missing key parses as false, so only a value of "true", in any case, switches a flag on.
    return new StaticConfig(Boolean.parseBoolean(properties.getProperty("release")),
        Boolean.parseBoolean(properties.getProperty("enable_plugin_version_checks")));
  }
}
