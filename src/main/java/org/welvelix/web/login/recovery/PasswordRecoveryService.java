/*
 * Contract for the e-mails that let someone into the portal and for the tokens those e-mails
 * carry. Each send creates a token, and the link in the e-mail carries it; verifyToken later maps
 * the token back to its user, and deleteToken removes it. Tokens are looked up under a type, and
 * the same type must be given to verify and to delete a token. getActiveChangePasswordConnector
 * gives updateUser the connector that writes passwords.
 */
package org.welvelix.web.login.recovery;

import java.util.Locale;

import org.welvelix.services.organization.User;

/**
 * Sends the e-mails that let a new user into the portal, and keeps their tokens.
 */
public interface PasswordRecoveryService {

  /**
   * @return the connector that the configuration names
   */
  ChangePasswordConnector getActiveChangePasswordConnector();

  /**
   * @return true once the e-mail is sent
   */
  boolean sendOnboardingEmail(User user, Locale locale, StringBuilder url);

  /**
   * @param message the administrator's message, shown as given; none when null or blank
   * @return true once the e-mail is sent
   */
  boolean sendOnboardingEmail(User user, Locale locale, StringBuilder url, String message);

  /**
   * Invites someone without an account to register.
   *
   * @param inviter who invites, named in the e-mail
   * @param email where the e-mail goes, and whom the token is for
   * @param spaceName the space the invitation is to; none when null
   * @param reminder whether the e-mail says it reminds of an earlier invitation
   * @param message the inviter's message, shown as given; none when null or blank
   * @return the registration token, or null when the e-mail could not be sent
   */
  String sendExternalRegisterEmail(String inviter, String email, Locale locale, String spaceName, StringBuilder url, // NOSONAR
                                   boolean reminder, String message);

  /**
   * @return the user of the token, or null when it is absent or expired
   */
  String verifyToken(String token, String type);

  /**
   * Removes the token stored under this type; it takes the same type that verifyToken takes.
   */
  void deleteToken(String token, String type);

  /**
   * @return how long an onboarding token lasts, in milliseconds
   */
  long getOnboardingTokenValidity();
}
