/*
 * Implements Core by building all seven proxy factories once, in the constructor, and returning
 * the same instances on every call. Six of the factories are bound to the client context and to a
 * base URI made from the config's cleaned base URL. The prepared-statement factory is built with
 * neither.
 */
package oracle.pgx.client;

import java.net.URI;

import oracle.pgx.api.ClientContext;
import oracle.pgx.api.internal.Core;
import oracle.pgx.common.util.RemoteAllPathsProxyFactory;
import oracle.pgx.common.util.RemoteCollectionProxyFactory;
import oracle.pgx.common.util.RemoteComponentsProxyFactory;
import oracle.pgx.common.util.RemoteMapProxyFactory;
import oracle.pgx.common.util.RemotePgqlResultSetProxyFactory;
import oracle.pgx.common.util.RemotePreparedStatementProxyFactory;
import oracle.pgx.common.util.RemotePropertyProxyFactory;

/**
 * REST client implementation of {@link Core}: the proxy factories, bound to the client context and
 * the server's base URI.
 */
public class RemoteCoreImpl implements Core {

  /**
   * The fields are final and set only in the constructor, so every getter returns the same object
   * from construction onward.
   */
  private final RemoteCollectionProxyFactory collectionProxyFactory;
  private final RemoteMapProxyFactory mapProxyFactory;
  private final RemotePropertyProxyFactory propertyProxyFactory;
  private final RemoteComponentsProxyFactory componentsProxyFactory;
  private final RemoteAllPathsProxyFactory allPathsProxyFactory;
  private final RemotePgqlResultSetProxyFactory pgqlResultSetProxyFactory;
  private final RemotePreparedStatementProxyFactory preparedStatementProxyFactory;

  /**
   * If construction fails, no RemoteCoreImpl exists, so no caller ever sees a partly built set of
   * factories.
   */
  public RemoteCoreImpl(ClientContext context) {
    // URI.create throws IllegalArgumentException when the cleaned URL is not a valid URI, and it
    // does so before any factory is built. Sharing one URI means all six bound factories address
    // the same server.
    URI baseUri = URI.create(context.getConfig().getCleanedBaseUrl());
    collectionProxyFactory = new RemoteCollectionProxyFactoryImpl(context, baseUri);
    mapProxyFactory = new RemoteMapProxyFactoryImpl(context, baseUri);
    propertyProxyFactory = new RemotePropertyProxyFactoryImpl(context, baseUri);
    componentsProxyFactory = new RemoteComponentsProxyFactoryImpl(context, baseUri);
    allPathsProxyFactory = new RemoteAllPathsProxyFactoryImpl(context, baseUri);
    pgqlResultSetProxyFactory = new RemotePgqlResultSetProxyFactoryImpl(context, baseUri);
    // Unlike the other factories, this one is built without the context or the URI.
    preparedStatementProxyFactory = new RemotePreparedStatementProxyFactoryImpl();
  }

  /**
   * The getters only return the fields, so calling one never builds a new factory.
   */
  @Override
  public RemoteCollectionProxyFactory getRemoteCollectionProxyFactory() {
    return collectionProxyFactory;
  }

  @Override
  public RemoteMapProxyFactory getRemoteMapProxyFactory() {
    return mapProxyFactory;
  }

  @Override
  public RemotePropertyProxyFactory getRemotePropertyProxyFactory() {
    return propertyProxyFactory;
  }

  @Override
  public RemoteComponentsProxyFactory getRemoteComponentsProxyFactory() {
    return componentsProxyFactory;
  }

  @Override
  public RemoteAllPathsProxyFactory getRemoteAllPathsProxyFactory() {
    return allPathsProxyFactory;
  }

  @Override
  public RemotePgqlResultSetProxyFactory getRemotePgqlResultSetProxyFactory() {
    return pgqlResultSetProxyFactory;
  }

  @Override
  public RemotePreparedStatementProxyFactory getRemotePreparedStatementProxyFactory() {
    return preparedStatementProxyFactory;
  }
}
