// Stand-in for the platform's organization store: a user's membership of a group, of a type.
package org.welvelix.services.organization;

public interface Membership {

  String getId();

  String getUserName();

  String getGroupId();

  String getMembershipType();
}
