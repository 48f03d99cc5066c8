// Stand-in for the platform's organization store: the membership types, kept in memory.
package org.welvelix.services.organization;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MembershipTypeHandler {

  private final Map<String, MembershipType> types = new ConcurrentHashMap<>();

  /**
   * @param names the types the store holds, such as "member"
   */
  public MembershipTypeHandler(String... names) {
    for (String name : names) {
      types.put(name, new MembershipType(name));
    }
  }

  /**
   * @return the type, or null when the store holds none of that name
   */
  public MembershipType findMembershipType(String name) throws Exception { // NOSONAR
    return types.get(name);
  }
}
