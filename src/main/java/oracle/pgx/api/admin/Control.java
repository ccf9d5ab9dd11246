/*
 * Declares the server administration calls. Each one returns a PgxFuture, so a caller either
 * chains on it or blocks with get(). The calls cover version and status, config reads and updates,
 * sessions, graphs, cached memory, thread pools, shutdown, the caller's identity and permissions,
 * and joining machines.
 */
package oracle.pgx.api.admin;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.PoolType;
import oracle.pgx.api.SessionContext;
import oracle.pgx.common.MemoryUnit;
import oracle.pgx.common.VersionInfo;
import oracle.pgx.common.auth.PgxGenericPermission;
import oracle.pgx.common.pojo.admin.CacheStatistics;
import oracle.pgx.common.pojo.admin.GraphInfo;
import oracle.pgx.common.pojo.admin.MemoryInfo;
import oracle.pgx.common.pojo.admin.PoolInfo;
import oracle.pgx.common.pojo.admin.ResourceElasticityStatus;
import oracle.pgx.common.pojo.admin.SessionInfo;
import oracle.pgx.config.PgxConfig;

/**
 * The administration calls a caller can make on a server.
 */
public interface Control {

  PgxFuture<String> getVersion();

  PgxFuture<VersionInfo> getExtendedVersion();

  PgxFuture<Map<PgxConfig.Field, Object>> getPgxConfig();

  PgxFuture<Boolean> isRunning();

  PgxFuture<Boolean> isReady();

  PgxFuture<Boolean> isGraphPreloadingDone();

  /**
   * Takes a timeout with its unit. The future holds a Boolean, unlike shutdownNow, whose future
   * holds no value.
   */
  PgxFuture<Boolean> shutdown(long timeout, TimeUnit unit);

  PgxFuture<Void> shutdownNow();

  PgxFuture<Collection<SessionInfo>> getSessionInfos();

  PgxFuture<Collection<GraphInfo>> getGraphInfos();

  /**
   * One overload takes a plain session id. The other takes a SessionContext, which can also carry
   * a sticky cookie value.
   */
  PgxFuture<SessionInfo> getSessionInfo(String sessionId);

  PgxFuture<SessionInfo> getSessionInfo(SessionContext sessionContext);

  /**
   * One overload takes a graph name alone. The other looks the name up within the given session.
   */
  PgxFuture<GraphInfo> getGraphInfo(String graphName);

  PgxFuture<GraphInfo> getGraphInfo(String sessionId, String graphName);

  /**
   * One overload takes no argument. The other takes a threshold as a double.
   */
  PgxFuture<CacheStatistics> freeCachedMemory();

  PgxFuture<CacheStatistics> freeCachedMemory(double threshold);

  PgxFuture<Void> unpinGraph(String graphName);

  PgxFuture<MemoryInfo> getMemoryInfo();

  PgxFuture<PoolInfo> getThreadPoolInfo(PoolType type);

  PgxFuture<JsonNode> getServerState();

  PgxFuture<Void> killSession(String sessionId);

  /**
   * Config updates accept either raw JSON text or a map keyed by PgxConfig.Field.
   */
  PgxFuture<Void> updatePgxConfig(String json);

  PgxFuture<Void> updatePgxConfig(Map<PgxConfig.Field, Object> config);

  PgxFuture<Void> setSessionMaxMemorySize(String sessionId, int size, MemoryUnit unit);

  PgxFuture<String> getUsername();

  PgxFuture<Set<String>> getUserRoles();

  PgxFuture<Set<PgxGenericPermission>> getSystemPermissions();

  PgxFuture<JsonNode> joinMachine(String hostname);

  PgxFuture<ResourceElasticityStatus> getResourceElasticityStatus();
}
