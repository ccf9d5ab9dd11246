/*
 * Immutable holder for a status location URI and a future UUID, both set at construction and
 * returned unchanged by the getters.
 */
package oracle.pgx.client;

import java.net.URI;

public final class RemoteResponse {
  private final URI statusLocation;
  private final String futureUuid;

  public RemoteResponse(URI statusLocation, String futureUuid) {
    this.statusLocation = statusLocation;
    this.futureUuid = futureUuid;
  }

  public URI getStatusLocation() {
    return statusLocation;
  }

  public String getFutureUuid() {
    return futureUuid;
  }
}
