// Stand-in for the platform's organization store: the account type that the store hands out.
package org.welvelix.services.organization.idm;

import java.util.Date;

import org.welvelix.services.organization.User;

public class UserImpl implements User {

  private final String userName;

  private String       firstName;

  private String       lastName;

  /** The name shown for the user; nothing here reads it. */
  private String       displayName;

  private String       email;

  private String       password;

  private Date         createdDate;

  private boolean      enabled;

  private String       creationSource;

  public UserImpl(String userName) {
    this.userName = userName;
  }

  @Override
  public String getUserName() {
    return userName;
  }

  @Override
  public String getFirstName() {
    return firstName;
  }

  @Override
  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  @Override
  public String getLastName() {
    return lastName;
  }

  @Override
  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  @Override
  public String getEmail() {
    return email;
  }

  @Override
  public void setEmail(String email) {
    this.email = email;
  }

  @Override
  public String getPassword() {
    return password;
  }

  @Override
  public void setPassword(String password) {
    this.password = password;
  }

  @Override
  public Date getCreatedDate() {
    return createdDate;
  }

  public void setCreatedDate(Date createdDate) {
    this.createdDate = createdDate;
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public String getCreationSource() {
    return creationSource;
  }

  @Override
  public void setCreationSource(String creationSource) {
    this.creationSource = creationSource;
  }
}
