// Stand-in for the portal's reminder token service, whose validity is stated in seconds.
package org.welvelix.web.security.security;

import java.util.concurrent.TimeUnit;

public class RemindPasswordTokenService extends AbstractTokenService {

  public RemindPasswordTokenService(long validitySeconds) {
    super(TimeUnit.SECONDS.toMillis(validitySeconds));
  }

  /**
   * @return the validity in seconds
   */
  public long getValidityTime() {
    return TimeUnit.MILLISECONDS.toSeconds(validityMillis);
  }
}
