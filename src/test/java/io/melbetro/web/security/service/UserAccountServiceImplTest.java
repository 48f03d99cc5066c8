/*
 * Unit tests for UserAccountServiceImpl. They run against an in-memory fake of the organization
 * store, built from Mockito answers that read and write this class's fields (createdUser,
 * storedMemberships, storedProfile, existingLogins), so each test can call the service and then
 * inspect what the store holds. The service under test is a subclass that counts
 * restartTransaction calls instead of running a real transaction. Creation tests check that input
 * is validated before any write, that store failures map to coded messages, and that half-created
 * accounts are disabled and reported part by part. Update tests check the same validation rule,
 * that the password is changed and proven before anything else is written, and that a write the
 * store silently drops is caught by reading the account back.
 */
package io.melbetro.web.security.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.welvelix.commons.ObjectAlreadyExistsException;
import org.welvelix.commons.utils.ListAccess;
import org.welvelix.portal.config.UserACL;
import org.welvelix.portal.rest.UserAccount;
import org.welvelix.portal.rest.UserAccountCreationException;
import org.welvelix.portal.rest.UserAccountUpdateException;
import org.welvelix.portal.rest.UserFieldValidator;
import org.welvelix.services.organization.Group;
import org.welvelix.services.organization.GroupHandler;
import org.welvelix.services.organization.Membership;
import org.welvelix.services.organization.MembershipType;
import org.welvelix.services.organization.MembershipTypeHandler;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.User;
import org.welvelix.services.organization.UserHandler;
import org.welvelix.services.organization.UserProfile;
import org.welvelix.services.organization.UserStatus;
import org.welvelix.services.organization.idm.MembershipImpl;
import org.welvelix.services.organization.idm.UserImpl;
import org.welvelix.services.organization.idm.cache.CacheableMembershipHandlerImpl;
import org.welvelix.services.organization.idm.cache.CacheableUserHandlerImpl;
import org.welvelix.services.organization.idm.cache.CacheableUserProfileHandlerImpl;
import org.welvelix.services.organization.impl.UserProfileImpl;
import org.welvelix.services.resources.LocaleConfig;
import org.welvelix.services.resources.LocaleConfigService;
import org.welvelix.web.login.recovery.ChangePasswordConnector;
import org.welvelix.web.login.recovery.PasswordRecoveryService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.InOrder;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.MockitoJUnitRunner;

/**
 * The Mockito JUnit runner reports stubs that a test never uses; the stubs marked lenient are
 * exempt, because no single test reaches every handler.
 */
@RunWith(MockitoJUnitRunner.class)
public class UserAccountServiceImplTest {

  /**
   * A generated login is a "u" followed by exactly 11 lowercase letters or digits, 12 characters
   * in all; tests match both drawn and created logins against it.
   */
  private static final Pattern GENERATED_LOGIN = Pattern.compile("^u[a-z0-9]{11}$");

  /**
   * Every account built by account() and edit() carries this email unless an edit overrides it;
   * the email-uniqueness check is driven by usersByEmail, not by this value.
   */
  private static final String EMAIL = "jane.doe@example.com";

  @Mock
  private OtpService otpService;

  @Mock
  private OrganizationService organizationService;

  @Mock
  private UserACL userACL;

  @Mock
  private LocaleConfigService localeConfigService;

  /**
   * The handler mocks are the concrete cacheable classes so that tests can verify clearCache and
   * clearMembershipCache, and so that authenticateDB is available on the user handler.
   */
  @Mock
  private CacheableUserHandlerImpl userHandler;

  @Mock
  private CacheableUserProfileHandlerImpl userProfileHandler;

  @Mock
  private CacheableMembershipHandlerImpl membershipHandler;

  @Mock
  private GroupHandler groupHandler;

  @Mock
  private MembershipTypeHandler membershipTypeHandler;

  /**
   * The service's email lookup goes through findUsersByQuery; the size of this list decides
   * whether the email is taken: 0 means free, 1 means already used.
   */
  @Mock
  private ListAccess<User> usersByEmail;

  /**
   * Only update tests need it: storedAccount makes it return changePasswordConnector, whose
   * changePassword calls the tests verify or make throw.
   */
  @Mock
  private PasswordRecoveryService passwordRecoveryService;

  @Mock
  private ChangePasswordConnector changePasswordConnector;

  /**
   * Mockito builds this subclass and injects the mocks into it; its restarts counter shows how
   * many times the service asked to restart its transaction.
   */
  @InjectMocks
  private RestartCountingUserAccountService userAccountService;

  /**
   * Fake membership table. The createUser answer adds the default users membership, linkMembership
   * adds to it, and removeMembership removes by id; lookups hand out a copy or a matching element.
   */
  private List<Membership> storedMemberships;

  /**
   * Profile most recently passed to saveUserProfile, or null if none was saved;
   * findUserProfileByName returns it for any login, so null means the user has no profile yet.
   */
  private UserProfile storedProfile;

  /**
   * Logins held by live accounts: findUserByName returns a bare user for them, and the createUser
   * answer refuses them.
   */
  private Set<String> existingLogins;

  /**
   * The store's single user record, written by the createUser answer or by storedAccount;
   * findUserByName hands out a copy of it so the service cannot change it by accident.
   */
  private UserImpl createdUser;

  /**
   * Count of upcoming createUser calls that fail before the normal path runs; each failure
   * decrements it, so 1 means only the next insert fails.
   */
  private int creationFailuresLeft;

  /**
   * Message of the cause wrapped in a scheduled failure, so a test can mimic an "already present"
   * refusal or some other store failure.
   */
  private String creationFailureMessage;

