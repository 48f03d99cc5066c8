// Stand-in for the platform's organization store: the users' profiles.
package org.welvelix.services.organization;

public interface UserProfileHandler {

  UserProfile createUserProfileInstance(String userName);

  /**
   * @return the stored profile, or null when none was saved
   */
  UserProfile findUserProfileByName(String userName) throws Exception; // NOSONAR

  void saveUserProfile(UserProfile profile, boolean broadcast) throws Exception; // NOSONAR
}
