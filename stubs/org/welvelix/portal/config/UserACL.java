// Stand-in for the portal's access control settings: the super user and the administrators'
// membership type.
package org.welvelix.portal.config;

public class UserACL {

  private final String superUser;

  private final String adminMSType;

  public UserACL(String superUser, String adminMSType) {
    this.superUser = superUser;
    this.adminMSType = adminMSType;
  }

  public String getSuperUser() {
    return superUser;
  }

  /**
   * @return the membership type that administrators hold in /platform/administrators
   */
  public String getAdminMSType() {
    return adminMSType;
  }
}
