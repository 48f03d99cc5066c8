// Stand-in for the platform's organization store: which accounts a lookup covers.
package org.welvelix.services.organization;

public enum UserStatus {
  /** Enabled and disabled accounts alike. */
  ANY
}
