/*
 * Reads remote data through the proxies that Core's factories create. Each proxy is bound to
 * session s1 and to an id naming one entry under "proxies" in DATA. It fetches from the server on
 * demand and turns JSON values into Long, Vertex, Edge, vectors or maps, depending on the types
 * and flags given to the factory. A fresh server and Core are made before every test, and the
 * server is stopped after it.
 */
package oracle.pgx.api;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.pgql.lang.ir.StatementType;
import oracle.pgx.api.internal.CollectionProxy;
import oracle.pgx.api.internal.ComponentsProxy;
import oracle.pgx.api.internal.Core;
import oracle.pgx.api.internal.Edge;
import oracle.pgx.api.internal.MapProxy;
import oracle.pgx.api.internal.PathProxy;
import oracle.pgx.api.internal.PgqlResultSetProxy;
import oracle.pgx.api.internal.PgxRealmClient;
import oracle.pgx.api.internal.PreparedStatementProxy;
import oracle.pgx.api.internal.PropertyProxy;
import oracle.pgx.api.internal.Vertex;
import oracle.pgx.client.RemoteNodeIterator;
import oracle.pgx.client.RemoteUtils;
import oracle.pgx.common.NotFoundException;
import oracle.pgx.common.PgxId;
import oracle.pgx.common.pojo.GraphConfigContainer;
import oracle.pgx.common.types.CollectionType;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.ClientConfig;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.LinkTemplate;

