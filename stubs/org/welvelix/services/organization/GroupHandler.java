// Stand-in for the platform's organization store: the groups, kept in memory.
package org.welvelix.services.organization;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GroupHandler {

  private final Map<String, Group> groups = new ConcurrentHashMap<>();

  /**
   * @param ids the groups the store holds, such as "/platform/users"
   */
  public GroupHandler(String... ids) {
    for (String id : ids) {
      groups.put(id, new Group(id));
    }
  }

  /**
   * @return the group, or null when the store holds none of that id
   */
  public Group findGroupById(String id) throws Exception { // NOSONAR
    return groups.get(id);
  }
}
