/*
 * Server stand-in: the graph analytics server this client talks to can't be had here. This plain
 * stand-in keeps, in memory, the data of the JSON data file it is given, answers the client's REST
 * requests from that data and changes it as the requests say. It is no graph engine: components,
 * paths and query results are read from the data file, not computed.
 *
 * Start: StandInServer <port> <data file>   (listens on loopback only; port 0 picks a free one)
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Serves HTTP on loopback from a deep copy of the given JSON, held as one object node that every
 * handler reads and changes. Requests for /isRunning and /version are answered before any check.
 * All other requests must carry Basic or Bearer credentials matching a listed user (unless the
 * data lists no users). DELETE, POST, PUT and PATCH requests must also carry a CSRF token issued
 * by /token. Control calls run as tasks while holding the state's lock, either at once or after
 * taskDelayMillis on one scheduler thread, and reply 202 with an x-future-id header that the
 * futures resource polls for status, value, failure or cancellation. Core GET calls need a SID
 * cookie naming a listed session; they look up proxy data by x-proxy-id and page, sort or search
 * it. Each Failure or runtime exception becomes a JSON body with its type and message.
 */
public final class StandInServer {
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final JsonNodeFactory NODES = JsonNodeFactory.instance;
  private static final String NOT_FOUND = "oracle.pgx.common.NotFoundException";

  /** What a request handler throws to answer with a JSON error. */
  static final class Failure extends RuntimeException {
    final int status;
    final String type;

    Failure(int status, String type, String message) {
      super(message);
      this.status = status;
      this.type = type;
    }
  }

  /** A control call's server-side task. */
  private static final class Task {
    final String id = UUID.randomUUID().toString();
    volatile String progress = "running";
    volatile JsonNode value;
    volatile Failure failure;
    volatile ScheduledFuture<?> scheduled;
  }

  private interface Action {
    JsonNode run(Headers headers, JsonNode body, String user);
  }

  private final ObjectNode state;
  private final HttpServer server;
  private final ScheduledExecutorService taskRunner = Executors.newSingleThreadScheduledExecutor();
  private final Set<String> csrfTokens = ConcurrentHashMap.newKeySet();
  private final Map<String, Task> tasks = new ConcurrentHashMap<>();
  private final Map<String, Action> controlActions = new HashMap<>();
  private final String instanceId = UUID.randomUUID().toString();

  private StandInServer(int port, ObjectNode data) throws IOException {
    this.state = data;
    registerControlActions();
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", this::handle);
  }

  public static StandInServer start(int port, JsonNode data) throws IOException {
    StandInServer standIn = new StandInServer(port, (ObjectNode) data.deepCopy());
    standIn.server.start();
    return standIn;
  }

  public static void main(String[] args) throws IOException {
    StandInServer standIn = start(Integer.parseInt(args[0]), MAPPER.readTree(new File(args[1])));
    System.out.println("stand-in server listening on http://localhost:" + standIn.getPort());
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
    taskRunner.shutdownNow();
  }