  @Before
  public void setUp() throws Exception { // NOSONAR
    // Each test starts with an empty store, no held logins and no scheduled insert failures.
    storedMemberships = new ArrayList<>();
    existingLogins = new HashSet<>();
    createdUser = null;
    creationFailuresLeft = 0;
    creationFailureMessage = null;

    // The organization service hands out the cache-enabled handlers.
    when(organizationService.getUserHandler()).thenReturn(userHandler);
    lenient().when(organizationService.getUserProfileHandler()).thenReturn(userProfileHandler);
    lenient().when(organizationService.getMembershipHandler()).thenReturn(membershipHandler);
    lenient().when(organizationService.getGroupHandler()).thenReturn(groupHandler);
    lenient().when(organizationService.getMembershipTypeHandler()).thenReturn(membershipTypeHandler);
    // "manager" is the administration membership type; the administrator test expects the service
    // to link the administrators group with this type.
    lenient().when(userACL.getAdminMSType()).thenReturn("manager");
    // Only "en" and "fr" are configured locales, so a language such as "xx" must be refused as
    // LANGUAGE:INVALID.
    LocaleConfig english = mock(LocaleConfig.class);
    lenient().when(english.getLocaleName()).thenReturn("en");
    LocaleConfig french = mock(LocaleConfig.class);
    lenient().when(french.getLocaleName()).thenReturn("fr");
    lenient().when(localeConfigService.getLocalConfigs()).thenReturn(List.of(english, french));

    // Any user query with status ANY returns usersByEmail; its default size of 0 leaves every
    // email free until a test changes it.
    lenient().when(userHandler.findUsersByQuery(any(), eq(UserStatus.ANY))).thenReturn(usersByEmail);
    lenient().when(usersByEmail.getSize()).thenReturn(0);
    // Each new instance is a real UserImpl under the requested login, so the fields the service
    // fills in (names, password, creation source) can be asserted after the insert.
    lenient().when(userHandler.createUserInstance(anyString()))
                                                               .thenAnswer(invocation -> new UserImpl(invocation.getArgument(0)));
    // A read-back returns a copy of the stored user, or a bare user for a
    // login that is already taken.
    lenient().when(userHandler.findUserByName(anyString(), eq(UserStatus.ANY))).thenAnswer(invocation -> {
      // Example: after the service creates "jdoe", a lookup of "jdoe" returns a copy of the stored
      // user; a lookup of a login in existingLogins returns a bare user; any other login returns
      // null, meaning free.
      String login = invocation.getArgument(0);
      if (createdUser != null && createdUser.getUserName().equals(login)) {
        return copy(createdUser);
      }
      return existingLogins.contains(login) ? new UserImpl(login) : null;
    });

    // Fake insert. With creationFailuresLeft at 1, the first call decrements it to 0 and throws,
    // and the next call goes on to the collision check and the write.
    lenient().doAnswer(invocation -> {
      UserImpl user = invocation.getArgument(0);
      if (creationFailuresLeft > 0) {
        creationFailuresLeft--;
        // Store failures arrive as an IllegalStateException whose cause carries the telling
        // message; the tests expect the service to map "IdentityObject already present" to
        // USERNAME:ALREADY_EXISTS and any other message to USER:CREATION_FAILED.
        throw new IllegalStateException("Identity operation error: ", new RuntimeException(creationFailureMessage));
      }
      if (existingLogins.contains(user.getUserName())) {
        throw new IllegalStateException("Identity operation error: ", new RuntimeException("IdentityObject already present"));
      }
      // The store stamps the creation date, enables the user and adds the
      // default users membership.
      user.setCreatedDate(new Date());
      user.setEnabled(true);
      // The very instance the service passed in becomes the stored user, not a copy, so assertions
      // on createdUser also see the password and creation source the service set before the
      // insert.
      createdUser = user;
      // The default membership the store adds on creation; the external-role test expects the
      // service to move it rather than add a second one.
      storedMemberships.add(membership("member", user.getUserName(), "/platform/users"));
      return null;
    }).when(userHandler).createUser(any(), eq(true));

    // setEnabled changes the stored user when the name matches and returns
    // the stored user.
    lenient().doAnswer(invocation -> {
      // Only a matching login changes the stored flag, and the stored user is returned as the
      // result; the swallowed-write test replaces this with a null result and no change.
      if (createdUser != null && createdUser.getUserName().equals(invocation.getArgument(0))) {
        createdUser.setEnabled(invocation.getArgument(1));
      }
      return createdUser;
    }).when(userHandler).setEnabled(anyString(), any(Boolean.class), eq(true));

    // A copy of the list is returned, so the service can remove memberships while it walks the
    // result.
    lenient().when(membershipHandler.findMembershipsByUser(anyString())).thenAnswer(invocation -> new ArrayList<>(storedMemberships));
    // A membership is found only when user, group and type all match exactly; otherwise the lookup
    // gives null.
    lenient().when(membershipHandler.findMembershipByUserGroupAndType(anyString(), anyString(), anyString()))
             .thenAnswer(invocation -> storedMemberships.stream()
                                                        .filter(m -> m.getUserName().equals(invocation.getArgument(0))
                                                            && m.getGroupId().equals(invocation.getArgument(1))
                                                            && m.getMembershipType().equals(invocation.getArgument(2)))
                                                        .findFirst()
                                                        .orElse(null));
    lenient().doAnswer(invocation -> {
      storedMemberships.removeIf(m -> m.getId().equals(invocation.getArgument(0)));
      return null;
    }).when(membershipHandler).removeMembership(anyString(), eq(true));
    // Linking records a membership built from the type's name, the user's login and the group's
    // id, so the tests can check group and type afterwards.
    lenient().doAnswer(invocation -> {
      User user = invocation.getArgument(0);
      Group group = invocation.getArgument(1);
      MembershipType type = invocation.getArgument(2);
      storedMemberships.add(membership(type.getName(), user.getUserName(), group.getId()));
      return null;
    }).when(membershipHandler).linkMembership(any(), any(), any(), eq(true));
    // Any group id or type name resolves to a mock that reports that same id or name, so the
    // service can link to any group or type.
    lenient().when(groupHandler.findGroupById(anyString())).thenAnswer(invocation -> {
      Group group = mock(Group.class);
      lenient().when(group.getId()).thenReturn(invocation.getArgument(0));
      return group;
    });
    lenient().when(membershipTypeHandler.findMembershipType(anyString())).thenAnswer(invocation -> {
      MembershipType type = mock(MembershipType.class);
      lenient().when(type.getName()).thenReturn(invocation.getArgument(0));
      return type;
    });

    // The same stored profile is returned whatever login is asked for; tests only ever use one
    // login.
    lenient().when(userProfileHandler.findUserProfileByName(anyString())).thenAnswer(invocation -> storedProfile);
    lenient().when(userProfileHandler.createUserProfileInstance(anyString())).thenAnswer(invocation -> new UserProfileImpl(invocation.getArgument(0)));
    // Saving replaces the stored profile with the saved object, which is how tests read back the
    // user.language attribute.
    lenient().doAnswer(invocation -> {
      storedProfile = invocation.getArgument(0);
      return null;
    }).when(userProfileHandler).saveUserProfile(any(), eq(true));
  }

  /**
   * The service is expected to delegate to the OTP service with the fixed method name
   * "userAccountEmail" and the caller's code unchanged.
   */
  @Test
  public void testConfirmSessionValidatesAndConsumesTheDedicatedMethodCode() throws Exception { // NOSONAR
    userAccountService.confirmSession("admin", "12345");

    verify(otpService).validateAndConsumeOtp("admin", "userAccountEmail", "12345");
  }

