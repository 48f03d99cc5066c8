// Stand-in for the platform's organization store: the membership type that the store hands out.
package org.welvelix.services.organization.idm;

import org.welvelix.services.organization.Membership;

/**
 * A membership's id is derived from its type, user and group, so one membership has one id.
 */
public class MembershipImpl implements Membership {

  private final String type;

  private final String userName;

  private final String groupId;

  /**
   * @param useCache whether the store may cache it; nothing is cached in memory
   */
  public MembershipImpl(String type, String userName, String groupId, boolean useCache) {
    this.type = type;
    this.userName = userName;
    this.groupId = groupId;
  }

  @Override
  public String getId() {
    return type + ":" + userName + ":" + groupId;
  }

  @Override
  public String getUserName() {
    return userName;
  }

  @Override
  public String getGroupId() {
    return groupId;
  }

  @Override
  public String getMembershipType() {
    return type;
  }
}
