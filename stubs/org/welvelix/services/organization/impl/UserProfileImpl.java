// Stand-in for the platform's organization store: the profile type that the store hands out.
package org.welvelix.services.organization.impl;

import java.util.HashMap;
import java.util.Map;

import org.welvelix.services.organization.UserProfile;

public class UserProfileImpl implements UserProfile {

  private final String              userName;

  private final Map<String, String> attributes = new HashMap<>();

  public UserProfileImpl(String userName) {
    this.userName = userName;
  }

  @Override
  public String getUserName() {
    return userName;
  }

  @Override
  public String getAttribute(String name) {
    return attributes.get(name);
  }

  @Override
  public void setAttribute(String name, String value) {
    attributes.put(name, value);
  }
}
