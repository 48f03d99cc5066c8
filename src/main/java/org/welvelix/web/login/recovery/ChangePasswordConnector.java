/*
 * Writes a new password for a named user into whichever store the implementation uses.
 */
package org.welvelix.web.login.recovery;

/**
 * Writes a user's new password where the portal keeps passwords.
 */
public interface ChangePasswordConnector {

  void changePassword(String username, String password) throws Exception; // NOSONAR
}
