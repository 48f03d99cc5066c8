// Stand-in for the platform's organization store: a user account.
package org.welvelix.services.organization;

import java.util.Date;

public interface User {

  String getUserName();

  String getFirstName();

  void setFirstName(String firstName);

  String getLastName();

  void setLastName(String lastName);

  String getEmail();

  void setEmail(String email);

  String getPassword();

  void setPassword(String password);

  Date getCreatedDate();

  boolean isEnabled();

  /**
   * @param creationSource where the account was created, such as "ui"
   */
  void setCreationSource(String creationSource);
}
