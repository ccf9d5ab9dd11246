/*
 * Exercises the admin Control API against a StandIn server seeded from DATA. Each test connects
 * through ClientApiProvider.createControl, which stores the server's sticky cookie in the realm it
 * is given, then reads Control futures with get. The assertions rest on the numbers in DATA, so a
 * change there must be matched in them. Every test sets the standIn field, and the field is closed
 * after each test.
 */
package oracle.pgx.api;

import static java.util.concurrent.TimeUnit.SECONDS;
import static oracle.pgx.config.ClientConfig.Field.BASE_URL;
import static oracle.pgx.config.ClientConfig.Field.CLIENT_SERVER_INTERACTION_MODE;
import static oracle.pgx.config.ClientConfig.Field.ENABLE_CLIENT_TRACING;
import static oracle.pgx.config.ClientConfig.Field.PASSWORD;
import static oracle.pgx.config.ClientConfig.Field.USERNAME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import oracle.pgx.api.admin.Control;
import oracle.pgx.api.admin.internal.InternalControl;
import oracle.pgx.api.internal.PgxRealmClient;
import oracle.pgx.common.MemoryUnit;
import oracle.pgx.common.NotFoundException;
import oracle.pgx.common.auth.PgxGenericPermission;
import oracle.pgx.common.pojo.admin.SessionInfo;
import oracle.pgx.config.ClientConfig;
import oracle.pgx.config.InteractionMode;
import oracle.pgx.config.PgxConfig;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class ControlTest {
  /**
   * The trailing %s sits inside the top-level object, so any text passed to String.format must
   * start with a comma, and "" leaves DATA as is. Two graph entries share the name g: one is
   * pinned and has no session, the other is in session s1 with 7 bytes.
   */
  static final String DATA = """
      {"version": "3.1.0-test", "apiVersion": "3.1.0", "running": false, "config": {"max_active_sessions": 2},
       "sessions": [{"sessionId": "s1", "user": "alice"}, {"sessionId": "s2", "user": "bob"}],
       "graphs": [{"graphName": "g", "sessionId": null, "pinned": true},
                  {"graphName": "g", "sessionId": "s1", "sizeInBytes": 7}],
       "memory": {"totalMemory": 1000, "usedMemory": 800, "cachedMemory": 500},
       "threadPools": [{"poolType": "IO_POOL", "numThreads": 3}], "machines": ["m1"],
       "resourceElasticityStatus": "STABLE" %s}""";
  /**
   * Begins with a comma to fill the %s of DATA. alice logs in by password, bob by the token
   * "bob-token".
   */
  static final String USERS = """
      , "users": [{"name": "alice", "password": "pw", "roles": ["ADMIN"], "permissions": ["PGX_SERVER_MANAGE"]},
                  {"name": "bob", "password": "x", "token": "bob-token", "roles": [], "permissions": []}]""";

  StandIn standIn;

  Control connect(String extraData, Object... config) throws Exception {
    standIn = new StandIn(String.format(DATA, extraData));
    return new ClientApiProvider().createControl(standIn.config(config), new PgxRealmClient(null)).get(10, SECONDS);
  }

  @AfterEach
  void stop() {
    // Every test must assign standIn, directly or through connect, or this throws
    // NullPointerException.
    standIn.close();
  }

  static Throwable failure(PgxFuture<?> future) {
    return assertThrows(ExecutionException.class, () -> future.get(10, SECONDS)).getCause();
  }

  @Test
  void connectsKeepingStickyCookieAndReadsVersions() throws Exception {
    standIn = new StandIn(String.format(DATA, ""));
    PgxRealmClient realm = new PgxRealmClient(null);
    Control control = new ClientApiProvider().createControl(standIn.config(), realm).get(10, SECONDS);
    // createControl writes the server's sticky cookie into the realm instance passed to it, so
    // that same instance is read back here.
    assertEquals("PGX_INSTANCE_STICKY_COOKIE", realm.getPgxInstanceStickyCookie().getName());
    assertEquals("3.1.0-test", control.getVersion().get());
    assertEquals("3.1.0", control.getExtendedVersion().get().getApiVersion());
    // createProxyServer throws directly rather than failing a future.
    assertThrows(UnsupportedOperationException.class, () -> new ClientApiProvider().createProxyServer());
  }

  @Test
  void authenticatesWithPasswordOrBearerToken() throws Exception {
    Control alice = connect(USERS, USERNAME, "alice", PASSWORD, "pw");
    assertEquals("alice", alice.getUsername().get());
    assertEquals(Set.of("ADMIN"), alice.getUserRoles().get());
    assertEquals(Set.of(new PgxGenericPermission("PGX_SERVER_MANAGE")), alice.getSystemPermissions().get());
    // Reuses the server that connect started: the realm's token alone identifies bob, with no
    // username in the config.
    Control bob = new ClientApiProvider().createControl(standIn.config(), new PgxRealmClient("bob-token")).get();
    assertEquals("bob", bob.getUsername().get());
    String userInfoUrl = standIn.baseUrl().replace("//", "//alice:pw@");
    assertEquals("alice", new ClientApiProvider().createControl(standIn.config(BASE_URL, userInfoUrl),
        new PgxRealmClient(null)).get().getUsername().get());
    PgxFuture<Control> wrongPassword =
        new ClientApiProvider().createControl(standIn.config(USERNAME, "alice", PASSWORD, "no"), new PgxRealmClient(null));
    // A wrong password fails the future with IllegalArgumentException.
    assertInstanceOf(IllegalArgumentException.class, failure(wrongPassword));
  }

  @Test
  void tracingWrapsControlThatStillAnswers() throws Exception {
    Control control = connect("", ENABLE_CLIENT_TRACING, true);
    // With tracing on, the Control is a java.lang.reflect.Proxy, yet calls still reach the server:
    // DATA lists two sessions.
    assertTrue(Proxy.isProxyClass(control.getClass()));
    assertEquals(2, control.getSessionInfos().get().size());
  }

  @ParameterizedTest
  @EnumSource(InteractionMode.class)
  void startsAndShutsDownServer(InteractionMode mode) throws Exception {
    // Adds taskDelayMillis 30 to the server data and runs once for each InteractionMode constant.
    // The cast relies on the returned Control also being an InternalControl.
    InternalControl control = (InternalControl) connect(", \"taskDelayMillis\": 30", CLIENT_SERVER_INTERACTION_MODE, mode);
    assertFalse(control.isRunning().get());
    control.start("{\"num_workers_io\": 4}", null, null, true, null).get();
    assertTrue(control.isRunning().get() && control.isReady().get() && control.isGraphPreloadingDone().get());
    // The unsupported postStart fails its future instead of throwing.
    assertInstanceOf(UnsupportedOperationException.class, failure(control.postStart(null)));
    assertTrue(control.shutdown(1, SECONDS).get());
    assertFalse(control.isRunning().get());
    // A stopped server can be started again, and shutdownNow then leaves it not ready.
    control.start("{}", null, null, true, null).get();
    control.shutdownNow().get();
    assertFalse(control.isReady().get());
  }

  @Test
  void readsAndUpdatesConfig() throws Exception {
    Control control = connect("");
    control.updatePgxConfig(Map.of(PgxConfig.Field.NUM_WORKERS_IO, 3)).get();
    control.updatePgxConfig("{\"max_active_sessions\": 5, \"some_newer_option\": \"x\"}").get();
    // The map update set NUM_WORKERS_IO to 3, and the JSON update replaced DATA's
    // max_active_sessions of 2 with 5. Since the maps must be equal, some_newer_option does not
    // appear in the returned config.
    assertEquals(Map.of(PgxConfig.Field.MAX_ACTIVE_SESSIONS, 5, PgxConfig.Field.NUM_WORKERS_IO, 3),
        control.getPgxConfig().get());
  }

  @Test
  void managesSessions() throws Exception {
    Control control = connect("");
    control.setSessionMaxMemorySize("s1", 64, MemoryUnit.MEGABYTE).get();
    // getSessionInfo also takes a SessionContext, here with sticky cookie "c". The limit set just
    // before comes back as 64 and the unit name MEGABYTE.
    SessionInfo s1 = control.getSessionInfo(new SessionContextBuilder().setSessionId("s1").setStickyCookieValue("c").build()).get();
    assertEquals("alice", s1.user);
    assertEquals(64, s1.maxMemorySize);
    assertEquals("MEGABYTE", s1.maxMemoryUnit);
    control.killSession("s2").get();
    // Killing s2 leaves s1, the other session in DATA.
    assertEquals(Set.of("s1"), control.getSessionInfos().get().stream().map(s -> s.sessionId).collect(Collectors.toSet()));
  }

  @Test
  void looksUpAndUnpinsGraphs() throws Exception {
    Control control = connect("");
    // DATA holds two entries named g, yet getGraphInfos reports one. Naming session s1 finds the
    // entry with 7 bytes.
    assertEquals(1, control.getGraphInfos().get().size());
    assertEquals(7, control.getGraphInfo("s1", "g").get().sizeInBytes);
    control.unpinGraph("g").get();
    // After unpinGraph, the one-argument lookup of g reports it as not pinned.
    assertFalse(control.getGraphInfo("g").get().pinned);
  }

  @Test
  void freesCachedMemory() throws Exception {
    Control control = connect("");
    assertEquals(500, control.getMemoryInfo().get().cachedMemory);
    // The two calls free 300 and 200, together all 500 cached bytes in DATA, so used memory falls
    // from 800 to 300.
    assertEquals(300, control.freeCachedMemory(0.2).get().freedMemory);
    assertEquals(200, control.freeCachedMemory().get().freedMemory);
    assertEquals(300, control.getMemoryInfo().get().usedMemory);
  }

  @Test
  void reportsServerStateAndResources() throws Exception {
    Control control = connect("");
    assertEquals(3, control.getThreadPoolInfo(PoolType.IO_POOL).get().numThreads);
    // The answer's joined field names the machine. The machine list then grows from DATA's m1 to
    // m1 and m2, and the server state reports both.
    assertEquals("m2", control.joinMachine("m2").get().get("joined").asText());
    assertEquals(List.of("m1", "m2"), control.getResourceElasticityStatus().get().machines);
    assertEquals(2, control.getServerState().get().get("machines").size());
  }

  @Test
  void cancelsRunningTaskAndFailsWithServerException() throws Exception {
    Control control = connect(", \"taskDelayMillis\": 500");
    PgxFuture<Boolean> shutdown = control.shutdown(1, SECONDS);
    // cancel(true) returns true only while the future has not completed, and the test relies on
    // taskDelayMillis 500 keeping the shutdown pending.
    assertTrue(shutdown.cancel(true));
    assertTrue(shutdown.isCancelled());
    // s9 is not in DATA, and assertEquals on the class demands exactly NotFoundException.
    assertEquals(NotFoundException.class, failure(control.getSessionInfo("s9")).getClass());
    InternalControl internal = (InternalControl) control;
    // These throw RuntimeException directly instead of returning a failed future.
    assertThrows(RuntimeException.class, () -> internal.addUserData("s1", "k", 1));
    assertThrows(RuntimeException.class, () -> internal.getUserData(null, "k"));
  }
}
