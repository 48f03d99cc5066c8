// Stand-in for the portal's REST types: an account as an administrator submits it.
package org.welvelix.portal.rest;

public class UserAccount {

  private String  userName;

  private String  firstName;

  private String  lastName;

  private String  email;

  private String  password;

  private String  language;

  private String  role;

  private boolean enabled;

  public UserAccount() {
  }

  public UserAccount(String userName, String firstName, String lastName, String email, String password, String language, // NOSONAR
                     String role, boolean enabled) {
    this.userName = userName;
    this.firstName = firstName;
    this.lastName = lastName;
    this.email = email;
    this.password = password;
    this.language = language;
    this.role = role;
    this.enabled = enabled;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getFirstName() {
    return firstName;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getLanguage() {
    return language;
  }

  public void setLanguage(String language) {
    this.language = language;
  }

  public String getRole() {
    return role;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
