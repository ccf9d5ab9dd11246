/*
 * Checks that parseResults turns one JSON page of result rows into Java values, using the column
 * types from the PgqlResultElement list. It also checks that pages whose shape does not fit are
 * rejected.
 */
package oracle.pgx.client;

import static java.util.stream.Collectors.joining;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.core.JsonParseException;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import oracle.pgql.lang.spatial.Point2D;
import oracle.pgx.api.PgqlResultElement;
import oracle.pgx.api.internal.Vertex;
import oracle.pgx.common.util.JsonUtil;

import org.junit.jupiter.api.Test;

class RemoteIteratorUtilsTest {

  private static List<PgqlResultElement> elements(String types) throws IOException {
    String json = Arrays.stream(types.split(","))
        .map(t -> "{\"elementType\":\"" + t + "\",\"collectionElementType\":\"INTEGER\",\"vertexEdgeIdType\":\"LONG\"}")
        .collect(joining(",", "[", "]"));
    return JsonUtil.readValue(json,
        JsonUtil.getTypeFactory().constructCollectionType(List.class, PgqlResultElement.class));
  }

  @Test
  void parsesEveryCellType() throws IOException {
    List<PgqlResultElement> elements = elements("DATE,DATE,TIME,TIMESTAMP,TIME_WITH_TIMEZONE,"
        + "TIMESTAMP_WITH_TIMEZONE,POINT2D,ARRAY,VERTEX_LABELS,VERTEX,EDGE,STRING,"
        + "INTEGER,LONG,DOUBLE,FLOAT,STRING,BOOLEAN");
    // The first DATE is a bare day count, day 1 after 1970-01-01, and {"LOCAL_DATE":365} is
    // 1971-01-01. TIME 3723004 ms is 1 h 2 min 3 s 4 ms, and TIMESTAMP 90061001 ms is one day plus
    // 1 h 1 min 1 s 1 ms. For the zoned types, 3600000 ms at +7200 s gives 03:00+02:00, and 0 at
    // -3600 s gives 23:00 on 1969-12-31 at -01:00.
    String json = """
        {"items":[[1, {"LOCAL_DATE":365}, 3723004, 90061001,
          {"TIME_PART_OF_TIME_WITH_TZ":3600000, "TZ_PART_OF_TIME_WITH_TZ":7200},
          {"TIMESTAMP_PART_OF_TS_WITH_TZ":0, "TZ_PART_OF_TS_WITH_TZ":-3600},
          {"x":1.5, "y":2.5}, [1, null, 3], ["a", "b", "a"], {"entityType":"VERTEX", "id":7}, 9, null,
          5, 10000000000, 0.5, 1.25, "s", true]]}""";
    List<Object> row = Arrays.asList(LocalDate.of(1970, 1, 2), LocalDate.of(1971, 1, 1),
        LocalTime.of(1, 2, 3, 4_000_000), LocalDateTime.of(1970, 1, 2, 1, 1, 1, 1_000_000),
        OffsetTime.of(3, 0, 0, 0, ZoneOffset.ofHours(2)),
        OffsetDateTime.of(1969, 12, 31, 23, 0, 0, 0, ZoneOffset.ofHours(-1)),
        new Point2D(1.5, 2.5), Arrays.asList(1, null, 3), Set.of("a", "b"), new Vertex(7), 9L, null,
        5, 10000000000L, 0.5, 1.25f, "s", true);
    assertEquals(List.of(row), RemoteIteratorUtils.parseResults(json, 1, elements));
  }

  @Test
  void rejectsMalformedResults() throws IOException {
    List<PgqlResultElement> one = elements("INTEGER");
    // A row with more cells than elements, a row that is not an array, and items that are not an
    // array each throw JsonParseException.
    assertThrows(JsonParseException.class, () -> RemoteIteratorUtils.parseResults("{\"items\":[[1,2]]}", 1, one));
    assertThrows(JsonParseException.class, () -> RemoteIteratorUtils.parseResults("{\"items\":[1]}", 1, one));
    assertThrows(JsonParseException.class, () -> RemoteIteratorUtils.parseResults("{\"items\":{}}", 1, one));
  }
}
