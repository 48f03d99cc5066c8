/*
 * Checks and writes user accounts in the organization store. createUser checks the login,
 * password, e-mail, role and language before any write. It then inserts the account under a given
 * or generated login and completes it with role memberships, language and status; if any of these
 * fails, it disables the account. updateUser refuses bad input first, then changes and verifies
 * the password, writes the attributes, status and language that changed, and reads the account
 * back to compare. Every insert and status write is followed by commit, which restarts the
 * transaction and clears the user's caches so that a read-back sees the stored values.
 */
package io.melbetro.web.security.service;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.logging.Logger;

import org.welvelix.commons.ObjectAlreadyExistsException;
import org.welvelix.portal.config.UserACL;
import org.welvelix.portal.rest.UserAccount;
import org.welvelix.portal.rest.UserAccountCreationException;
import org.welvelix.portal.rest.UserAccountUpdateException;
import org.welvelix.portal.rest.UserFieldValidator;
import org.welvelix.services.organization.Membership;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.Query;
import org.welvelix.services.organization.User;
import org.welvelix.services.organization.UserHandler;
import org.welvelix.services.organization.UserProfile;
import org.welvelix.services.organization.UserProfileHandler;
import org.welvelix.services.organization.UserStatus;
import org.welvelix.services.organization.idm.cache.CacheableMembershipHandlerImpl;
import org.welvelix.services.organization.idm.cache.CacheableUserHandlerImpl;
import org.welvelix.services.organization.idm.cache.CacheableUserProfileHandlerImpl;
import org.welvelix.services.resources.LocaleConfigService;
import org.welvelix.services.transaction.TransactionLifeCycle;
import org.welvelix.web.login.recovery.PasswordRecoveryService;

/**
 * Creates and edits user accounts for an administrator who confirmed the session with a one-time
 * code. A refused input throws IllegalArgumentException and a failed write
 * UserAccountCreationException or UserAccountUpdateException, each with a code as its message.
 */
public class UserAccountServiceImpl {

  /** The method under which the session's one-time code is issued and checked. */
  public static final String              OTP_METHOD             = "userAccountEmail";

  private static final Logger             LOG                    = Logger.getLogger(UserAccountServiceImpl.class.getName());

  private static final SecureRandom       RANDOM                 = new SecureRandom();

  /**
   * 36 characters to draw from, lowercase letters and digits only.
   */
  private static final String             LOGIN_CHARACTERS       = "abcdefghijklmnopqrstuvwxyz0123456789";

  /**
   * With the leading "u", a generated login is twelve characters long.
   */
  private static final int                GENERATED_LOGIN_DRAWS  = 11;

  /**
   * Counts the first candidate, so at most four more are generated after it.
   */
  private static final int                MAX_LOGIN_CANDIDATES   = 5;

  /**
   * A non-null result of validate is a problem code, which refuseIfInvalid appends to "PASSWORD:".
   */
  private static final UserFieldValidator PASSWORD_VALIDATOR     = new UserFieldValidator("password", false, false, 8, 255);

  private static final String             ROLE_EXTERNAL          = "external";

  private static final String             ROLE_ADMINISTRATOR     = "administrator";

  /**
   * These group ids must match the groups the store holds, because link looks each one up by id.
   */
  private static final String             USERS_GROUP            = "/platform/users";

  private static final String             EXTERNALS_GROUP        = "/platform/externals";

  private static final String             ADMINISTRATORS_GROUP   = "/platform/administrators";

  private static final String             LANGUAGE_ATTRIBUTE     = "user.language";

  /**
   * The message used when a write fails, or when the read-back does not find the account that this
   * insert wrote.
   */
  private static final String             CREATION_FAILED        = "USER:CREATION_FAILED";

  private OrganizationService             organizationService;

  private UserACL                         userACL;

  private LocaleConfigService             localeConfigService;

  private OtpService                      otpService;

  private PasswordRecoveryService         passwordRecoveryService;

  /**
   * Checks both given and generated logins, so a policy that refuses the generated form makes
   * every creation without a login fail with USERNAME:GENERATION_NOT_ALLOWED.
   */
  private UserFieldValidator              usernameValidator      = new UserFieldValidator("userName", true, false);

  /**
   * The container sets the collaborators into the fields.
   */
  public UserAccountServiceImpl() {
  }

  public UserAccountServiceImpl(OrganizationService organizationService,
                                UserACL userACL,
                                LocaleConfigService localeConfigService,
                                OtpService otpService,
                                PasswordRecoveryService passwordRecoveryService) {
    this.organizationService = organizationService;
    this.userACL = userACL;
    this.localeConfigService = localeConfigService;
    this.otpService = otpService;
    this.passwordRecoveryService = passwordRecoveryService;
  }