import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CoreTest {
  static final String DATA = """
      {"apiVersion": "3.1.0", "sessions": [{"sessionId": "s1"}], "proxies": {
        "ids": {"items": [1, 2, 3, 4, 5, 6]},
        "vertices": {"items": [{"entityType": "VERTEX", "id": 1}, {"entityType": "VERTEX", "id": 2}]},
        "edges": {"items": [{"entityType": "EDGE", "id": 10}]},
        "map": {"entries": [{"key": "a", "value": 1}, {"key": "b", "value": 2}]},
        "prop": {"entries": [{"key": 1, "value": 0.5}, {"key": 2, "value": 2.5}, {"key": 3, "value": 1.5}]},
        "wrapped": {"valueWrapped": true, "entries": [{"key": 1, "value": {"entityType": "VERTEX", "id": 2}}]},
        "neighbour": {"entries": [{"key": 1, "value": 2}]},
        "vector": {"entries": [{"key": 1, "value": [1.0, 2.0]}]},
        "components": {"components": {"1": 0, "2": 0, "3": 1}},
        "paths": {"paths": {"3": {"exists": true, "cost": 2.0, "vertices": [1, 2, 3], "edges": [10, 11]}}},
        "result": {"elements": [{"elementType": "INTEGER"}, {"elementType": "VERTEX", "vertexEdgeIdType": "LONG"}],
                   "rows": [[1, 7], [2, {"entityType": "VERTEX", "id": 8}], [3, null], [4, 9]]}}}""";

  StandIn standIn;
  Core core;
  SessionContext session = new SessionContextBuilder().setSessionId("s1").build();

  @BeforeEach
  void connect() throws Exception {
    standIn = new StandIn(DATA);
    // A prefetch size of 3 is smaller than the six ids in DATA, so listing them spans more than
    // one prefetch.
    core = new ClientApiProvider().createCore(standIn.config(ClientConfig.Field.PREFETCH_SIZE, 3),
        new PgxRealmClient(null)).get(10, SECONDS);
  }

  @AfterEach
  void stop() {
    standIn.close();
  }

  static <T> List<T> list(Iterator<T> iterator) {
    List<T> list = new ArrayList<>();
    iterator.forEachRemaining(list::add);
    return list;
  }

  /**
   * LinkedHashMap keeps arrival order, which the top-k and bottom-k checks compare as lists.
   */
  static <K, V> Map<Object, Object> map(Iterable<Map.Entry<K, V>> entries) {
    Map<Object, Object> map = new LinkedHashMap<>();
    entries.forEach(entry -> map.put(entry.getKey(), entry.getValue()));
    return map;
  }

  /**
   * Every collection is made as a VERTEX_SET. With wrapped set, the server items are entity
   * objects that become Vertex or Edge.
   */
  CollectionProxy collection(String id, int size, PropertyType type, boolean wrapped) {
    return core.getRemoteCollectionProxyFactory().createRemoteCollectionProxy(session, id,
        CollectionType.VERTEX_SET, size, type, wrapped);
  }

  <T> PropertyProxy<T> property(String id, PropertyType valueType, int dimension) {
    return core.getRemotePropertyProxyFactory().createRemotePropertyProxy(session, id, 3, null, IdType.INTEGER,
        valueType, IdType.INTEGER, dimension);
  }

  @Test
  void pagesCollectionElements() {
    CollectionProxy ids = collection("ids", 6, PropertyType.LONG, false);
    // LONG elements come back as Long values, in the server's order.
    assertEquals(List.of(1L, 2L, 3L, 4L, 5L, 6L), list(ids.iterator()));
    assertEquals(CollectionType.VERTEX_SET, ids.getType());
    assertEquals(List.of(new Vertex(1), new Vertex(2)), list(collection("vertices", 2, PropertyType.VERTEX, true).iterator()));
    assertEquals(List.of(new Edge(10)), list(collection("edges", 1, PropertyType.EDGE, true).iterator()));
  }

  @Test
  void readsMap() {
    MapProxy<String, Integer> map = core.getRemoteMapProxyFactory().createRemoteMapProxy(session, "map", 2,
        PropertyType.STRING, null, PropertyType.INTEGER, null, "m");
    assertEquals(2, map.get("b"));
    assertTrue(map.containsKey("a"));
    assertFalse(map.containsKey("z"));
    // For a missing key, containsKey answers false, but get throws NotFoundException rather than
    // returning null.
    assertThrows(NotFoundException.class, () -> map.get("z"));
    assertEquals(List.of("a", "b"), list(map.keys().iterator()));
    assertEquals(Map.of("a", 1, "b", 2), map(map.entries()));
  }

  @Test
  void readsPropertyValues() {
    PropertyProxy<Double> prop = property("prop", PropertyType.DOUBLE, 0);
    // getValueFor takes either a raw key or a Vertex with that id.
    assertEquals(2.5, prop.getValueFor(2));
    assertEquals(1.5, prop.getValueFor(new Vertex(3)));
    assertEquals(Map.of(1, 0.5, 2, 2.5, 3, 1.5), map(prop.getValues()));
    // The top two by value are key 2 (2.5), then key 3 (1.5), in that order, and the bottom one is
    // key 1 (0.5).
    assertEquals(List.of(2, 3), List.copyOf(map(prop.getTopKValues(2)).keySet()));
    assertEquals(List.of(1), List.copyOf(map(prop.getBottomKValues(1)).keySet()));
    // Because "wrapped" has valueWrapped true in DATA, its values become Vertex objects.
    // "neighbour" lacks that flag, so its VERTEX value stays the raw 2.
    assertEquals(new Vertex(2), property("wrapped", PropertyType.VERTEX, 0).getValueFor(1));
    assertEquals(Map.of(1, new Vertex(2)), map(property("wrapped", PropertyType.VERTEX, 0).getValues()));
    assertEquals(2, property("neighbour", PropertyType.VERTEX, 0).getValueFor(1));
    // A dimension of 2 makes each value a vector, printed as [1.0, 2.0].
    assertEquals("[1.0, 2.0]", property("vector", PropertyType.DOUBLE, 2).getValueFor(1).toString());
  }

  @Test
  void findsComponentsAndPaths() {
    ComponentsProxy components = core.getRemoteComponentsProxyFactory().createRemoteComponentsProxy(session,
        "components", 2, new PgxId("p"), new PgxId("ns"));
    // DATA puts vertices 1 and 2 in component 0 and vertex 3 in component 1, found by raw id or by
    // Vertex.
    assertEquals(1, components.getComponentIdForNode(3));
    assertEquals(0, components.getComponentIdForNode(new Vertex(1)));
    // Yields one collection per component index, 0 and 1, each in the namespace ns given to the
    // factory.
    assertEquals("[ComponentCollection{namespace=ns, index=0}, ComponentCollection{namespace=ns, index=1}]",
        list(components.getVertexCollectionIterator(null, null)).toString());
    PathProxy path = core.getRemoteAllPathsProxyFactory().createRemoteAllPathsProxy(session, "paths").getPath(3);
    // The path to vertex 3 runs through vertices 1, 2, 3 with cost 2.0, and the same path looked
    // up through a Vertex exists.
    assertEquals(List.of(1, 2, 3), path.getVertices());
    assertEquals(2.0, path.getCost());
    assertTrue(core.getRemoteAllPathsProxyFactory().createRemoteAllPathsProxy(session, "paths").getPath(new Vertex(3)).exists());
  }

  @Test
  void readsQueryResultsThroughBuffer() throws Exception {
    PgqlResultSetProxy result = core.getRemotePgqlResultSetProxyFactory().createPgqlResultSetProxy(session, "result",
        new PgxId("g"), 4, null);
    // The second column has LONG ids, so a raw 7 becomes 7L and an entity object becomes
    // Vertex(8). The row with null needs Arrays.asList, because List.of rejects nulls.
    List<List<Object>> rows = List.of(List.of(1, 7L), List.of(2, new Vertex(8)), Arrays.asList(3, null),
        List.of(4, 9L));
    assertEquals(rows, list(result.getResults().iterator()));
    // Cursors count from 1. Visiting 1, 4, 3, 2, 1 jumps forward and back, so rows must be found
    // out of reading order.
    for (long cursor : new long[] {1, 4, 3, 2, 1}) {
      assertEquals(rows.get((int) cursor - 1), result.getResultRow(cursor));
    }
    GraphConfig graphConfig = new GraphConfig(Map.of("name", "g"));
    PreparedStatementProxy statement = core.getRemotePreparedStatementProxyFactory().createRemotePreparedStatementProxy(
        session, "ps", 2, new PgxId("g"), StatementType.SELECT, new GraphConfigContainer(Map.of("s1", graphConfig)));
    assertEquals(StatementType.SELECT, statement.getStatementType());
    assertEquals(graphConfig, statement.getCreatePropertyGraphConfig());
  }

  @Test
  void iteratesNodeIds() {
    String url = LinkTemplate.COLLECTION_PROXY_SELF.generateUrl(URI.create(standIn.baseUrl()));
    // Iterates "ids" through an HTTP executor on the collection proxy link, in batches of 4. The
    // INTEGER id type yields Integer values, unlike the Long values of the LONG collection above.
    RemoteNodeIterator nodes = new RemoteNodeIterator(RemoteUtils.newHttpExecutor(
        HttpClients.createDefault(), url, session, null, null), url + "/elements", "ids", 4,
        IdType.INTEGER);
    assertEquals(List.of(1, 2, 3, 4, 5, 6), list(nodes));
  }
}
