// Stand-in for the platform's organization store: a search for users, here by e-mail only.
package org.welvelix.services.organization;

public class Query {

  private String email;

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }
}