  // ---- request handling ----

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      String method = exchange.getRequestMethod();
      if (path.equals("/isRunning")) {
        exchange.getResponseHeaders().add("Set-Cookie", "PGX_INSTANCE_STICKY_COOKIE=" + instanceId + "; Path=/");
        send(exchange, 200, "application/json", String.valueOf(flag("running")));
        return;
      }
      if (path.equals("/version")) {
        if ("true".equals(query(exchange).get("extendedInfo"))) {
          ObjectNode info = NODES.objectNode().put("apiVersion", state.path("apiVersion").asText());
          send(exchange, 200, "application/json", info.toString());
        } else {
          send(exchange, 200, "text/plain", state.path("version").asText());
        }
        return;
      }
      String user = authenticate(exchange);
      JsonNode body = readBody(exchange);
      checkCsrfToken(exchange, method, body);
      if (path.equals("/token")) {
        String token = UUID.randomUUID().toString();
        csrfTokens.add(token);
        exchange.getResponseHeaders().add("Set-Cookie", "_csrf_token=" + token + "; Path=/");
        send(exchange, 200, "application/json", "{}");
      } else if (path.matches("/control/v1/futures/x-future-id/.*")) {
        handleFuture(exchange, path.substring(path.lastIndexOf('/') + 1), method);
      } else if (path.startsWith("/control/v1/")) {
        Action action = controlActions.get(method + " " + path.substring("/control/v1/".length()));
        if (action == null) {
          throw new Failure(404, NOT_FOUND, "no resource " + method + " " + path);
        }
        startTask(exchange, action, body, user);
      } else if (path.startsWith("/core/v1/") && method.equals("GET")) {
        sendJson(exchange, 200, handleProxy(exchange, path.substring("/core/v1/".length())));
      } else {
        throw new Failure(404, NOT_FOUND, "no resource " + method + " " + path);
      }
    } catch (Failure failure) {
      if (failure.status == 401) {
        exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"stand-in\"");
      }
      sendError(exchange, failure);
    } catch (RuntimeException e) {
      sendError(exchange, new Failure(500, e.getClass().getName(), e.getMessage()));
    } finally {
      exchange.close();
    }
  }

  /** The user of the request; null when the data file lists no users. */
  private String authenticate(HttpExchange exchange) {
    JsonNode users = state.path("users");
    if (users.size() == 0) {
      return null;
    }
    String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
    for (JsonNode user : users) {
      String basic = user.path("name").asText() + ":" + user.path("password").asText();
      if (authorization.equals("Basic " + Base64.getEncoder().encodeToString(basic.getBytes(StandardCharsets.UTF_8)))
          || user.has("token") && authorization.equals("Bearer " + user.get("token").asText())) {
        return user.path("name").asText();
      }
    }
    throw new Failure(401, "java.lang.SecurityException", "not authenticated");
  }

  private void checkCsrfToken(HttpExchange exchange, String method, JsonNode body) {
    String token;
    if (method.equals("DELETE")) {
      token = query(exchange).get("_csrf_token");
    } else if (method.equals("POST") || method.equals("PUT") || method.equals("PATCH")) {
      token = body.path("csrfToken").asText(null);
    } else {
      return;
    }
    if (token == null || !csrfTokens.contains(token)) {
      throw new Failure(403, "java.lang.SecurityException", "missing or wrong CSRF token");
    }
  }

  // ---- the async task protocol ----

  private void startTask(HttpExchange exchange, Action action, JsonNode body, String user) throws IOException {
    Task task = new Task();
    tasks.put(task.id, task);
    Headers headers = new Headers();
    headers.putAll(exchange.getRequestHeaders());
    Runnable run = () -> {
      try {
        synchronized (state) {
          JsonNode value = action.run(headers, body, user);
          task.value = value == null ? NODES.nullNode() : value.deepCopy();
        }
        task.progress = "succeeded";
      } catch (Failure failure) {
        task.failure = failure;
        task.progress = "failed";
      } catch (RuntimeException e) {
        task.failure = new Failure(500, e.getClass().getName(), e.getMessage());
        task.progress = "failed";
      }
    };
    long delay = state.path("taskDelayMillis").asLong();
    if (delay > 0) {
      task.scheduled = taskRunner.schedule(run, delay, TimeUnit.MILLISECONDS);
    } else {
      run.run();
    }
    exchange.getResponseHeaders().add("Location", "/control/v1/futures/x-future-id/status");
    exchange.getResponseHeaders().add("x-future-id", task.id);
    send(exchange, 202, "application/json", "{}");
  }

  private void handleFuture(HttpExchange exchange, String resource, String method) throws IOException {
    Task task = tasks.get(String.valueOf(exchange.getRequestHeaders().getFirst("x-future-id")));
    if (task == null) {
      throw new Failure(404, NOT_FOUND, "no future " + exchange.getRequestHeaders().getFirst("x-future-id"));
    }
    if (method.equals("DELETE")) {
      boolean cancelled = task.scheduled != null && task.scheduled.cancel(false);
      if (cancelled) {
        task.progress = "aborted";
      }
      sendJson(exchange, 200, NODES.booleanNode(cancelled));
    } else if (resource.equals("status")) {
      ObjectNode status = NODES.objectNode().put("id", task.id).put("progress", task.progress)
          .put("completed", !task.progress.equals("running"))
          .put("intervalToPoll", Math.max(1, state.path("taskDelayMillis").asLong() / 4));
      sendJson(exchange, 200, status);
    } else if (task.progress.equals("running")) {
      send(exchange, 202, "application/json", "{}");
    } else if (task.progress.equals("aborted")) {
      throw new Failure(400, "java.util.concurrent.CancellationException", "task " + task.id + " was cancelled");
    } else if (task.failure != null) {
      throw task.failure;
    } else {
      sendJson(exchange, 200, task.value);
    }
  }

  // ---- control resources ----

  private void registerControlActions() {
    controlActions.put("GET isRunning", (headers, body, user) -> NODES.booleanNode(flag("running")));
    controlActions.put("GET isReady", (headers, body, user) -> NODES.booleanNode(flag("ready")));
    controlActions.put("GET isGraphPreloadingDone",
        (headers, body, user) -> NODES.booleanNode(flag("preloadingDone")));
    controlActions.put("POST start", (headers, body, user) -> {
      if (flag("running")) {
        throw new Failure(400, "java.lang.IllegalStateException", "the server is running already");
      }
      JsonNode config = readJson(body.path("json").asText());
      ((ObjectNode) state.withObjectProperty("config")).setAll((ObjectNode) config);
      state.put("running", true).put("ready", true)
          .put("preloadingDone", config.path("preload_graphs").size() == 0 || flag("preloadingDone"));
      return null;
    });
    controlActions.put("POST shutdown", (headers, body, user) -> {
      state.put("running", false).put("ready", false);
      return NODES.booleanNode(true);
    });
    controlActions.put("GET config", (headers, body, user) -> state.withObjectProperty("config"));
    controlActions.put("POST config/update", (headers, body, user) -> {
      JsonNode update = body.path("updateWithJson").asBoolean() ? readJson(body.path("json").asText())
          : body.path("mapConfig");
      ((ObjectNode) state.withObjectProperty("config")).setAll((ObjectNode) update);
      return null;
    });
    controlActions.put("GET sessions", (headers, body, user) -> state.withArrayProperty("sessions"));
    controlActions.put("GET session", (headers, body, user) -> session(header(headers, "x-session-id")));
    controlActions.put("DELETE session", (headers, body, user) -> {
      String sessionId = header(headers, "x-session-id");
      JsonNode session = session(sessionId);
      state.withArrayProperty("sessions").removeIf(element -> element == session);
      state.withArrayProperty("graphs").removeIf(graph -> sessionId.equals(graph.path("sessionId").asText(null)));
      return null;
    });
    controlActions.put("POST session/maxMemory", (headers, body, user) -> {
      ((ObjectNode) session(header(headers, "x-session-id"))).put("maxMemorySize", body.path("size").asInt())
          .put("maxMemoryUnit", body.path("memoryUnit").asText());
      return null;
    });
    controlActions.put("GET graphs", (headers, body, user) -> graphsOf(null));
    controlActions.put("GET sharedGraph", (headers, body, user) -> graph(null, header(headers, "x-graph-name")));
    controlActions.put("GET graph", (headers, body, user) ->
        graph(header(headers, "x-session-id"), header(headers, "x-graph-name")));
    controlActions.put("POST unpin", (headers, body, user) -> {
      ((ObjectNode) graph(null, body.path("graphName").asText())).put("pinned", false);
      return null;
    });
    controlActions.put("GET memory", (headers, body, user) -> state.withObjectProperty("memory"));
    controlActions.put("POST memory/cleanup", (headers, body, user) -> {
      ObjectNode memory = (ObjectNode) state.withObjectProperty("memory");
      long cached = memory.path("cachedMemory").asLong();
      long kept = Math.min(cached, (long) (body.path("threshold").asDouble() * memory.path("totalMemory").asLong()));
      memory.put("cachedMemory", kept).put("usedMemory", memory.path("usedMemory").asLong() - (cached - kept));
      return NODES.objectNode().put("freedMemory", cached - kept).put("remainingCachedMemory", kept);
    });
    controlActions.put("POST threadPool", (headers, body, user) ->
        find(state.withArrayProperty("threadPools"), "poolType", body.path("poolType").asText()));
    controlActions.put("GET serverState", (headers, body, user) -> {
      ObjectNode serverState = NODES.objectNode().put("running", flag("running")).put("ready", flag("ready"))
          .put("preloadingDone", flag("preloadingDone"));
      for (String field : new String[] {"config", "sessions", "graphs", "memory", "threadPools", "machines"}) {
        serverState.set(field, state.get(field));
      }
      return serverState;
    });
    controlActions.put("GET resourceElasticity", (headers, body, user) -> NODES.objectNode()
        .put("status", state.path("resourceElasticityStatus").asText()).set("machines", state.withArrayProperty("machines")));
    controlActions.put("POST machines", (headers, body, user) -> {
      state.withArrayProperty("machines").add(body.path("hostname").asText());
      return NODES.objectNode().put("joined", body.path("hostname").asText())
          .set("machines", state.withArrayProperty("machines"));
    });
    controlActions.put("GET currentUser/name", (headers, body, user) -> NODES.textNode(currentUser(user).path("name").asText()));
    controlActions.put("GET currentUser/roles", (headers, body, user) -> currentUser(user).withArrayProperty("roles"));
    controlActions.put("GET currentUser/systemPermissions",
        (headers, body, user) -> currentUser(user).withArrayProperty("permissions"));
  }

  private boolean flag(String name) {
    return state.path(name).asBoolean();
  }

  private ObjectNode currentUser(String user) {
    if (user == null) {
      throw new Failure(404, NOT_FOUND, "no user is authenticated: the data file lists no users");
    }
    return (ObjectNode) find(state.withArrayProperty("users"), "name", user);
  }

  private JsonNode session(String sessionId) {
    return find(state.withArrayProperty("sessions"), "sessionId", sessionId);
  }

  private ArrayNode graphsOf(String sessionId) {
    ArrayNode graphs = NODES.arrayNode();
    for (JsonNode graph : state.withArrayProperty("graphs")) {
      if (String.valueOf(sessionId).equals(graph.path("sessionId").asText("null"))) {
        graphs.add(graph);
      }
    }
    return graphs;
  }

  private JsonNode graph(String sessionId, String graphName) {
    return find(graphsOf(sessionId), "graphName", graphName);
  }

  private static JsonNode find(ArrayNode array, String field, String value) {
    for (JsonNode element : array) {
      if (element.path(field).asText().equals(value)) {
        return element;
      }
    }
    throw new Failure(404, NOT_FOUND, "no " + field + " " + value);
  }

  // ---- proxy resources ----

  private JsonNode handleProxy(HttpExchange exchange, String resource) {
    Headers headers = exchange.getRequestHeaders();
    String sessionId = cookies(exchange).get("SID");
    synchronized (state) {
      if (sessionId == null || !state.withArrayProperty("sessions").findValuesAsText("sessionId").contains(sessionId)) {
        throw new Failure(403, "java.lang.SecurityException", "unknown session " + sessionId);
      }
      JsonNode proxy = state.withObjectProperty("proxies").get(header(headers, "x-proxy-id"));
      if (proxy == null) {
        throw new Failure(404, NOT_FOUND, "no proxy " + header(headers, "x-proxy-id"));
      }
      Map<String, String> query = query(exchange);
      switch (resource) {
        case "collectionProxy/elements":
          return page(query, proxy.withArrayProperty("items"), null);
        case "mapProxy/key/value":
          return NODES.objectNode().set("value", entry(proxy, header(headers, "x-map-key"), false).get("value"));
        case "mapProxy/key":
          return NODES.objectNode().set("key", entry(proxy, header(headers, "x-map-key"), false).get("key"));
        case "mapProxy/keys":
          ArrayNode keys = NODES.arrayNode();
          proxy.withArrayProperty("entries").forEach(entry -> keys.addObject().set("key", entry.get("key")));
          return page(query, keys, null);
        case "mapProxy/entries":
        case "propertyProxy/values":
          return page(query, proxy.withArrayProperty("entries"), proxy);
        case "propertyProxy/value":
          JsonNode entry = entry(proxy, header(headers, "x-property-key"), "true".equals(query.get("keyWrapped")));
          return NODES.objectNode().put("valueWrapped", proxy.path("valueWrapped").asBoolean())
              .set("value", entry.get("value"));
        case "propertyProxy/topKValues":
        case "propertyProxy/bottomKValues":
          List<JsonNode> sorted = new ArrayList<>();
          proxy.withArrayProperty("entries").forEach(sorted::add);
          Comparator<JsonNode> byValue = Comparator.comparing(e -> sortKey(e.get("value")), StandInServer::compare);
          sorted.sort(resource.endsWith("topKValues") ? byValue.reversed() : byValue);
          ArrayNode topK = NODES.arrayNode();
          sorted.stream().limit(Long.parseLong(query.get("k"))).forEach(topK::add);
          return page(query, topK, proxy);
        case "componentsProxy/componentId":
          String node = keyText(header(headers, "x-node"), "true".equals(query.get("nodeWrapped")));
          JsonNode component = proxy.withObjectProperty("components").get(node);
          if (component == null) {
            throw new Failure(404, NOT_FOUND, "no vertex " + node);
          }
          return NODES.objectNode().set("id", component);
        case "allPathsProxy/path":
          String destination = keyText(header(headers, "x-destination"), "true".equals(query.get("destValueWrapped")));
          JsonNode path = proxy.withObjectProperty("paths").get(destination);
          return path != null ? path : NODES.objectNode().put("exists", false);
        case "pgqlResultProxy/elements":
          return proxy.withArrayProperty("elements");
        case "pgqlResultProxy/results":
          return page(query, proxy.withArrayProperty("rows"), null);
        default:
          throw new Failure(404, NOT_FOUND, "no resource " + resource);
      }
    }
  }

  /** The part of the items that start and size ask for, with the proxy's wrapping flags. */
  private static ObjectNode page(Map<String, String> query, ArrayNode items, JsonNode flags) {
    int start = Integer.parseInt(query.getOrDefault("start", "0"));
    int size = Integer.parseInt(query.getOrDefault("size", String.valueOf(items.size())));
    ObjectNode page = NODES.objectNode();
    ArrayNode pageItems = page.putArray("items");
    for (int i = start; i < Math.min(items.size(), start + (long) size); i++) {
      pageItems.add(items.get(i));
    }
    if (flags != null) {
      page.put("keyWrapped", flags.path("keyWrapped").asBoolean()).put("valueWrapped", flags.path("valueWrapped").asBoolean());
    }
    return page;
  }

  /** The entry whose key (or, for an entity key, whose key's id) is the given text. */
  private static JsonNode entry(JsonNode proxy, String key, boolean wrapped) {
    String keyText = keyText(key, wrapped);
    for (JsonNode entry : proxy.withArrayProperty("entries")) {
      if (sortKey(entry.get("key")).asText().equals(keyText)) {
        return entry;
      }
    }
    throw new Failure(404, NOT_FOUND, "no key " + keyText);
  }

  private static String keyText(String key, boolean wrapped) {
    return wrapped ? readJson(key).path("id").asText() : key;
  }

  /** An entity is ordered and looked up by its id. */
  private static JsonNode sortKey(JsonNode value) {
    return value.isObject() && value.has("id") ? value.get("id") : value;
  }

  private static int compare(JsonNode a, JsonNode b) {
    return a.isNumber() && b.isNumber() ? Double.compare(a.asDouble(), b.asDouble()) : a.asText().compareTo(b.asText());
  }

  // ---- HTTP helpers ----

  private static String header(Headers headers, String name) {
    String value = headers.getFirst(name);
    if (value == null) {
      throw new Failure(400, "java.lang.IllegalArgumentException", "missing header " + name);
    }
    return value;
  }

  private static Map<String, String> query(HttpExchange exchange) {
    Map<String, String> query = new HashMap<>();
    String raw = exchange.getRequestURI().getRawQuery();
    if (raw != null) {
      for (String pair : raw.split("&")) {
        String[] nameValue = pair.split("=", 2);
        query.put(decode(nameValue[0]), nameValue.length > 1 ? decode(nameValue[1]) : "");
      }
    }
    return query;
  }

  private static Map<String, String> cookies(HttpExchange exchange) {
    Map<String, String> cookies = new HashMap<>();
    for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
      for (String cookie : header.split(";")) {
        String[] nameValue = cookie.trim().split("=", 2);
        if (nameValue.length == 2) {
          cookies.put(nameValue[0], nameValue[1]);
        }
      }
    }
    return cookies;
  }

  private static String decode(String text) {
    return URLDecoder.decode(text, StandardCharsets.UTF_8);
  }

  private static JsonNode readBody(HttpExchange exchange) throws IOException {
    byte[] body = exchange.getRequestBody().readAllBytes();
    return body.length == 0 ? NODES.objectNode() : readJson(new String(body, StandardCharsets.UTF_8));
  }

  private static JsonNode readJson(String json) {
    try {
      return MAPPER.readTree(json);
    } catch (IOException e) {
      throw new Failure(400, "java.lang.IllegalArgumentException", "no JSON: " + json);
    }
  }

  private static void sendError(HttpExchange exchange, Failure failure) throws IOException {
    sendJson(exchange, failure.status, NODES.objectNode().put("type", failure.type).put("message", failure.getMessage()));
  }

  private static void sendJson(HttpExchange exchange, int status, JsonNode body) throws IOException {
    send(exchange, status, "application/json", body.toString());
  }

  private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