  /**
   * @throws IllegalAccessException when the code is wrong, expired or already used
   */
  public void confirmSession(String username, String code) throws IllegalAccessException {
    // Consumes the code, so a second confirmation needs a newly issued one.
    otpService.validateAndConsumeOtp(username, OTP_METHOD, code);
  }

  /**
   * @return "u" and 11 lowercase letters or digits
   */
  public String generateUsername() {
    StringBuilder login = new StringBuilder("u");
    for (int i = 0; i < GENERATED_LOGIN_DRAWS; i++) {
      // Draws each character on its own, so an existing login can come up again;
      // insertUnderGeneratedLogin handles that case.
      login.append(LOGIN_CHARACTERS.charAt(RANDOM.nextInt(LOGIN_CHARACTERS.length())));
    }
    return login.toString();
  }

  public void setUsernameValidator(UserFieldValidator usernameValidator) {
    // Replaces the policy for later calls of createUser and generatedLogin.
    this.usernameValidator = usernameValidator;
  }

  /**
   * @return the profile attribute "user.language", or null when there is none or the profile
   *         cannot be read
   */
  public String getLanguage(String username) {
    try {
      UserProfile profile = organizationService.getUserProfileHandler().findUserProfileByName(username);
      return profile == null ? null : profile.getAttribute(LANGUAGE_ATTRIBUTE);
    } catch (Exception e) {
      // Any failure reads as no language; updateUser then treats a given language as changed.
      LOG.warning(() -> "The profile of " + username + " cannot be read: " + e);
      return null;
    }
  }

  /**
   * Checks the whole account, then inserts it under the given login or a generated one, and
   * completes it: role memberships, language and status. An account that could not be completed
   * is disabled and reported as USER:CREATED_INCOMPLETE[_ENABLED]:login:PARTS.
   *
   * @param account a null login asks for a generated one; a null password leaves none
   * @return the login
   */
  public String createUser(UserAccount account, Locale locale) throws Exception { // NOSONAR
    String login = account.getUserName();
    String generated = null;
    // Draws the generated login before any check, so a policy that refuses it fails the call
    // before any write.
    if (login == null) {
      generated = generatedLogin(locale);
    } else {
      refuseIfInvalid("USERNAME:", usernameValidator.validate(locale, login));
      // The lookup uses UserStatus.ANY, so the login is refused whatever the status of the account
      // that holds it.
      if (findUser(login) != null) {
        throw new IllegalArgumentException("USERNAME:ALREADY_EXISTS");
      }
    }
    // A null password skips the check, and insert then passes null to the store.
    if (account.getPassword() != null) {
      refuseIfInvalid("PASSWORD:", PASSWORD_VALIDATOR.validate(locale, account.getPassword()));
    }
    refuseIfEmailIsUsed(account.getEmail());
    // Normalizes the role here so that an invalid one is refused before the insert.
    String role = role(account.getRole());
    String language = account.getLanguage();
    // A blank language is skipped. Any other value must equal a configured locale name exactly, so
    // "EN" is refused when "en" is configured.
    if (!isBlank(language) && !isConfigured(language)) {
      throw new IllegalArgumentException("LANGUAGE:INVALID");
    }
    // A given login gets one insert; only a generated login is retried under new candidates.
    User user = login != null ? insert(account, login) : insertUnderGeneratedLogin(account, locale, generated);
    return complete(user, account, role);
  }

