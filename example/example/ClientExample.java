/*
 * Builds a client config from three command-line arguments, gets a Control and a Core from
 * ClientApiProvider, and calls them in a fixed order. Every call returns a future, and main blocks
 * on each one with get() before making the next. A failure therefore ends main as an exception at
 * that call. The Control part starts the server, edits its config, reads and changes sessions,
 * graphs, memory and pools, and shuts the server down at the end. The Core part reads a collection
 * through a remote collection proxy. Every result goes through print.
 */
package example;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import oracle.pgx.api.ClientApiProvider;
import oracle.pgx.api.PoolType;
import oracle.pgx.api.SessionContext;
import oracle.pgx.api.SessionContextBuilder;
import oracle.pgx.api.admin.Control;
import oracle.pgx.api.admin.internal.InternalControl;
import oracle.pgx.api.internal.CollectionProxy;
import oracle.pgx.api.internal.Core;
import oracle.pgx.api.internal.PgxRealmClient;
import oracle.pgx.common.MemoryUnit;
import oracle.pgx.common.pojo.admin.SessionInfo;
import oracle.pgx.common.types.CollectionType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.JsonUtil;
import oracle.pgx.config.ClientConfig;
import oracle.pgx.config.PgxConfig;

/**
 * Connects to the server at the given base URL and calls each administration job once, then
 * reads a collection through the core side.
 *
 * <p>Usage: ClientExample base-url username password
 */
public class ClientExample {

  /**
   * Expects at least three arguments: base URL, user name and password, in that order. With fewer,
   * reading args throws ArrayIndexOutOfBoundsException before anything connects.
   */
  public static void main(String[] args) throws Exception {
    Map<ClientConfig.Field, Object> values = new EnumMap<>(ClientConfig.Field.class);
    values.put(ClientConfig.Field.BASE_URL, args[0]);
    values.put(ClientConfig.Field.USERNAME, args[1]);
    values.put(ClientConfig.Field.PASSWORD, args[2]);
    ClientConfig config = new ClientConfig(values);
    ClientApiProvider provider = new ClientApiProvider();
    // The realm client is given a null token, so it offers no bearer token. get() blocks until the
    // Control exists and rethrows any failure to create it.
    Control control = provider.createControl(config, new PgxRealmClient(null)).get();

    print("version", control.getVersion().get());
    print("extended version", control.getExtendedVersion().get());
    // Read before start, so the output shows the change once the start call below has been waited
    // on.
    print("running before start", control.isRunning().get());
    ((InternalControl) control).start("{\"num_workers_io\": 2}", null, null, true, null).get();
    print("running / ready / preloading done", control.isRunning().get() + " / " + control.isReady().get()
        + " / " + control.isGraphPreloadingDone().get());
    // The config is changed twice, once through a field map and once through raw JSON, and is read
    // back after both changes.
    Map<PgxConfig.Field, Object> update = new EnumMap<>(PgxConfig.Field.class);
    update.put(PgxConfig.Field.MAX_ACTIVE_SESSIONS, 16);
    control.updatePgxConfig(update).get();
    control.updatePgxConfig("{\"session_task_timeout_secs\": 30}").get();
    print("config", control.getPgxConfig().get());
    print("sessions", control.getSessionInfos().get());
    control.setSessionMaxMemorySize("session-1", 512, MemoryUnit.MEGABYTE).get();
    print("session-1", control.getSessionInfo("session-1").get());
    // Builds a context for the same session that also carries a sticky cookie value, so the
    // SessionContext overload is used instead of the plain id.
    SessionContext session = new SessionContextBuilder().setSessionId("session-1").setStickyCookieValue("s1").build();
    print("session-1 (sticky)", control.getSessionInfo(session).get());
    control.killSession("session-2").get();
    print("sessions after killing session-2", control.getSessionInfos().get());
    print("shared graphs", control.getGraphInfos().get());
    print("graph bank", control.getGraphInfo("bank").get());
    // The two-argument form looks up the graph name within the given session.
    print("graph friends of session-1", control.getGraphInfo("session-1", "friends").get());
    control.unpinGraph("bank").get();
    print("graph bank after unpin", control.getGraphInfo("bank").get());
    print("memory", control.getMemoryInfo().get());
    print("free cache above 10%", control.freeCachedMemory(0.1).get());
    print("free all cache", control.freeCachedMemory().get());
    print("memory after freeing", control.getMemoryInfo().get());
    print("analysis pool", control.getThreadPoolInfo(PoolType.ANALYSIS_POOL).get());
    print("join machine", control.joinMachine("node-b").get());
    print("resource elasticity", control.getResourceElasticityStatus().get());
    print("server state", control.getServerState().get());
    print("user", control.getUsername().get());
    print("roles", control.getUserRoles().get());
    print("permissions", control.getSystemPermissions().get());

    Core core = provider.createCore(config, new PgxRealmClient(null)).get();
    // Uses the id of the first session the server lists. If it lists none, next() throws
    // NoSuchElementException.
    SessionContext coreSession = new SessionContextBuilder()
        .setSessionId(control.getSessionInfos().get().iterator().next().sessionId).build();
    CollectionProxy accounts = core.getRemoteCollectionProxyFactory().createRemoteCollectionProxy(coreSession,
        "accounts", CollectionType.VERTEX_SET, 5, PropertyType.LONG, false);
    StringBuilder elements = new StringBuilder();
    // Each element is followed by a space, and trim drops the last one, so elements 1 and 2 print
    // as "1 2".
    accounts.iterator().forEachRemaining(element -> elements.append(element).append(' '));
    print("collection accounts", elements.toString().trim());

    print("shutdown", control.shutdown(5, TimeUnit.SECONDS).get());
    print("running after shutdown", control.isRunning().get());
  }

  /**
   * Strings, including the joined status text built above, are printed as they stand. Every other
   * value goes through JsonUtil.toJson.
   */
  private static void print(String what, Object value) {
    System.out.println(what + ": " + (value instanceof String ? value : JsonUtil.toJson(value)));
  }
}
