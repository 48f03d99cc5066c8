// Stand-in for the platform's organization store: the memberships, kept in memory, where there is
// no cache to clear.
package org.welvelix.services.organization.idm.cache;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.welvelix.services.organization.Group;
import org.welvelix.services.organization.Membership;
import org.welvelix.services.organization.MembershipHandler;
import org.welvelix.services.organization.MembershipType;
import org.welvelix.services.organization.User;
import org.welvelix.services.organization.idm.MembershipImpl;

public class CacheableMembershipHandlerImpl implements MembershipHandler {

  private final List<Membership> memberships = new CopyOnWriteArrayList<>();

  @Override
  public Collection<Membership> findMembershipsByUser(String userName) {
    return memberships.stream().filter(membership -> membership.getUserName().equals(userName)).toList();
  }

  @Override
  public Membership findMembershipByUserGroupAndType(String userName, String groupId, String type) {
    return findMembershipsByUser(userName).stream()
                                          .filter(membership -> membership.getGroupId().equals(groupId)
                                              && membership.getMembershipType().equals(type))
                                          .findFirst()
                                          .orElse(null);
  }

  @Override
  public void linkMembership(User user, Group group, MembershipType type, boolean broadcast) {
    memberships.add(new MembershipImpl(type.getName(), user.getUserName(), group.getId(), false));
  }

  @Override
  public Membership removeMembership(String id, boolean broadcast) {
    Membership removed = memberships.stream().filter(membership -> membership.getId().equals(id)).findFirst().orElse(null);
    memberships.remove(removed);
    return removed;
  }

  /**
   * Nothing is cached in memory.
   */
  public void clearMembershipCache(String userName) {
    // every read comes from the store itself
  }
}
