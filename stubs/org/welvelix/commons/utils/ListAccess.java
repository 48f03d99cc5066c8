// Stand-in for the platform's commons: a lazily loaded list of results.
package org.welvelix.commons.utils;

/**
 * A list of results, of which only the size is read here.
 */
public interface ListAccess<E> {

  int getSize() throws Exception;
}
