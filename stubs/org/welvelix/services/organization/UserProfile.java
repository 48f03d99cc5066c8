// Stand-in for the platform's organization store: the attributes of a user's profile.
package org.welvelix.services.organization;

public interface UserProfile {

  String getUserName();

  String getAttribute(String name);

  void setAttribute(String name, String value);
}