  /**
   * The OTP service's refusal must propagate to the caller unchanged, not be wrapped.
   */
  @Test(expected = IllegalAccessException.class)
  public void testConfirmSessionRefusesAnInvalidCode() throws Exception { // NOSONAR
    doThrow(new IllegalAccessException()).when(otpService).validateAndConsumeOtp("admin", "userAccountEmail", "00000");

    userAccountService.confirmSession("admin", "00000");
  }

  /**
   * 200 draws, each checked for shape, for acceptance by the default userName validator, and for
   * uniqueness. With 36^11 (about 1.3e17) possible suffixes, a repeat among 200 draws would point
   * to a flawed generator rather than chance.
   */
  @Test
  public void testGenerateUsernameShape() {
    Set<String> drawn = new HashSet<>();
    for (int i = 0; i < 200; i++) {
      String login = userAccountService.generateUsername();
      assertTrue(login, GENERATED_LOGIN.matcher(login).matches());
      // It passes the same policy an administrator's login passes.
      assertNull(login, new UserFieldValidator("userName", true, false).validate(Locale.ENGLISH, login));
      drawn.add(login);
    }
    // Every drawn login is distinct.
    assertEquals(200, drawn.size());
  }

  /**
   * A null login makes the service generate one. The account is created with creation source "ui",
   * no password and the given names and email, one transaction restart, and the user, profile and
   * membership caches cleared for that login.
   */
  @Test
  public void testCreateUserGeneratesTheLoginAndStampsTheUiSource() throws Exception { // NOSONAR
    String login = userAccountService.createUser(account(null, null, null, null), Locale.ENGLISH);

    assertTrue(login, GENERATED_LOGIN.matcher(login).matches());
    assertEquals(login, createdUser.getUserName());
    assertEquals("ui", createdUser.getCreationSource());
    assertNull(createdUser.getPassword());
    assertEquals("Jane", createdUser.getFirstName());
    assertEquals("Doe", createdUser.getLastName());
    assertEquals(EMAIL, createdUser.getEmail());
    assertTrue(createdUser.isEnabled());
    assertEquals(1, userAccountService.restarts);
    verify(userHandler).clearCache(login);
    verify(userProfileHandler).clearCache(login);
    verify(membershipHandler).clearMembershipCache(login);
    // The account is enabled by the creation write, and no language was given.
    verify(userHandler, never()).setEnabled(anyString(), any(Boolean.class), any(Boolean.class));
    // The creation write already enables the account and no language was asked for, so neither
    // setEnabled nor a profile save is expected.
    verify(userProfileHandler, never()).saveUserProfile(any(), any(Boolean.class));
  }

  /**
   * A login supplied by the caller is stored exactly as given.
   */
  @Test
  public void testCreateUserWithAGivenLoginKeepsIt() throws Exception { // NOSONAR
    String login = userAccountService.createUser(account("jdoe", null, null, null), Locale.ENGLISH);

    assertEquals("jdoe", login);
    assertEquals("jdoe", createdUser.getUserName());
  }

