// Stand-in for the portal's tokens: a token's user, type and expiry.
package org.welvelix.web.security;

public class PortalToken {

  private final String username;

  private final String type;

  private final long   expirationTimeMillis;

  public PortalToken(String username, String type, long expirationTimeMillis) {
    this.username = username;
    this.type = type;
    this.expirationTimeMillis = expirationTimeMillis;
  }

  public String getUsername() {
    return username;
  }

  public String getType() {
    return type;
  }

  public boolean isExpired() {
    return System.currentTimeMillis() >= expirationTimeMillis;
  }
}
