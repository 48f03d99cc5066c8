// Stand-in for the platform's organization store: the profiles, kept in memory, where there is no
// cache to clear.
package org.welvelix.services.organization.idm.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.welvelix.services.organization.UserProfile;
import org.welvelix.services.organization.UserProfileHandler;
import org.welvelix.services.organization.impl.UserProfileImpl;

public class CacheableUserProfileHandlerImpl implements UserProfileHandler {

  private final Map<String, UserProfile> profiles = new ConcurrentHashMap<>();

  @Override
  public UserProfile createUserProfileInstance(String userName) {
    return new UserProfileImpl(userName);
  }

  @Override
  public UserProfile findUserProfileByName(String userName) {
    return profiles.get(userName);
  }

  @Override
  public void saveUserProfile(UserProfile profile, boolean broadcast) {
    profiles.put(profile.getUserName(), profile);
  }

  /**
   * Nothing is cached in memory.
   */
  public void clearCache(String userName) {
    // every read comes from the store itself
  }
}
