// Stand-in for the platform's organization store: the accounts.
package org.welvelix.services.organization;

import org.welvelix.commons.utils.ListAccess;

/**
 * The {@code broadcast} flags tell the store to notify its listeners of the write.
 */
public interface UserHandler {

  User createUserInstance(String userName);

  void createUser(User user, boolean broadcast) throws Exception; // NOSONAR

  void saveUser(User user, boolean broadcast) throws Exception; // NOSONAR

  /**
   * @return the stored user, or null when there is none
   */
  User setEnabled(String userName, boolean enabled, boolean broadcast) throws Exception; // NOSONAR

  /**
   * @return the stored user, or null when there is none
   */
  User findUserByName(String userName, UserStatus status) throws Exception; // NOSONAR

  ListAccess<User> findUsersByQuery(Query query, UserStatus status) throws Exception; // NOSONAR

  /**
   * @return true when the password is the user's and the account is enabled
   */
  boolean authenticate(String userName, String password) throws Exception; // NOSONAR
}
