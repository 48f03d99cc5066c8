// Stand-in for the platform's organization store: one store in memory that hands out its
// handlers.
package org.welvelix.services.organization;

import org.welvelix.services.organization.idm.cache.CacheableMembershipHandlerImpl;
import org.welvelix.services.organization.idm.cache.CacheableUserHandlerImpl;
import org.welvelix.services.organization.idm.cache.CacheableUserProfileHandlerImpl;

public class OrganizationService {

  private final GroupHandler                    groupHandler;

  private final MembershipTypeHandler           membershipTypeHandler;

  private final CacheableMembershipHandlerImpl  membershipHandler  = new CacheableMembershipHandlerImpl();

  private final CacheableUserProfileHandlerImpl userProfileHandler = new CacheableUserProfileHandlerImpl();

  private final CacheableUserHandlerImpl        userHandler;

  /**
   * @param groupHandler the groups, which must hold /platform/users
   * @param membershipTypeHandler the membership types, which must hold "member"
   */
  public OrganizationService(GroupHandler groupHandler, MembershipTypeHandler membershipTypeHandler) {
    this.groupHandler = groupHandler;
    this.membershipTypeHandler = membershipTypeHandler;
    this.userHandler = new CacheableUserHandlerImpl(this);
  }

  public UserHandler getUserHandler() {
    return userHandler;
  }

  public UserProfileHandler getUserProfileHandler() {
    return userProfileHandler;
  }

  public MembershipHandler getMembershipHandler() {
    return membershipHandler;
  }

  public GroupHandler getGroupHandler() {
    return groupHandler;
  }

  public MembershipTypeHandler getMembershipTypeHandler() {
    return membershipTypeHandler;
  }
}
