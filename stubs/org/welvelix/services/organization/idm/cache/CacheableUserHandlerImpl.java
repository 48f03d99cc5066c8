// Stand-in for the platform's organization store: the accounts, kept in memory, where there is no
// cache to clear. Passwords stay in the store: the users it hands out carry none.
package org.welvelix.services.organization.idm.cache;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.welvelix.commons.utils.ListAccess;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.Query;
import org.welvelix.services.organization.User;
import org.welvelix.services.organization.UserHandler;
import org.welvelix.services.organization.UserStatus;
import org.welvelix.services.organization.idm.UserImpl;

public class CacheableUserHandlerImpl implements UserHandler {

  private final Map<String, UserImpl> users = new ConcurrentHashMap<>();

  private final OrganizationService   organizationService;

  public CacheableUserHandlerImpl(OrganizationService organizationService) {
    this.organizationService = organizationService;
  }

  @Override
  public User createUserInstance(String userName) {
    return new UserImpl(userName);
  }

  /**
   * Stamps the creation date on the given user, enables it, stores it and makes it a "member" of
   * /platform/users. A login that the store holds is refused.
   */
  @Override
  public void createUser(User user, boolean broadcast) throws Exception {
    UserImpl created = (UserImpl) user;
    created.setCreatedDate(new Date());
    created.setEnabled(true);
    if (users.putIfAbsent(user.getUserName(), copy(created, true)) != null) {
      throw new IllegalStateException("IdentityObject already present " + user.getUserName());
    }
    organizationService.getMembershipHandler()
                       .linkMembership(user,
                                       organizationService.getGroupHandler().findGroupById("/platform/users"),
                                       organizationService.getMembershipTypeHandler().findMembershipType("member"),
                                       broadcast);
  }

  /**
   * Writes the names and the e-mail, and the password when the user carries one.
   */
  @Override
  public void saveUser(User user, boolean broadcast) {
    UserImpl stored = users.get(user.getUserName());
    stored.setFirstName(user.getFirstName());
    stored.setLastName(user.getLastName());
    stored.setEmail(user.getEmail());
    if (user.getPassword() != null) {
      stored.setPassword(user.getPassword());
    }
  }

  @Override
  public User setEnabled(String userName, boolean enabled, boolean broadcast) {
    UserImpl stored = users.get(userName);
    if (stored == null) {
      return null;
    }
    stored.setEnabled(enabled);
    return copy(stored, false);
  }

  @Override
  public User findUserByName(String userName, UserStatus status) {
    UserImpl stored = users.get(userName);
    return stored == null ? null : copy(stored, false);
  }

  /**
   * Finds the users whose e-mail is the query's, in any case.
   */
  @Override
  public ListAccess<User> findUsersByQuery(Query query, UserStatus status) {
    List<UserImpl> found = users.values().stream().filter(user -> query.getEmail().equalsIgnoreCase(user.getEmail())).toList();
    return found::size;
  }

  @Override
  public boolean authenticate(String userName, String password) {
    UserImpl stored = users.get(userName);
    return stored != null && stored.isEnabled() && authenticateDB(stored, password);
  }

  /**
   * Compares the password with the stored one, whatever the account's status.
   */
  public boolean authenticateDB(User user, String password) {
    UserImpl stored = users.get(user.getUserName());
    return stored != null && password != null && password.equals(stored.getPassword());
  }

  /**
   * Nothing is cached in memory.
   */
  public void clearCache(String userName) {
    // every read comes from the store itself
  }

  private static UserImpl copy(UserImpl user, boolean withPassword) {
    UserImpl copy = new UserImpl(user.getUserName());
    copy.setFirstName(user.getFirstName());
    copy.setLastName(user.getLastName());
    copy.setEmail(user.getEmail());
    copy.setCreatedDate(user.getCreatedDate());
    copy.setEnabled(user.isEnabled());
    copy.setCreationSource(user.getCreationSource());
    copy.setPassword(withPassword ? user.getPassword() : null);
    return copy;
  }
}
