// Stand-in for the portal's REST types: a creation that failed, its message a code.
package org.welvelix.portal.rest;

public class UserAccountCreationException extends Exception {

  public UserAccountCreationException(String code) {
    super(code);
  }
}
