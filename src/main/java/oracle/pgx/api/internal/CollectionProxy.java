/*
 * Reads a collection held by the server: its id, size, type and element type, and its elements
 * through an iterator.
 */
package oracle.pgx.api.internal;

import java.util.Iterator;

import oracle.pgx.common.types.CollectionType;
import oracle.pgx.common.types.PropertyType;

/**
 * A collection held by the server.
 */
public interface CollectionProxy {

  String getId();

  int size() throws ProxyException;

  CollectionType getType() throws ProxyException;

  PropertyType getElementType();

  boolean containsWrappedElement() throws ProxyException;

  Iterator<Object> iterator() throws ProxyException;
}