  /**
   * Refuses before any write, changes and proves the password first, then writes the attributes,
   * the status and the language that changed, and reads the account back.
   *
   * @param modifier the login of who edits the account
   */
  public void updateUser(UserAccount account, Locale locale, String modifier) throws Exception { // NOSONAR
    String login = account.getUserName();
    User user = findUser(login);
    // Compares the edited login with the modifier's login, so only disabling one's own account is
    // refused; enabling it is allowed.
    if (!account.isEnabled() && login.equals(modifier)) {
      throw new IllegalArgumentException("SelfDisable");
    }
    if (!account.isEnabled() && login.equals(userACL.getSuperUser())) {
      throw new IllegalArgumentException("DisableSuperUser");
    }
    // The e-mail is checked only when it changes; otherwise the account's own address would count
    // as used.
    if (!Objects.equals(account.getEmail(), user.getEmail())) {
      refuseIfEmailIsUsed(account.getEmail());
    }
    String language = account.getLanguage();
    // Computed before any write and reused below, so the check and the write agree on whether the
    // language changed.
    boolean languageChanged = languageDiffers(login, language);
    if (languageChanged && !isConfigured(language)) {
      throw new IllegalArgumentException("LANGUAGE:INVALID");
    }
    // The password goes first and is proven before any other write, so a password that was not
    // stored fails the call with nothing else changed.
    if (account.getPassword() != null) {
      passwordRecoveryService.getActiveChangePasswordConnector().changePassword(login, account.getPassword());
      proveNewPassword(user, account.getPassword());
    }
    if (attributesDiffer(user, account)) {
      // wrote swallows a failure here; the read-back below reports it as USER:UPDATE_INCOMPLETE.
      wrote(() -> saveAttributes(user, account));
    }
    if (user.isEnabled() != account.isEnabled()) {
      // The result is ignored for the same reason: the read-back compares the status.
      writeStatus(login, account.isEnabled());
    }
    if (languageChanged) {
      wrote(() -> saveLanguage(login, language));
    }
    // Commits and clears the caches before the read-back, so the comparison sees stored values.
    commit(login);
    User stored = findUser(login);
    if (stored == null || attributesDiffer(stored, account) || stored.isEnabled() != account.isEnabled()
        || languageDiffers(login, language)) {
      throw new UserAccountUpdateException("USER:UPDATE_INCOMPLETE");
    }
  }

  /**
   * Commits what was written so far and begins a new transaction.
   */
  protected void restartTransaction() {
    // Protected so that a subclass can change how the transaction restarts; commit calls this
    // before it clears the caches.
    TransactionLifeCycle.restart();
  }

  /**
   * Tries at most five candidates, the first one given: a login held by a live account is skipped at
   * lookup, one that the store refuses is dropped after its insert.
   */
  private User insertUnderGeneratedLogin(UserAccount account, Locale locale, String first) throws Exception { // NOSONAR
    String login = first;
    // Trace: candidate 1 is the first login; each refusal or lookup hit generates the next one,
    // and the fifth failure throws USER:USERNAME_GENERATION_EXHAUSTED.
    for (int candidates = 1;; candidates++) {
      if (findUser(login) == null) {
        try {
          return insert(account, login);
        } catch (IllegalArgumentException taken) {
          LOG.fine(() -> "A generated login is taken: " + taken.getMessage());
        }
      }
      if (candidates == MAX_LOGIN_CANDIDATES) {
        throw new UserAccountCreationException("USER:USERNAME_GENERATION_EXHAUSTED");
      }
      login = generatedLogin(locale);
    }
  }

  /**
   * @return a generated login, which the login policy must accept
   */
  private String generatedLogin(Locale locale) {
    String login = generateUsername();
    // A non-null result means the policy refuses the generated login.
    if (usernameValidator.validate(locale, login) != null) {
      throw new IllegalArgumentException("USERNAME:GENERATION_NOT_ALLOWED");
    }
    return login;
  }

  /**
   * Inserts the account, commits, and reads back the account that this insert wrote.
   */
  private User insert(UserAccount account, String login) throws Exception { // NOSONAR
    User user = userHandler().createUserInstance(login);
    user.setFirstName(account.getFirstName());
    user.setLastName(account.getLastName());
    user.setEmail(account.getEmail());
    user.setPassword(account.getPassword());
    user.setCreationSource("ui");
    try {
      userHandler().createUser(user, true);
    } catch (Exception e) {
      // Turns the store's failure into a login refusal, which the generated-login loop can retry,
      // or into USER:CREATION_FAILED.
      throw refusal(e);
    }
    // Commits and clears the caches so that the lookup below reads what the store holds.
    commit(login);
    User stored = findUser(login);
    // Comparing the created date with the instance handed to the store tells this insert's account
    // apart from another account already held under the login.
    if (stored == null || !Objects.equals(stored.getCreatedDate(), user.getCreatedDate())) {
      throw new UserAccountCreationException(CREATION_FAILED);
    }
    return stored;
  }

