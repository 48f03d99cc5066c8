// Stand-in for the portal's token services: random tokens kept in memory with their user, type
// and expiry. The onboarding and reminder services differ only in how they state the validity.
package org.welvelix.web.security.security;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.welvelix.web.security.PortalToken;

public abstract class AbstractTokenService {

  private static final SecureRandom      RANDOM = new SecureRandom();

  private final Map<String, PortalToken> tokens = new ConcurrentHashMap<>();

  protected final long                   validityMillis;

  protected AbstractTokenService(long validityMillis) {
    this.validityMillis = validityMillis;
  }

  /**
   * @return a new random token for the user, of that type, valid from now on
   */
  public String createToken(String username, String type) {
    byte[] bytes = new byte[32];
    RANDOM.nextBytes(bytes);
    String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    tokens.put(token, new PortalToken(username, type, System.currentTimeMillis() + validityMillis));
    return token;
  }

  /**
   * @return the token, expired or not, or null when none of that type is kept
   */
  public PortalToken getToken(String token, String type) {
    PortalToken found = tokens.get(token);
    return found != null && found.getType().equals(type) ? found : null;
  }

  public void deleteToken(String token, String type) {
    tokens.computeIfPresent(token, (key, found) -> found.getType().equals(type) ? null : found);
  }
}
