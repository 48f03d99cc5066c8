// Stand-in for the platform's commons: the refusal to create an object that already exists.
package org.welvelix.commons;

/**
 * Thrown when an object cannot be created because one of the same identity exists or existed.
 */
public class ObjectAlreadyExistsException extends Exception {

  /**
   * @param existing the object whose creation was refused
   * @param message what was refused
   */
  public ObjectAlreadyExistsException(Object existing, String message) {
    super(message);
  }
}
