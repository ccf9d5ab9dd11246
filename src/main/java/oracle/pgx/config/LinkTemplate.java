package oracle.pgx.config;

import java.net.URI;

import oracle.pgx.client.PgxUrlEncoder;

/**
 * The paths of the server's resources, under its base URL. Control resources are under
 * {@code /control/v1/}, proxy resources under {@code /core/v1/}; {@code %s} marks a parameter.
 */
public enum LinkTemplate {
  ENGINE_IS_RUNNING("/control/v1/isRunning"),
  ENGINE_IS_READY("/control/v1/isReady"),
  IS_GRAPH_PRELOADING_DONE("/control/v1/isGraphPreloadingDone"),
  START_ENGINE("/control/v1/start"),
  SHUTDOWN_ENGINE("/control/v1/shutdown"),
  PGX_CONFIG("/control/v1/config"),
  UPDATE_PGX_CONFIG("/control/v1/config/update"),
  SESSIONS_INFOS("/control/v1/sessions"),
  SESSION_SELF("/control/v1/session"),
  MAX_SESSION_MEMORY_LIMIT("/control/v1/session/maxMemory"),
  SHARED_GRAPHS("/control/v1/graphs"),
  SHARED_GRAPH_INFO("/control/v1/sharedGraph"),
  GRAPH_INFO("/control/v1/graph"),
  ADMIN_UNPIN("/control/v1/unpin"),
  MEMORY_INFO("/control/v1/memory"),
  MEMORY_CLEANUP("/control/v1/memory/cleanup"),
  THREAD_POOL_INFO("/control/v1/threadPool"),
  SERVER_STATE("/control/v1/serverState"),
  GET_RESOURCE_ELASTICITY_STATUS("/control/v1/resourceElasticity"),
  JOIN_MACHINE("/control/v1/machines"),
  CURRENT_USER_NAME("/control/v1/currentUser/name"),
  CURRENT_USER_ROLES("/control/v1/currentUser/roles"),
  CURRENT_USER_SYSTEM_PERMISSIONS("/control/v1/currentUser/systemPermissions"),
  COLLECTION_PROXY_SELF("/core/v1/collectionProxy"),
  MAP_PROXY_SELF("/core/v1/mapProxy"),
  MAP_PROXY_KEY("/core/v1/mapProxy/key"),
  PROPERTY_PROXY_SELF("/core/v1/propertyProxy"),
  PROPERTY_PROXY_VALUE_SELF("/core/v1/propertyProxy/value"),
  COMPONENTS_PROXY_SELF("/core/v1/componentsProxy/%s"),
  COMPONENTS_FOR_ID("/core/v1/componentsProxy/componentId"),
  ALLPATH_PROXY_SELF("/core/v1/allPathsProxy/%s"),
  ALLPATH_PROXY_PATH_SELF("/core/v1/allPathsProxy/path"),
  PGQL_RESULT_PROXY_SELF("/core/v1/pgqlResultProxy");

  private final String template;

  LinkTemplate(String template) {
    this.template = template;
  }

  /**
   * The base URI followed by this path, each parameter URL-encoded in place of its {@code %s}.
   */
  public String generateUrl(URI baseUri, Object... params) {
    return baseUri + PgxUrlEncoder.encodeUrl(template, params);
  }
}
