/*
 * Checks how parseExceptionalResponse maps an error response: it returns, rather than throws, an
 * ExecutionException whose cause comes from the body.
 */
package oracle.pgx.client;

import static org.apache.http.entity.ContentType.APPLICATION_JSON;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import oracle.pgx.api.MalformedQueryException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.junit.jupiter.api.Test;

class RemoteUtilsTest {

  private static ExecutionException parse(int status, String body, ContentType type) throws IOException {
    HttpResponse response = new BasicHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1, status, "Error"));
    StringEntity entity = new StringEntity(body, type);
    response.setEntity(entity);
    return RemoteUtils.parseExceptionalResponse(status, response, entity, body);
  }

  @Test
  void returnsCheckedServerException() throws IOException {
    // The type field names the exception class to create and message gives its text, so this 400
    // yields MalformedQueryException "bad".
    String json = "{\"type\":\"oracle.pgx.api.MalformedQueryException\",\"message\":\"bad\"}";
    Throwable cause = parse(400, json, APPLICATION_JSON).getCause();
    assertInstanceOf(MalformedQueryException.class, cause);
    assertEquals("bad", cause.getMessage());
  }

  @Test
  void rejectsNonJsonResponses() throws IOException {
    // A body that is not JSON gives an IOException cause instead of a server exception.
    assertInstanceOf(IOException.class, parse(500, "oops", ContentType.TEXT_PLAIN).getCause());
  }
}