  /**
   * Maps the store's refusal of an insert: a login held by a live account, or kept by a deleted
   * one; any other failure is USER:CREATION_FAILED.
   */
  private static Exception refusal(Exception failure) {
    // Walks the cause chain from the outside in, and at each level checks the exception type
    // before the message, so the first matching level decides.
    for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
      if (cause instanceof ObjectAlreadyExistsException) {
        return new IllegalArgumentException("USERNAME:ALREADY_EXISTS_AS_DELETED");
      }
      if (cause.getMessage() != null && cause.getMessage().contains("already present")) {
        return new IllegalArgumentException("USERNAME:ALREADY_EXISTS");
      }
    }
    LOG.warning(() -> "The store refused a new account: " + failure);
    return new UserAccountCreationException(CREATION_FAILED);
  }

  /**
   * Each missing part is named in the error instead of being thrown, so that role, language and
   * status are all attempted.
   */
  private String complete(User user, UserAccount account, String role) throws UserAccountCreationException {
    String login = user.getUserName();
    List<String> missing = new ArrayList<>();
    if (!wrote(() -> linkRole(user, role))) {
      missing.add("MEMBERSHIPS");
    }
    String language = account.getLanguage();
    if (!isBlank(language) && !wrote(() -> saveLanguage(login, language))) {
      missing.add("LANGUAGE");
    }
    // The store enabled the account; it stays enabled unless asked otherwise and the write succeeds.
    boolean enabled = account.isEnabled() || !writeStatus(login, false);
    if (enabled != account.isEnabled()) {
      missing.add("ENABLED");
    }
    if (missing.isEmpty()) {
      return login;
    }
    // Disables an incomplete account that was meant to be enabled. If that write fails, the code
    // keeps _ENABLED, as in USER:CREATED_INCOMPLETE_ENABLED:u3k9…:MEMBERSHIPS.
    if (account.isEnabled()) {
      enabled = !writeStatus(login, false);
    }
    // For example, an enabled account whose membership failed and which was then disabled gives
    // USER:CREATED_INCOMPLETE:login:MEMBERSHIPS.
    throw new UserAccountCreationException("USER:CREATED_INCOMPLETE" + (enabled ? "_ENABLED" : "") + ":" + login + ":"
        + String.join(",", missing));
  }

  /**
   * An external account's users membership moves to /platform/externals with its type; an
   * administrator also gets the administrators' membership type in /platform/administrators.
   */
  private void linkRole(User user, String role) throws Exception { // NOSONAR
    // A null role links nothing, so the account keeps the memberships the store gave it on insert.
    if (ROLE_EXTERNAL.equals(role)) {
      for (Membership membership : organizationService.getMembershipHandler().findMembershipsByUser(user.getUserName())) {
        if (USERS_GROUP.equals(membership.getGroupId())) {
          // Links before it removes, so a failed link throws and leaves the membership in
          // /platform/users in place.
          link(user, EXTERNALS_GROUP, membership.getMembershipType());
          organizationService.getMembershipHandler().removeMembership(membership.getId(), true);
        }
      }
    } else if (ROLE_ADMINISTRATOR.equals(role)) {
      link(user, ADMINISTRATORS_GROUP, userACL.getAdminMSType());
    }
  }

  private void link(User user, String groupId, String type) throws Exception { // NOSONAR
    // Looks up both the group and the membership type by id on every call.
    organizationService.getMembershipHandler()
                       .linkMembership(user,
                                       organizationService.getGroupHandler().findGroupById(groupId),
                                       organizationService.getMembershipTypeHandler().findMembershipType(type),
                                       true);
  }

  private void saveLanguage(String login, String language) throws Exception { // NOSONAR
    UserProfileHandler profiles = organizationService.getUserProfileHandler();
    UserProfile profile = profiles.findUserProfileByName(login);
    // Creates a profile when the user has none, so the first language write also works.
    if (profile == null) {
      profile = profiles.createUserProfileInstance(login);
    }
    profile.setAttribute(LANGUAGE_ATTRIBUTE, language);
    profiles.saveUserProfile(profile, true);
  }

  private void saveAttributes(User user, UserAccount account) throws Exception { // NOSONAR
    // Sets the values on the given user, which the caller passes in from its own lookup.
    user.setFirstName(account.getFirstName());
    user.setLastName(account.getLastName());
    user.setEmail(account.getEmail());
    userHandler().saveUser(user, true);
  }

  /**
   * Writes the status and commits it; a store that returns no user did not write it.
   *
   * @return true when written
   */
  private boolean writeStatus(String login, boolean enabled) {
    return wrote(() -> {
      // A null from setEnabled counts as a failure, and commit then does not run.
      if (userHandler().setEnabled(login, enabled, true) == null) {
        throw new IllegalStateException("No account " + login + " to " + (enabled ? "enable" : "disable"));
      }
      commit(login);
    });
  }

  /**
   * An enabled account must sign in with the new password; a disabled one, which cannot sign in,
   * is compared by the store itself.
   */
  private void proveNewPassword(User user, String password) throws Exception { // NOSONAR
    UserHandler users = userHandler();
    boolean stored;
    // authenticate is used only for an enabled account, since a disabled one cannot sign in.
    if (user.isEnabled()) {
      stored = users.authenticate(user.getUserName(), password);
    } else if (users instanceof CacheableUserHandlerImpl cacheable) {
      stored = cacheable.authenticateDB(user, password);
    } else {
      // Without the cacheable handler, a disabled account's password cannot be checked, so the
      // update fails instead of being assumed stored.
      throw new UserAccountUpdateException("USER:PASSWORD_NOT_VERIFIABLE");
    }
    if (!stored) {
      throw new UserAccountUpdateException("USER:PASSWORD_NOT_STORED");
    }
  }

  /**
   * Restarts the transaction so that the writes are committed, and clears the store's caches of
   * the user so that a read-back sees them.
   */
  private void commit(String login) {
    // Restarts the transaction first, so the caches are cleared after the commit and a reload gets
    // the committed values.
    restartTransaction();
    // Only handlers of the cacheable types have caches to clear; any other handler is read as is.
    if (organizationService.getUserHandler() instanceof CacheableUserHandlerImpl users) {
      users.clearCache(login);
    }
    if (organizationService.getUserProfileHandler() instanceof CacheableUserProfileHandlerImpl profiles) {
      profiles.clearCache(login);
    }
    if (organizationService.getMembershipHandler() instanceof CacheableMembershipHandlerImpl memberships) {
      memberships.clearMembershipCache(login);
    }
  }

  private void refuseIfEmailIsUsed(String email) throws Exception { // NOSONAR
    Query query = new Query();
    query.setEmail(email);
    // Counts accounts of any status, so an address kept by a disabled account is refused too.
    if (userHandler().findUsersByQuery(query, UserStatus.ANY).getSize() > 0) {
      throw new IllegalArgumentException("EMAIL:ALREADY_EXISTS");
    }
  }

  private static void refuseIfInvalid(String field, String problem) {
    if (problem != null) {
      // Prefixes the field, so a login problem reads "USERNAME:" followed by the validator's code.
      throw new IllegalArgumentException(field + problem);
    }
  }

  /**
   * @return the role in lower case, or null for none
   */
  private static String role(String role) {
    if (isBlank(role)) {
      return null;
    }
    // Locale.ROOT keeps lowercasing independent of the default locale; "Administrator" becomes
    // "administrator".
    String lowerCase = role.toLowerCase(Locale.ROOT);
    if (!ROLE_EXTERNAL.equals(lowerCase) && !ROLE_ADMINISTRATOR.equals(lowerCase)) {
      throw new IllegalArgumentException("ROLE:INVALID");
    }
    return lowerCase;
  }

  private boolean isConfigured(String language) {
    // Compares with equals, so the match is exact and case-sensitive.
    return localeConfigService.getLocalConfigs().stream().anyMatch(config -> config.getLocaleName().equals(language));
  }

  /**
   * @return true when a language is given and the stored one is another, or unreadable
   */
  private boolean languageDiffers(String login, String language) {
    // A blank language is never a change. For a given "fr", a stored null (none, or unreadable)
    // counts as a change.
    return !isBlank(language) && !language.equals(getLanguage(login));
  }

  private static boolean attributesDiffer(User user, UserAccount account) {
    // Objects.equals treats two nulls as equal and a null against a value as a difference.
    return !Objects.equals(user.getFirstName(), account.getFirstName()) || !Objects.equals(user.getLastName(), account.getLastName())
        || !Objects.equals(user.getEmail(), account.getEmail());
  }

  private static boolean isBlank(String value) {
    return value == null || value.isBlank();
  }

  private UserHandler userHandler() {
    return organizationService.getUserHandler();
  }

  private User findUser(String login) throws Exception { // NOSONAR
    return userHandler().findUserByName(login, UserStatus.ANY);
  }

  /**
   * Runs a write whose failure the caller reports in its own terms.
   *
   * @return true when the write went through
   */
  private static boolean wrote(Write write) {
    // Catches Exception only, so an Error still propagates. The failure is logged and turned into
    // false.
    try {
      write.run();
      return true;
    } catch (Exception e) {
      LOG.warning(() -> "A write to the store failed: " + e);
      return false;
    }
  }

  /**
   * Lets the lambdas throw the store's checked exceptions into wrote.
   */
  private interface Write {
    void run() throws Exception; // NOSONAR
  }
}
