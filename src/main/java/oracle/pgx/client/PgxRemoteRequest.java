package oracle.pgx.client;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

/**
 * A request to the remote server.
 *
 * @param <T>
 *     type of the request result
 */
public interface PgxRemoteRequest<T> {
  /**
   * A remote request starting.
   *
   * @return generics may vary for a specific instance
   * @throws IOException general http error
   * @throws ExecutionException serialized exception
   * @throws InterruptedException if a thread was interrupted
   * @throws RemoteUtils.RequestPendingException Status code 202 (Accepted) received.
   */
  T request() throws IOException, ExecutionException, InterruptedException, RemoteUtils.RequestPendingException;
}