  /**
   * "Jdoe" fails the login policy (the generated and accepted forms are all lowercase); the
   * refusal carries a USERNAME: prefix and comes before any insert.
   */
  @Test
  public void testCreateUserRefusesAGivenLoginThePolicyRefuses() throws Exception { // NOSONAR
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                                              () -> userAccountService.createUser(account("Jdoe", null, null, null),
                                                                                  Locale.ENGLISH));
    assertTrue(e.getMessage(), e.getMessage().startsWith("USERNAME:"));
    verify(userHandler, never()).createUser(any(), any(Boolean.class));
  }

  /**
   * Installs a validator that the generated form cannot pass; the service must then refuse to
   * generate at all.
   */
  @Test
  public void testCreateUserRefusesGenerationWhenThePolicyRefusesItsForm() throws Exception { // NOSONAR
    // A policy that refuses the form of a generated login forbids generating one.
    userAccountService.setUsernameValidator(new UserFieldValidator("userName", true, false, 1, 5));

    // The refusal comes before any candidate is looked up, as the check on findUserByName below
    // confirms.
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                                              () -> userAccountService.createUser(account(null, null, null, null),
                                                                                  Locale.ENGLISH));
    assertEquals("USERNAME:GENERATION_NOT_ALLOWED", e.getMessage());
    verify(userHandler, never()).createUser(any(), any(Boolean.class));
    verify(userHandler, never()).findUserByName(anyString(), any());
  }

  /**
   * Trace: draw 1 returns the held "utakenbyalive", the lookup finds it, so the service draws
   * again; draw 2 is random, its lookup is free, but the first insert throws the deleted-user
   * refusal; draw 3 inserts through the second answer. That gives two inserts, and a login other
   * than the held one.
   */
  @Test
  public void testCreateUserRetriesAGeneratedLoginPastACollisionAndADeletedLogin() throws Exception { // NOSONAR
    UserAccountServiceImpl service = new RestartCountingUserAccountService() {
      private int draws;

      @Override
      public String generateUsername() {
        draws++;
        // Only the first draw is forced; later draws use the real generator.
        return draws == 1 ? "utakenbyalive" : super.generateUsername();
      }
    };
    // @InjectMocks only fills the annotated field, so this anonymous instance gets its
    // collaborators copied in by reflection.
    inject(service); // NOSONAR
    existingLogins.add("utakenbyalive");
    // The first generated login is taken by a live account, the next one by a
    // deleted account that the store refuses to recreate.
    creationFailuresLeft = 1;
    // This chained stub replaces the setUp insert answer: the first call throws the deleted-user
    // refusal, and the second stores the user as setUp's answer would.
    doAnswer(invocation -> {
      throw new IllegalStateException("Error executing preSave on listener",
                                      new ObjectAlreadyExistsException(invocation.getArgument(0),
                                                                       "Unable to create a previously deleted user"));
    }).doAnswer(invocation -> {
      UserImpl user = invocation.getArgument(0);
      user.setCreatedDate(new Date());
      user.setEnabled(true);
      createdUser = user;
      storedMemberships.add(membership("member", user.getUserName(), "/platform/users"));
      return null;
    }).when(userHandler).createUser(any(), eq(true));

    String login = service.createUser(account(null, null, null, null), Locale.ENGLISH);

    assertTrue(login, GENERATED_LOGIN.matcher(login).matches());
    assertTrue(!"utakenbyalive".equals(login));
    verify(userHandler, times(2)).createUser(any(), eq(true));
  }

  /**
   * Every lookup reports the candidate as taken, so generation gives up.
   */
  @Test
  public void testCreateUserStopsAfterFiveCollisions() throws Exception { // NOSONAR
    // Every candidate login is taken.
    when(userHandler.findUserByName(anyString(), eq(UserStatus.ANY))).thenAnswer(invocation -> new UserImpl(invocation.getArgument(0)));

    // The service tries exactly five candidates, then reports USER:USERNAME_GENERATION_EXHAUSTED
    // without ever inserting.
    UserAccountCreationException e = assertThrows(UserAccountCreationException.class,
                                                  () -> userAccountService.createUser(account(null, null, null, null),
                                                                                      Locale.ENGLISH));

    assertEquals("USER:USERNAME_GENERATION_EXHAUSTED", e.getMessage());
    verify(userHandler, times(5)).findUserByName(anyString(), eq(UserStatus.ANY));
    verify(userHandler, never()).createUser(any(), any(Boolean.class));
  }

  /**
   * A caller-supplied login that a live account already holds is refused at lookup, before any
   * insert.
   */
  @Test
  public void testCreateUserRefusesAGivenLoginAlreadyHeld() throws Exception { // NOSONAR
    existingLogins.add("jdoe");

    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                                              () -> userAccountService.createUser(account("jdoe", null, null, null),
                                                                                  Locale.ENGLISH));
    assertEquals("USERNAME:ALREADY_EXISTS", e.getMessage());
    // Nothing was written on the way to the refusal.
    verify(userHandler, never()).createUser(any(), any(Boolean.class));
  }

  /**
   * The lookup finds the login free, but the insert itself reports it as already present.
   */
  @Test
  public void testCreateUserRefusedInsertTouchesNoAccount() throws Exception { // NOSONAR
    // The store refuses the insert because the login is already present.
    creationFailuresLeft = 1;
    // The cause message contains "IdentityObject already present", which the service maps to the
    // same code as a lookup hit.
    creationFailureMessage = "IdentityObject already present jdoe";

    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                                              () -> userAccountService.createUser(account("jdoe", null, null, null),
                                                                                  Locale.ENGLISH));
    assertEquals("USERNAME:ALREADY_EXISTS", e.getMessage());
    // A refused insert leaves nothing to disable or link, and with nothing written, restarts stays
    // 0, unlike the single restart after a successful creation.
    verify(userHandler, never()).setEnabled(anyString(), any(Boolean.class), any(Boolean.class));
    verify(membershipHandler, never()).linkMembership(any(), any(), any(), any(Boolean.class));
    // Nothing was written, so the transaction was not restarted.
    assertEquals(0, userAccountService.restarts);
  }

  /**
   * A deleted account keeps its login, and the store refuses to recreate it.
   */
  @Test
  public void testCreateUserRefusesTheLoginOfADeletedAccount() throws Exception { // NOSONAR
    // A deleted account keeps its login; the store refuses to recreate it.
    doThrow(new IllegalStateException("Error executing preSave on listener",
                                      new ObjectAlreadyExistsException(new UserImpl("jdoe"),
                                                                       "Unable to create a previously deleted user"))).when(userHandler)
                                                                                                                      .createUser(any(),
                                                                                                                                  eq(true));

    // The ObjectAlreadyExistsException cause is mapped to the distinct code
    // USERNAME:ALREADY_EXISTS_AS_DELETED, and nothing is disabled.
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                                              () -> userAccountService.createUser(account("jdoe", null, null, null),
                                                                                  Locale.ENGLISH));
    assertEquals("USERNAME:ALREADY_EXISTS_AS_DELETED", e.getMessage());
    verify(userHandler, never()).setEnabled(anyString(), any(Boolean.class), any(Boolean.class));
  }

  /**
   * A failure whose cause message does not say "already present" becomes USER:CREATION_FAILED, and
   * since no account exists, setEnabled is never called.
   */
  @Test
  public void testCreateUserAnotherStoreFailureCreatesNothing() throws Exception { // NOSONAR
    creationFailuresLeft = 1;
    creationFailureMessage = "Connection lost";

    UserAccountCreationException e = assertThrows(UserAccountCreationException.class,
                                                  () -> userAccountService.createUser(account("jdoe", null, null, null),
                                                                                      Locale.ENGLISH));

    assertEquals("USER:CREATION_FAILED", e.getMessage());
    verify(userHandler, never()).setEnabled(anyString(), any(Boolean.class), any(Boolean.class));
  }

  /**
   * "owner" is not an accepted role; the accepted ones in these tests are no role, "external" and
   * "administrator" in either case.
   */
  @Test
  public void testCreateUserValidatesTheRole() throws Exception { // NOSONAR
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                                              () -> userAccountService.createUser(account("jdoe", null, null, "owner"),
                                                                                  Locale.ENGLISH));

    assertEquals("ROLE:INVALID", e.getMessage());
    verify(userHandler, never()).createUser(any(), any(Boolean.class));
  }

  /**
   * "xx" is not among the configured "en" and "fr", so it is refused before the insert.
   */
  @Test
  public void testCreateUserValidatesTheLanguage() throws Exception { // NOSONAR
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                                              () -> userAccountService.createUser(account("jdoe", null, "xx", null),
                                                                                  Locale.ENGLISH));
    assertEquals("LANGUAGE:INVALID", e.getMessage());

    verify(userHandler, never()).createUser(any(), any(Boolean.class));
  }

  /**
   * The chosen language is written to the new user's profile under the attribute user.language, in
   * a profile whose user name is the login.
   */
  @Test
  public void testCreateUserStoresTheLanguage() throws Exception { // NOSONAR
    userAccountService.createUser(account("jdoe", null, "fr", null), Locale.ENGLISH);

    assertEquals("fr", storedProfile.getAttribute("user.language"));
    assertEquals("jdoe", storedProfile.getUserName());
  }

  /**
   * Walks one account through a sequence of language updates against the shared stored profile;
   * each step depends on the state the previous one left behind.
   */
  @Test
  public void testUpdateUserLanguage() throws Exception { // NOSONAR
    storedAccount(true);

    // No profile has been saved yet, so no language is reported.
    assertNull(userAccountService.getLanguage("jdoe"));
    // A blank language means nothing to write.
    userAccountService.updateUser(edit("Jane", "Doe", EMAIL, " ", true, null), Locale.ENGLISH, "admin");
    assertNull(storedProfile);

    // First real change: one profile save with "fr", which getLanguage then reports.
    userAccountService.updateUser(edit("Jane", "Doe", EMAIL, "fr", true, null), Locale.ENGLISH, "admin");
    assertEquals("fr", storedProfile.getAttribute("user.language"));
    assertEquals("fr", userAccountService.getLanguage("jdoe"));

    // An unchanged language is not written again.
    userAccountService.updateUser(edit("Jane", "Doe", EMAIL, "fr", true, null), Locale.ENGLISH, "admin");
    // The repeated "fr" is not saved again, so exactly one save is counted since the test began.
    verify(userProfileHandler, times(1)).saveUserProfile(any(), eq(true));

    // The language is checked before any attribute is written.
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                                              () -> userAccountService.updateUser(edit("Janet", "Doe", EMAIL, "xx", true, null),
                                                                                 Locale.ENGLISH,
                                                                                 "admin"));
    // The edit also changes the first name to "Janet", yet the stored name is still "Jane", which
    // shows the language is checked before the attributes are saved.
    assertEquals("LANGUAGE:INVALID", e.getMessage());
    assertEquals("fr", storedProfile.getAttribute("user.language"));
    assertEquals("Jane", createdUser.getFirstName());

    // A blank or absent language leaves the stored one in place.
    userAccountService.updateUser(edit("Jane", "Doe", EMAIL, " ", true, null), Locale.ENGLISH, "admin");
    // Both a blank and a null language skip the language write entirely.
    userAccountService.updateUser(edit("Jane", "Doe", EMAIL, null, true, null), Locale.ENGLISH, "admin");
    assertEquals("fr", storedProfile.getAttribute("user.language"));

    // The stored profile object is changed directly to "de", a language outside the configured
    // list.
    storedProfile.setAttribute("user.language", "de");
    // Resubmitting the unchanged "de" is accepted, so only a language that differs from the stored
    // one has to be in the configured list; a change to "en" is then written.
    userAccountService.updateUser(edit("Jane", "Doe", EMAIL, "de", true, null), Locale.ENGLISH, "admin");
    assertEquals("de", storedProfile.getAttribute("user.language"));
    userAccountService.updateUser(edit("Jane", "Doe", EMAIL, "en", true, null), Locale.ENGLISH, "admin");
    assertEquals("en", storedProfile.getAttribute("user.language"));

    // With an unreadable profile, an invalid language is still refused and a
    // valid one cannot be written.
    Mockito.when(userProfileHandler.findUserProfileByName("jdoe")).thenThrow(new RuntimeException("unreadable"));
    e = assertThrows(IllegalArgumentException.class,
                     () -> userAccountService.updateUser(edit("Jane", "Doe", EMAIL, "xx", true, null), Locale.ENGLISH, "admin"));
    assertEquals("LANGUAGE:INVALID", e.getMessage());
    // A valid change that cannot be compared or written is reported as USER:UPDATE_INCOMPLETE,
    // while "xx" is still refused as invalid first.
    UserAccountUpdateException incomplete = assertThrows(UserAccountUpdateException.class,
                                             () -> userAccountService.updateUser(edit("Jane", "Doe", EMAIL, "fr", true, null),
                                                                                 Locale.ENGLISH,
                                                                                 "admin"));
    assertEquals("USER:UPDATE_INCOMPLETE", incomplete.getMessage());
  }

  /**
   * "short" fails the password policy with a PASSWORD: prefix before any insert; "LongEnough1"
   * passes and is set on the new user unchanged.
   */
  @Test
  public void testCreateUserValidatesAGivenPassword() throws Exception { // NOSONAR
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                                              () -> userAccountService.createUser(account("jdoe", "short", null, null),
                                                                                  Locale.ENGLISH));
    assertTrue(e.getMessage(), e.getMessage().startsWith("PASSWORD:"));
    verify(userHandler, never()).createUser(any(), any(Boolean.class));

    userAccountService.createUser(account("jdoe", "LongEnough1", null, null), Locale.ENGLISH);
    assertEquals("LongEnough1", createdUser.getPassword());
  }

  @Test
  public void testCreateUserKeepsThePasswordAsTyped() throws Exception { // NOSONAR
    // The password is stored as typed, surrounding spaces included.
    userAccountService.createUser(account("jdoe", " LongEnough1 ", null, null), Locale.ENGLISH);
    // Leading and trailing spaces are kept in the stored password, not trimmed.
    assertEquals(" LongEnough1 ", createdUser.getPassword());

    // A password made of spaces only is refused.
    createdUser = null;
    // Nine spaces fail the policy; createdUser staying null shows no insert took place.
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                                              () -> userAccountService.createUser(account("jdoe2", "         ", null, null),
                                                                                  Locale.ENGLISH));
    assertTrue(e.getMessage(), e.getMessage().startsWith("PASSWORD:"));
    assertNull(createdUser);
  }

  /**
   * A size of 1 makes the email count as used, which is refused before the insert.
   */
  @Test
  public void testCreateUserRefusesAUsedEmail() throws Exception { // NOSONAR
    when(usersByEmail.getSize()).thenReturn(1);

    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                                              () -> userAccountService.createUser(account("jdoe", null, null, null),
                                                                                  Locale.ENGLISH));
    assertEquals("EMAIL:ALREADY_EXISTS", e.getMessage());
    verify(userHandler, never()).createUser(any(), any(Boolean.class));
  }

  /**
   * The external role moves the store-added users membership to /platform/externals with type
   * "member", leaving one membership, and the account stays enabled.
   */
  @Test
  public void testCreateExternalUserMovesTheMembership() throws Exception { // NOSONAR
    userAccountService.createUser(account("jdoe", null, null, "external"), Locale.ENGLISH);

    // The store added the users membership, the service moved it.
    assertEquals(1, storedMemberships.size());
    assertEquals("/platform/externals", storedMemberships.get(0).getGroupId());
    assertEquals("member", storedMemberships.get(0).getMembershipType());
    assertTrue(createdUser.isEnabled());
  }

  /**
   * The role is given in upper case here and in lower case in other tests; both are accepted.
   */
  @Test
  public void testCreateAdministratorAddsTheAdministrationMembership() throws Exception { // NOSONAR
    userAccountService.createUser(account("jdoe", null, null, "ADMINISTRATOR"), Locale.ENGLISH);

    // The administration membership is added next to the users one.
    assertEquals(2, storedMemberships.size());
    // The store's users membership comes first, and the service then adds /platform/administrators
    // with the "manager" type from UserACL.
    assertEquals("/platform/users", storedMemberships.get(0).getGroupId());
    assertEquals("/platform/administrators", storedMemberships.get(1).getGroupId());
    assertEquals("manager", storedMemberships.get(1).getMembershipType());
  }

  /**
   * The insert always enables the account, so a request for a disabled account needs a separate
   * setEnabled(login, false, true) call afterwards.
   */
  @Test
  public void testCreateUserDeactivatedWhenRequested() throws Exception { // NOSONAR
    UserAccount account = account("jdoe", null, null, null);
    account.setEnabled(false);

    userAccountService.createUser(account, Locale.ENGLISH);

    verify(userHandler).setEnabled("jdoe", false, true);
    assertTrue(!createdUser.isEnabled());
  }

  /**
   * An administrator's membership link fails after the insert has succeeded.
   */
  @Test
  public void testCreateUserDeactivatesAnIncompleteAccount() throws Exception { // NOSONAR
    // A failed membership write leaves the new account disabled.
    doThrow(new IllegalStateException("store down")).when(membershipHandler)
                                                    .linkMembership(any(), any(), any(), eq(true));

    // The account exists but lacks its memberships: the message names the login and the missing
    // part, and the service disables the account.
    UserAccountCreationException e = assertThrows(UserAccountCreationException.class,
                                                  () -> userAccountService.createUser(account("jdoe", null, null,
                                                                                              "administrator"),
                                                                                      Locale.ENGLISH));
    assertEquals("USER:CREATED_INCOMPLETE:jdoe:MEMBERSHIPS", e.getMessage());
    verify(userHandler).setEnabled("jdoe", false, true);
    assertTrue(!createdUser.isEnabled());
    // Creation and disabling each restart the transaction and clear the cache.
    assertEquals(2, userAccountService.restarts);
    // Both the creation and the disabling count as a transaction restart and clear the user cache,
    // so two of each.
    verify(userHandler, times(2)).clearCache("jdoe");
  }

  @Test
  public void testCreateUserReportsEveryMissingPartInOrder() throws Exception { // NOSONAR
    // Every part that failed is reported in order, and the account that could
    // not be disabled is reported as enabled.
    doThrow(new IllegalStateException("store down")).when(membershipHandler)
                                                    .linkMembership(any(), any(), any(), eq(true));
    // The language save fails as well.
    doThrow(new IllegalStateException("store down")).when(userProfileHandler)
                                                    .saveUserProfile(any(), eq(true));
    // Disabling fails too, so the account cannot be left switched off.
    doThrow(new IllegalStateException("store down")).when(userHandler)
                                                    .setEnabled(anyString(), eq(false), eq(true));
    // Language "fr", the administrator role and a request for a disabled account reach all three
    // failing writes.
    UserAccount account = account("jdoe", null, "fr", "administrator");
    account.setEnabled(false);

    UserAccountCreationException e = assertThrows(UserAccountCreationException.class,
                                                  () -> userAccountService.createUser(account, Locale.ENGLISH));

    // The _ENABLED variant signals that the account stayed enabled, and the parts are listed in
    // the order they were attempted: memberships, then language, then the enabled state.
    assertEquals("USER:CREATED_INCOMPLETE_ENABLED:jdoe:MEMBERSHIPS,LANGUAGE,ENABLED", e.getMessage());
  }

  /**
   * The external role's membership move fails, and so does the disabling that follows.
   */
  @Test
  public void testCreateUserReportsAnIncompleteAccountThatStaysEnabled() throws Exception { // NOSONAR
    // The incomplete account cannot be disabled, so it is reported as enabled.
    doThrow(new IllegalStateException("store down")).when(membershipHandler)
                                                    .linkMembership(any(), any(), any(), eq(true));
    doThrow(new IllegalStateException("store down")).when(userHandler)
                                                    .setEnabled(anyString(), eq(false), eq(true));

    UserAccountCreationException e = assertThrows(UserAccountCreationException.class,
                                                  () -> userAccountService.createUser(account("jdoe", null, null,
                                                                                              "external"),
                                                                                      Locale.ENGLISH));
    // Only MEMBERSHIPS is missing, but the account could not be disabled, so the message uses the
    // _ENABLED form.
    assertEquals("USER:CREATED_INCOMPLETE_ENABLED:jdoe:MEMBERSHIPS", e.getMessage());
    assertTrue(createdUser.isEnabled());
  }

  @Test
  public void testCreateUserDisablesNothingWhenTheReadBackIsAnotherAccount() throws Exception { // NOSONAR
    // The read-back returns an account with another creation date, so it is
    // not the one this creation wrote.
    doAnswer(invocation -> {
      // The service's instance is stamped with a creation date of 1000 ms after the epoch, but the
      // store keeps a different record dated 2000 ms.
      UserImpl user = invocation.getArgument(0);
      user.setCreatedDate(new Date(1000));
      user.setEnabled(true);
      UserImpl other = new UserImpl(user.getUserName());
      other.setCreatedDate(new Date(2000));
      other.setEnabled(true);
      // The read-back therefore returns a user whose creation date differs by 1000 ms from the one
      // written, so the service must treat the account as not its own.
      createdUser = other;
      return null;
    }).when(userHandler).createUser(any(), eq(true));

    UserAccountCreationException e = assertThrows(UserAccountCreationException.class,
                                                  () -> userAccountService.createUser(account("jdoe", null, null, null),
                                                                                      Locale.ENGLISH));

    // When the read-back does not match, creation is reported as failed and the other account is
    // never disabled.
    assertEquals("USER:CREATION_FAILED", e.getMessage());
    verify(userHandler, never()).setEnabled(anyString(), any(Boolean.class), any(Boolean.class));
  }

  /**
   * Builds a creation request with fixed names and email and enabled set to true; login, password,
   * language and role vary per test, and null leaves each one unset.
   */
  private UserAccount account(String login, String password, String language, String role) {
    return new UserAccount(login, "Jane", "Doe", EMAIL, password, language, role, true);
  }

  private static Membership membership(String type, String username, String groupId) {
    return new MembershipImpl(type, username, groupId, false);
  }

  /**
   * A plain update: names, email and language are written and then read back. Since the account is
   * already enabled and no password is given, neither setEnabled nor the connector is called, and
   * there is one restart.
   */
  @Test
  public void testUpdateUserWritesThenReadsBack() throws Exception { // NOSONAR
    storedAccount(true);

    userAccountService.updateUser(edit("Janet", "Smith", "janet.smith@example.com", "fr", true, null), Locale.ENGLISH, "admin");

    assertEquals("Janet", createdUser.getFirstName());
    assertEquals("Smith", createdUser.getLastName());
    assertEquals("janet.smith@example.com", createdUser.getEmail());
    assertEquals("fr", storedProfile.getAttribute("user.language"));
    // The account is already enabled, so its status is not written.
    verify(userHandler, never()).setEnabled(anyString(), any(Boolean.class), any(Boolean.class));
    // No password was given, so the connector is not called.
    verify(changePasswordConnector, never()).changePassword(any(), any());
    assertEquals(1, userAccountService.restarts);
  }

  /**
   * Each refusal carries a password or a disable request, so assertRefused can show that no write
   * of any kind, including the password change, comes before the checks.
   */
  @Test
  public void testUpdateUserRefusesBeforeAnyWrite() throws Exception { // NOSONAR
    storedAccount(true);

    // A user cannot disable their own account.
    assertRefused("SelfDisable", edit("Jane", "Doe", EMAIL, null, false, "LongEnough1"), "jdoe");

    // With "jdoe" as the super user, an administrator may not disable that account either.
    Mockito.lenient().when(userACL.getSuperUser()).thenReturn("jdoe");
    assertRefused("DisableSuperUser", edit("Jane", "Doe", EMAIL, null, false, "LongEnough1"), "admin");

    // The taken-email refusal runs while the size is 1; it is set back to 0 so the later
    // successful call is not refused.
    when(usersByEmail.getSize()).thenReturn(1);
    assertRefused("EMAIL:ALREADY_EXISTS", edit("Jane", "Doe", "taken@example.com", null, true, null), "admin");
    when(usersByEmail.getSize()).thenReturn(0);

    // "xx" is refused before the accompanying password is applied.
    assertRefused("LANGUAGE:INVALID", edit("Jane", "Doe", EMAIL, "xx", true, "LongEnough1"), "admin");

    // A valid update still succeeds after all the refusals, so the refusals left nothing behind
    // that blocks later writes.
    userAccountService.updateUser(edit("Jane", "Doe", "root@example.com", null, true, null), Locale.ENGLISH, "admin");
    assertEquals("root@example.com", createdUser.getEmail());
  }

  /**
   * The first attempt shows the password check failing, and the second shows the order of writes
   * when it succeeds.
   */
  @Test
  public void testUpdateUserChangesThePasswordFirstAndProvesIt() throws Exception { // NOSONAR
    storedAccount(true);
    Mockito.when(userHandler.authenticate("jdoe", "LongEnough1")).thenReturn(false);

    // The password is changed first; when it cannot be proven, no attribute
    // is written.
    UserAccountUpdateException e = assertThrows(UserAccountUpdateException.class,
                                                () -> userAccountService.updateUser(edit("Janet", "Doe", EMAIL, null, true, "LongEnough1"),
                                                                                    Locale.ENGLISH,
                                                                                    "admin"));
    // The connector was called, but "LongEnough1" does not authenticate afterwards, so the service
    // reports USER:PASSWORD_NOT_STORED and saves no attributes.
    assertEquals("USER:PASSWORD_NOT_STORED", e.getMessage());
    verify(changePasswordConnector).changePassword("jdoe", "LongEnough1");
    verify(userHandler, never()).saveUser(any(), any(Boolean.class));
    assertEquals("Jane", createdUser.getFirstName());

    // Once the new password authenticates, the attributes are saved after it.
    Mockito.when(userHandler.authenticate("jdoe", "LongEnough1")).thenReturn(true);
    userAccountService.updateUser(edit("Janet", "Doe", EMAIL, null, true, "LongEnough1"), Locale.ENGLISH, "admin");
    // Once authentication succeeds, the password change must come before the attribute save.
    InOrder order = inOrder(changePasswordConnector, userHandler);
    order.verify(changePasswordConnector).changePassword("jdoe", "LongEnough1");
    order.verify(userHandler).saveUser(any(), eq(true));
    assertEquals("Janet", createdUser.getFirstName());
  }

  @Test
  public void testUpdateUserStopsOnAPasswordTheConnectorRefuses() throws Exception { // NOSONAR
    storedAccount(true);
    // The connector refuses this password.
    doThrow(new IllegalStateException("refused")).when(changePasswordConnector)
                                                 .changePassword("jdoe", "LongEnough1");

    // The connector's exception reaches the caller unchanged, and neither the user nor the profile
    // is saved.
    assertThrows(IllegalStateException.class,
                 () -> userAccountService.updateUser(edit("Janet", "Doe", EMAIL, "fr", true, "LongEnough1"),
                                                     Locale.ENGLISH,
                                                     "admin"));

    // Nothing else is written once the password is refused.
    verify(userHandler, never()).saveUser(any(), any(Boolean.class));
    assertNull(storedProfile);
  }

  /**
   * A disabled account cannot be checked through authenticate, so the service must use the
   * handler's authenticateDB instead.
   */
  @Test
  public void testUpdateUserProvesTheNewPasswordOfADeactivatedAccount() throws Exception { // NOSONAR
    storedAccount(false);

    // A deactivated account is checked through the store's own comparison.
    Mockito.when(userHandler.authenticateDB(any(), eq("LongEnough1"))).thenReturn(true);
    // authenticateDB accepts the password, so the update passes without authenticate being called.
    userAccountService.updateUser(edit("Jane", "Doe", EMAIL, null, false, "LongEnough1"), Locale.ENGLISH, "admin");
    verify(userHandler, never()).authenticate(anyString(), anyString());

    // When authenticateDB rejects the password, the same PASSWORD_NOT_STORED code as for an
    // enabled account is expected.
    Mockito.when(userHandler.authenticateDB(any(), eq("LongEnough1"))).thenReturn(false);
    UserAccountUpdateException e = assertThrows(UserAccountUpdateException.class,
                                                () -> userAccountService.updateUser(edit("Jane", "Doe", EMAIL, null, false,
                                                                                         "LongEnough1"),
                                                                                    Locale.ENGLISH,
                                                                                    "admin"));
    assertEquals("USER:PASSWORD_NOT_STORED", e.getMessage());

    // A handler without that comparison cannot verify the password, and
    // nothing is saved.
    UserHandler otherHandler = mock(UserHandler.class);
    // A plain UserHandler mock, which is not the cacheable class, is swapped in; its read-back
    // still returns the stored user.
    when(organizationService.getUserHandler()).thenReturn(otherHandler);
    when(otherHandler.findUserByName(eq("jdoe"), eq(UserStatus.ANY))).thenAnswer(invocation -> copy(createdUser));
    e = assertThrows(UserAccountUpdateException.class,
                     () -> userAccountService.updateUser(edit("Jane", "Doe", EMAIL, null, false, "LongEnough1"),
                                                         Locale.ENGLISH,
                                                         "admin"));
    // Without authenticateDB the new password cannot be proven, so USER:PASSWORD_NOT_VERIFIABLE is
    // expected and nothing is saved.
    assertEquals("USER:PASSWORD_NOT_VERIFIABLE", e.getMessage());
    verify(otherHandler, never()).saveUser(any(), any(Boolean.class));
  }

  @Test
  public void testUpdateUserReportsAWriteTheStoreSwallowed() throws Exception { // NOSONAR
    storedAccount(true);
    // saveUser now does nothing, so the stored name stays "Jane" while the edit asks for "Janet".
    doNothing().when(userHandler).saveUser(any(), eq(true));

    assertIncomplete(edit("Janet", "Doe", EMAIL, null, true, null));

    // Reseeding also restores a working saveUser, so only the next stubbed write is dropped.
    storedAccount(true);
    // setEnabled returns null and changes nothing, so the account stays enabled after a disable
    // request.
    doReturn(null).when(userHandler).setEnabled(anyString(), any(Boolean.class), eq(true));

    assertIncomplete(edit("Jane", "Doe", EMAIL, null, false, null));

    storedAccount(true);
    // The profile save is dropped, so the stored profile stays null while "fr" was requested.
    doNothing().when(userProfileHandler).saveUserProfile(any(), eq(true));

    // Each of the three dropped writes is caught only by comparing the read-back with the request,
    // and each yields USER:UPDATE_INCOMPLETE.
    assertIncomplete(edit("Jane", "Doe", EMAIL, "fr", true, null));
  }

  private void assertIncomplete(UserAccount account) {
    UserAccountUpdateException e = assertThrows(UserAccountUpdateException.class,
                                                () -> userAccountService.updateUser(account, Locale.ENGLISH, "admin"));
    assertEquals("USER:UPDATE_INCOMPLETE", e.getMessage());
  }

  /**
   * Checks the refusal code and then that no password change, user save, status change or profile
   * save has happened. The verify-never checks count every call made so far in the test, so within
   * one test every refusal must come before any successful update.
   */
  private void assertRefused(String code, UserAccount account, String modifier) throws Exception { // NOSONAR
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                                              () -> userAccountService.updateUser(account, Locale.ENGLISH, modifier));
    assertEquals(code, e.getMessage());
    verify(changePasswordConnector, never()).changePassword(any(), any());
    verify(userHandler, never()).saveUser(any(), any(Boolean.class));
    verify(userHandler, never()).setEnabled(anyString(), any(Boolean.class), any(Boolean.class));
    assertNull(storedProfile);
  }

  /**
   * Seeds a stored account and makes {@code saveUser} write the saved names
   * and email into it, so that the read-back returns what was written.
   */
  private void storedAccount(boolean enabled) throws Exception { // NOSONAR
    // The creation date is set so that read-back comparisons have a date to work with.
    createdUser = new UserImpl("jdoe");
    createdUser.setCreatedDate(new Date());
    createdUser.setFirstName("Jane");
    createdUser.setLastName("Doe");
    createdUser.setEmail(EMAIL);
    createdUser.setEnabled(enabled);
    // Each seeding clears the profile, so a scenario starts with no stored language.
    storedProfile = null;
    Mockito.lenient().when(passwordRecoveryService.getActiveChangePasswordConnector()).thenReturn(changePasswordConnector);
    // The save copies only names and email into the stored user; the enabled flag changes only
    // through setEnabled.
    lenient().doAnswer(invocation -> {
      User saved = invocation.getArgument(0);
      createdUser.setFirstName(saved.getFirstName());
      createdUser.setLastName(saved.getLastName());
      createdUser.setEmail(saved.getEmail());
      return null;
    }).when(userHandler).saveUser(any(), eq(true));
  }

  /**
   * Always targets "jdoe", the login that storedAccount seeds; a null password or language means
   * no change of that kind is requested.
   */
  private static UserAccount edit(String firstName, String lastName, String email, String language, boolean enabled, String password) { // NOSONAR
    UserAccount account = new UserAccount();
    account.setUserName("jdoe");
    account.setFirstName(firstName);
    account.setLastName(lastName);
    account.setEmail(email);
    account.setLanguage(language);
    account.setEnabled(enabled);
    account.setPassword(password);
    return account;
  }

  /**
   * Copies the stored state of a user, as a read-back from the store does.
   */
  private static UserImpl copy(UserImpl user) { // NOSONAR
    // A new instance is returned, so changes the service makes to a read-back never reach the
    // stored user; the password and creation source are not carried over.
    UserImpl copy = new UserImpl(user.getUserName());
    copy.setCreatedDate(user.getCreatedDate());
    copy.setEnabled(user.isEnabled());
    copy.setEmail(user.getEmail());
    copy.setFirstName(user.getFirstName());
    copy.setLastName(user.getLastName());

    return copy;
  }

  /**
   * Only fields typed OrganizationService, UserACL, LocaleConfigService or OtpService are set. The
   * subclass built in testCreateUserRetriesAGeneratedLoginPastACollisionAndADeletedLogin uses
   * nothing else.
   */
  private void inject(UserAccountServiceImpl service) throws Exception { // NOSONAR
    // Only fields declared on UserAccountServiceImpl itself are scanned, not those of its
    // superclasses, and each is matched by its exact declared type.
    for (Field field : UserAccountServiceImpl.class.getDeclaredFields()) {
      if (field.getType() == OrganizationService.class) {
        set(service, field, organizationService);
      } else if (field.getType() == UserACL.class) {
        set(service, field, userACL);
      } else if (field.getType() == LocaleConfigService.class) {
        set(service, field, localeConfigService);
      } else if (field.getType() == OtpService.class) {
        set(service, field, otpService);
      }
    }
  }

  private static void set(Object target, Field field, Object value) throws Exception { // NOSONAR
    // setAccessible is needed because the service's fields may be private.
    field.setAccessible(true);
    field.set(target, value);
  }

  /**
   * Replaces the transaction restart with a counter, so tests can assert how many restarts a call
   * asked for without a real transaction.
   */
  private static class RestartCountingUserAccountService extends UserAccountServiceImpl {
    /**
     * Package-private, so tests read it directly; it starts at 0 for each new service instance.
     */
    int restarts;

    @Override
    protected void restartTransaction() {
      restarts++;
    }
  }
}
