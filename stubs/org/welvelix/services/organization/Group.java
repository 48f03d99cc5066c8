// Stand-in for the platform's organization store: a group, such as /platform/users.
package org.welvelix.services.organization;

public class Group {

  private final String id;

  public Group(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }
}
