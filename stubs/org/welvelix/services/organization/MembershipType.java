// Stand-in for the platform's organization store: a membership type, such as "member".
package org.welvelix.services.organization;

public class MembershipType {

  private final String name;

  public MembershipType(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
