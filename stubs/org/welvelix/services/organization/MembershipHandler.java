// Stand-in for the platform's organization store: the memberships.
package org.welvelix.services.organization;

import java.util.Collection;

public interface MembershipHandler {

  Collection<Membership> findMembershipsByUser(String userName) throws Exception; // NOSONAR

  /**
   * @return the membership, or null when the user holds none of that type in that group
   */
  Membership findMembershipByUserGroupAndType(String userName, String groupId, String type) throws Exception; // NOSONAR

  void linkMembership(User user, Group group, MembershipType type, boolean broadcast) throws Exception; // NOSONAR

  /**
   * @return the removed membership, or null when there was none of that id
   */
  Membership removeMembership(String id, boolean broadcast) throws Exception; // NOSONAR
}
