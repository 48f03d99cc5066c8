/*
 * Issues six-digit one-time codes for a user and a method, and accepts each code once before it
 * expires. issueOtp stores the code and its expiry time in a concurrent map keyed by user and
 * method, so a new code replaces the earlier one. validateAndConsumeOtp checks the code and the
 * time, then removes the entry, so a second use of the same code fails.
 */
package io.melbetro.web.security.service;

import java.security.SecureRandom;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps in memory the last code issued to each user for each method, until it is used or expires.
 */
public class OtpServiceImpl implements OtpService {

  private static final SecureRandom     RANDOM = new SecureRandom();

  /**
   * Holds one entry per user and method; a new issue for the same pair replaces the entry.
   */
  private final Map<String, IssuedCode> issued = new ConcurrentHashMap<>();

  private final long                    validityMillis;

  public OtpServiceImpl(Duration validity) {
    this.validityMillis = validity.toMillis();
  }

  /**
   * Issues a new six-digit code, which replaces any earlier one for the same user and method. The
   * caller delivers it to the user.
   */
  public String issueOtp(String username, String method) {
    // Pads to six digits, so a draw of 4821 becomes "004821".
    String code = String.format("%06d", RANDOM.nextInt(1_000_000));
    issued.put(key(username, method), new IssuedCode(code, System.currentTimeMillis() + validityMillis));
    return code;
  }

  @Override
  public void validateAndConsumeOtp(String username, String method, String code) throws IllegalAccessException {
    String key = key(username, method);
    IssuedCode found = issued.get(key);
    // The conditional remove succeeds only while the map still holds this exact entry, so when two
    // calls check the same code at once, only one of them passes.
    if (found == null || !found.code().equals(code) || System.currentTimeMillis() >= found.expiresAt()
        || !issued.remove(key, found)) {
      throw new IllegalAccessException("The code is wrong, expired or already used");
    }
  }

  private static String key(String username, String method) {
    // Joins the two with a newline, so "admin" and "userAccountEmail" give
    // "admin\nuserAccountEmail".
    return username + "\n" + method;
  }

  private record IssuedCode(String code, long expiresAt) {
  }
}
