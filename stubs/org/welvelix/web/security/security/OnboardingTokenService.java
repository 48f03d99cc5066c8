// Stand-in for the portal's onboarding token service, whose validity is stated in milliseconds.
package org.welvelix.web.security.security;

public class OnboardingTokenService extends AbstractTokenService {

  public OnboardingTokenService(long validityMillis) {
    super(validityMillis);
  }

  public long getValidityMillis() {
    return validityMillis;
  }
}
