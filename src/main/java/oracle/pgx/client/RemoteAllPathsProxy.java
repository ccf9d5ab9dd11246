/*
 * Fetches one path from a server-side all-paths result identified by allPathsProxyUUID and returns
 * it as a PathProxy decoded by PATH_PROXY_MARSHALER. getPath sends the destination in the
 * x-destination header: Vertex objects are JSON-encoded and other values go through toString. The
 * destValueWrapped and destValueType query parameters describe which form was sent. Failures of
 * the caught types are rethrown as ProxyException.
 */
package oracle.pgx.client;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutionException;

import oracle.pgx.api.internal.AllPathsProxy;
import oracle.pgx.api.internal.PathProxy;
import oracle.pgx.api.internal.ProxyException;
import oracle.pgx.api.internal.Vertex;
import oracle.pgx.common.marshalers.Marshalers;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.JsonUtil;
import oracle.pgx.config.LinkTemplate;

import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.fluent.Response;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side proxy implementation for AllPaths.
 *
 */
public class RemoteAllPathsProxy implements AllPathsProxy {
  private static final Logger LOG = LoggerFactory.getLogger(RemoteAllPathsProxy.class);

  private final URI baseUri;
  private final Executor httpExecutor;
  private final String allPathsProxyUUID;

  public RemoteAllPathsProxy(Executor httpExecutor, URI baseUri, String allPathsProxyUUID) {
    this.httpExecutor = httpExecutor;
    this.baseUri = baseUri;
    this.allPathsProxyUUID = allPathsProxyUUID;
  }

  /**
   * Unsupported on the client side; this proxy is addressed by allPathsProxyUUID in the x-proxy-id
   * header instead.
   */
  @Override
  public String getId() {
    throw new UnsupportedOperationException("getId() should never be called on RemoteAllPathsProxy");
  }

  @Override
  public PathProxy getPath(Object destinationObject) {
    try {
      Object dstObjToStr;
      // For example, a Vertex is sent as its JSON with destValueWrapped true, and destValueType
      // comes from String because dstObjToStr is then a String; an Integer 5 is sent as 5 with
      // destValueWrapped false and the IdType for Integer.
      if (destinationObject instanceof Vertex) {
        dstObjToStr = JsonUtil.toJson(destinationObject);
      } else {
        dstObjToStr = destinationObject;
      }

      String destinationUrl = LinkTemplate.ALLPATH_PROXY_PATH_SELF.generateUrl(baseUri);
      URIBuilder builder = new URIBuilder(destinationUrl);

      builder.addParameter("destValueWrapped", Boolean.valueOf(destinationObject instanceof Vertex).toString());
      // A null destinationObject throws NullPointerException here, and that exception is not one
      // of the types caught below.
      String dstType = IdType.getTypeFor(dstObjToStr.getClass()).name();
      builder.addParameter("destValueType", dstType);

      Request get = Request.Get(builder.build());

      if (LOG.isDebugEnabled()) {
        LOG.debug("Requesting " + get.toString());
      }

      get.addHeader("x-proxy-id", allPathsProxyUUID);
      get.addHeader("x-destination", dstObjToStr.toString());

      Response httpResponse = httpExecutor.execute(get);

      // A pending answer is not retried here and becomes a ProxyException; an ExecutionException
      // is unwrapped to its cause first.
      return RemoteUtils.parse(httpResponse, Marshalers.PATH_PROXY_MARSHALER);

    } catch (IOException | URISyntaxException | RemoteUtils.RequestPendingException e) {
      throw new ProxyException(e);
    } catch (ExecutionException e) {
      throw new ProxyException(e.getCause());
    }
  }

  private URI getBaseUri() {
    return baseUri;
  }
}
