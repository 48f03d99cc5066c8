package io.melbetro.web.security.service;

/**
 * One-time codes that confirm a user's session for one method, such as "userAccountEmail".
 */
public interface OtpService {

  /**
   * Accepts the code issued to the user for the method, once.
   *
   * @throws IllegalAccessException when the code is wrong, expired or already used
   */
  void validateAndConsumeOtp(String username, String method, String code) throws IllegalAccessException;
}
