// Stand-in for the portal's REST types: an update that failed, its message a code.
package org.welvelix.portal.rest;

public class UserAccountUpdateException extends Exception {

  public UserAccountUpdateException(String code) {
    super(code);
  }
}
