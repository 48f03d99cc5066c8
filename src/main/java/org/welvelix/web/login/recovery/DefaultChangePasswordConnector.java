/*
 * Writes the new password into the organization store. changePassword finds the user under any
 * status, sets the password on it and saves it through the same user handler. Because disabled
 * users are found too, updateUser can change a disabled account's password before proving it.
 */
package org.welvelix.web.login.recovery;

import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.User;
import org.welvelix.services.organization.UserHandler;
import org.welvelix.services.organization.UserStatus;

/**
 * Changes the password in the organization store.
 */
public class DefaultChangePasswordConnector implements ChangePasswordConnector {

  private final OrganizationService organizationService;

  public DefaultChangePasswordConnector(OrganizationService organizationService) {
    this.organizationService = organizationService;
  }

  @Override
  public void changePassword(String username, String password) throws Exception { // NOSONAR
    UserHandler userHandler = organizationService.getUserHandler();
    User user = userHandler.findUserByName(username, UserStatus.ANY);
    user.setPassword(password);
    userHandler.saveUser(user, true);
  }
}
