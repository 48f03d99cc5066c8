// Stand-in for the portal's remember-me token service: handed to the recovery service, which
// calls nothing on it.
package org.welvelix.web.security.security;

public class CookieTokenService {
}
