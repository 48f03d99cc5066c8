/*
 * Tests the mail bodies, validity labels, template filling and token routing of
 * PasswordRecoveryServiceImpl, with every collaborator replaced by a Mockito mock. setUp rebuilds
 * the service before each test from one init parameter and a hand-made three-label resource
 * bundle, then leniently stubs bundle lookup, company name, token validities and onboarding token
 * creation. Tests that send mail mock MailUtils' static sender getters inside try-with-resources,
 * capture the Message handed to MailService, and check its body and recipient. The user() and
 * countOf helpers supply a fixed recipient and count link occurrences.
 */
package org.welvelix.web.login.recovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.welvelix.commons.utils.MailUtils;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValueParam;
import org.welvelix.portal.branding.BrandingService;
import org.welvelix.services.mail.MailService;
import org.welvelix.services.mail.Message;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.User;
import org.welvelix.services.organization.idm.UserImpl;
import org.welvelix.services.resources.ResourceBundleService;
import org.welvelix.web.WebAppController;
import org.welvelix.web.security.PortalToken;
import org.welvelix.web.security.security.CookieTokenService;
import org.welvelix.web.security.security.OnboardingTokenService;
import org.welvelix.web.security.security.RemindPasswordTokenService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.junit.MockitoJUnitRunner;

/**
 * Tests the onboarding e-mail built by {@link PasswordRecoveryServiceImpl}.
 *
 * <p>The message is built directly through the package-private
 * {@link PasswordRecoveryServiceImpl#buildOnboardingEmailBody} and {@link MailUtils} is mocked.
 */
@RunWith(MockitoJUnitRunner.class)
public class PasswordRecoveryServiceImplTest {

  /**
   * 7 × 24 × 3,600,000 = 604,800,000 ms; the same value is stubbed as the onboarding validity and
   * passed to buildOnboardingEmailBody, so both paths expect the "7 days" label.
   */
  private static final long                   SEVEN_DAYS               = TimeUnit.DAYS.toMillis(7);

  @Mock
  private OrganizationService                 organizationService;

  @Mock
  private MailService                         mailService;

  @Mock
  private ResourceBundleService               bundleService;

  @Mock
  private RemindPasswordTokenService          remindPasswordTokenService;

  @Mock
  private OnboardingTokenService              onboardingTokenService;

  @Mock
  private CookieTokenService                  cookieTokenService;

  @Mock
  private WebAppController                    webAppController;

  @Mock
  private BrandingService                     brandingService;

  /**
   * Rebuilt in every setUp, so verify counts on the mocks never carry over between tests.
   */
  private PasswordRecoveryServiceImpl         passwordRecoveryService;

  /**
   * The same instance is passed directly to buildOnboardingEmailBody and returned by the
   * bundleService stub, so direct and sent builds read identical labels.
   */
  private ResourceBundle                      bundle;

  @Before
  public void setUp() {
    InitParams initParams = new InitParams();
    ValueParam connector = new ValueParam();
    connector.setName("changePasswordConnector");
    connector.setValue("DefaultChangePasswordConnector");
    initParams.addParameter(connector);
    // The constructor takes all eight mocks plus the init parameters; each test reaches a
    // collaborator only through this instance.
    passwordRecoveryService = new PasswordRecoveryServiceImpl(initParams,
                                                              organizationService,
                                                              mailService,
                                                              bundleService,
                                                              remindPasswordTokenService,
                                                              onboardingTokenService,
                                                              cookieTokenService,
                                                              webAppController,
                                                              brandingService);
    // handleGetObject returns null for any key outside the map, which makes ResourceBundle report
    // that key as missing; the labels use a {0} slot that the tests expect to be filled with a
    // count.
    bundle = new ResourceBundle() {
      private final Map<String, String> labels = Map.of("onboarding.email.validity.days",
                                                        "{0} days",
                                                        "onboarding.email.validity.hours",
                                                        "{0} hours",
                                                        "onboarding.email.header",
                                                        "Join");

      @Override
      protected Object handleGetObject(String key) {
        return labels.get(key);
      }

      @Override
      public Enumeration<String> getKeys() {
        // getKeys must return an Enumeration, so the key set is copied into a Vector to obtain
        // one.
        return new Vector<>(labels.keySet()).elements();
      }
    };
    // Lenient on purpose: each test only uses the stubs matching its code path.
    lenient().when(bundleService.getSharedResourceBundleNames()).thenReturn(new String[0]);
    // Matches any bundle-name array and any locale, so both the English and French sends receive
    // this bundle.
    lenient().when(bundleService.getResourceBundle(any(String[].class), any(Locale.class))).thenReturn(bundle);
    lenient().when(brandingService.getCompanyName()).thenReturn("Acme");
    lenient().when(onboardingTokenService.getValidityMillis()).thenReturn(SEVEN_DAYS);
    // The "onboard" type is the only one stubbed; the dot in "tok.en" must reach the built links
    // unchanged, as the URL assertions later show.
    lenient().when(onboardingTokenService.createToken(anyString(), eq("onboard"))).thenReturn("tok.en");
    // This value is in seconds (86,400), unlike the milliseconds used for onboarding; the
    // external-registration test still expects the body to say "24 hours".
    lenient().when(remindPasswordTokenService.getValidityTime()).thenReturn(TimeUnit.HOURS.toSeconds(24));
  }

  @Test
  public void testOnboardingMessageIsInsertedAsGivenWithPlaceholdersAsText() {
    // Calls the body builder directly, with no mail sent, so the HTML can be inspected as a plain
    // string.
    String body = passwordRecoveryService.buildOnboardingEmailBody(user(),
                                                                   bundle,
                                                                   "https://acme.example/on-boarding?token=tok.en",
                                                                   "<p>Welcome ${RESET_PASSWORD_LINK} <b>Jane</b></p>",
                                                                   SEVEN_DAYS);

    // The message block is emitted as given: its HTML survives, and a placeholder an administrator typed
    // in it is shown as text, not filled with the same URL as the button further down.
    assertTrue(body, body.contains("<p>Welcome ${RESET_PASSWORD_LINK} <b>Jane</b></p>"));
    assertTrue(body, body.contains("href=\"https://acme.example/on-boarding?token=tok.en\""));
    // Exactly one occurrence means the link is used only in the button's href and never
    // substituted into the typed placeholder.
    assertEquals(body, 1, countOf(body, "https://acme.example/on-boarding?token=tok.en"));
    // Once the administrator's own placeholder is removed, no "${" may remain, so every
    // placeholder in the template itself was filled.
    assertFalse(body, body.replace("Welcome ${RESET_PASSWORD_LINK}", "").contains("${"));
  }

  @Test
  public void testOnboardingMessageBlockIsAbsentWhenBlank() {
    // A blank message emits no block, and nothing is left unfilled.
    String body = passwordRecoveryService.buildOnboardingEmailBody(user(), bundle, "https://acme.example/x", "  ", SEVEN_DAYS);

    // This fragment closes the opening tag of the message block; its absence shows the blank
    // message produced no block.
    assertFalse(body, body.contains("line-height:22px;\">"));
    assertFalse(body, body.contains("${"));
    // "Jane Doe" is the display name from user(), and "Acme" comes from the brandingService stub.
    assertTrue(body, body.contains("Jane Doe"));
    assertTrue(body, body.contains("Acme"));
  }

  @Test
  public void testValidityLabel() {
    // 604,800,000 ms divides evenly by 86,400,000, giving 7 whole days.
    assertEquals("7 days", PasswordRecoveryServiceImpl.buildValidityLabel(bundle, SEVEN_DAYS));
    // Exactly one day is rendered as "24 hours", while 48 hours becomes "2 days", so a single
    // whole day is not reported in days.
    assertEquals("24 hours", PasswordRecoveryServiceImpl.buildValidityLabel(bundle, TimeUnit.HOURS.toMillis(24)));
    // Not a whole number of days: hours are used.
    assertEquals("25 hours", PasswordRecoveryServiceImpl.buildValidityLabel(bundle, TimeUnit.HOURS.toMillis(25)));
    assertEquals("2 days", PasswordRecoveryServiceImpl.buildValidityLabel(bundle, TimeUnit.HOURS.toMillis(48)));
    assertEquals("36 hours", PasswordRecoveryServiceImpl.buildValidityLabel(bundle, TimeUnit.HOURS.toMillis(36)));
    // Less than a day is expressed as an integer number of hours, never a fractional day.
    assertEquals("23 hours", PasswordRecoveryServiceImpl.buildValidityLabel(bundle, TimeUnit.HOURS.toMillis(23)));
    // 30 minutes truncates to 0 whole hours rather than rounding up.
    assertEquals("0 hours", PasswordRecoveryServiceImpl.buildValidityLabel(bundle, TimeUnit.MINUTES.toMillis(30)));
  }

  @Test
  public void testFillTemplateReplacesEveryPlaceholderOnce() {
    // ONE's value "${TWO}" is inserted literally, the "$" and backslash in TWO's value are kept as
    // text instead of being read as group references, and NONE, absent from the map, becomes an
    // empty string.
    String filled = PasswordRecoveryServiceImpl.fillTemplate("a ${ONE} b ${TWO} c ${NONE}", Map.of("ONE", "${TWO}", "TWO", "$2 \\ back"));

    // A placeholder produced by a replacement is not replaced again.
    assertEquals("a ${TWO} b $2 \\ back c ", filled);
  }

  @Test
  public void testSendOnboardingEmailStatesTheOnboardingValidity() throws Exception {
    // The static mock applies only inside this try block and is released when it closes, so other
    // tests see the real MailUtils.
    try (MockedStatic<MailUtils> mailUtils = mockStatic(MailUtils.class)) {
      mailUtils.when(MailUtils::getSenderName).thenReturn("Acme");
      mailUtils.when(MailUtils::getSenderEmail).thenReturn("noreply@acme.example");

      // Uses the four-argument overload, which adds the "Hello there" message block to the body.
      assertTrue(passwordRecoveryService.sendOnboardingEmail(user(), Locale.ENGLISH, new StringBuilder("https://acme.example/portal"),
                                                             "Hello there"));

      ArgumentCaptor<Message> sent = ArgumentCaptor.forClass(Message.class);
      verify(mailService).sendMessage(sent.capture());
      String body = sent.getValue().getBody();
      assertTrue(body, body.contains("7 days"));
      assertTrue(body, body.contains("Hello there"));
      // The onboarding link is the base URL plus "/on-boarding", the locale's language code "en"
      // and the stubbed token.
      assertTrue(body, body.contains("https://acme.example/portal/on-boarding?lang=en&token=tok.en"));
      assertEquals("jane@example.com", sent.getValue().getTo());
      // No reminder token is created for an onboarding e-mail.
      verify(remindPasswordTokenService, never()).createToken(anyString(), anyString());
    }
  }

  @Test
  public void testSendOnboardingEmailWithoutMessageKeepsTheThreeArgumentContract() throws Exception {
    try (MockedStatic<MailUtils> mailUtils = mockStatic(MailUtils.class)) {
      mailUtils.when(MailUtils::getSenderName).thenReturn("Acme");
      mailUtils.when(MailUtils::getSenderEmail).thenReturn("noreply@acme.example");

      // The three-argument overload carries no message; the French locale is expected to surface
      // as "lang=fr" in the link.
      assertTrue(passwordRecoveryService.sendOnboardingEmail(user(), Locale.FRENCH, new StringBuilder("https://acme.example/portal")));

      ArgumentCaptor<Message> sent = ArgumentCaptor.forClass(Message.class);
      verify(mailService).sendMessage(sent.capture());
      // The message-block marker is absent because no message was supplied.
      assertFalse(sent.getValue().getBody(), sent.getValue().getBody().contains("line-height:22px;\">"));
      assertTrue(sent.getValue().getBody(), sent.getValue().getBody().contains("lang=fr"));
    }
  }

  @Test
  public void testExternalRegistrationEmailStatesTheReminderValidity() throws Exception {
    try (MockedStatic<MailUtils> mailUtils = mockStatic(MailUtils.class)) {
      mailUtils.when(MailUtils::getSenderName).thenReturn("Acme");
      mailUtils.when(MailUtils::getSenderEmail).thenReturn("noreply@acme.example");
      // Stubbed strictly with exact arguments, unlike setUp's lenient stubs, so the runner reports
      // it if the service never calls it.
      when(remindPasswordTokenService.createToken("jane@example.com", "external-registration")).thenReturn("ext.tok");

      // The returned value is the created reminder token, checked against "ext.tok" below.
      String token = passwordRecoveryService.sendExternalRegisterEmail("admin",
                                                                       "jane@example.com",
                                                                       Locale.ENGLISH,
                                                                       null,
                                                                       new StringBuilder("https://acme.example/portal"),
                                                                       false,
                                                                       null);

      assertEquals("ext.tok", token);
      ArgumentCaptor<Message> sent = ArgumentCaptor.forClass(Message.class);
      verify(mailService).sendMessage(sent.capture());
      // The body states the reminder token validity, and no placeholder is left unfilled.
      assertTrue(sent.getValue().getBody(), sent.getValue().getBody().contains("24 hours"));
      assertFalse(sent.getValue().getBody(), sent.getValue().getBody().contains("${"));
      // The external-register recipient uses a reminder token, not an onboarding one.
      verify(onboardingTokenService, never()).createToken(anyString(), anyString());
    }
  }

  @Test
  public void testOnboardingTokenValidity() {
    // Only the onboarding service's stubbed validity (SEVEN_DAYS) is expected back.
    assertEquals(SEVEN_DAYS, passwordRecoveryService.getOnboardingTokenValidity());
  }

  @Test
  public void testTokensAreRoutedByType() {
    // A token carrying the onboarding type is read from the onboarding service, not from the reminder one.
    PortalToken onboard = mock(PortalToken.class);
    // An unexpired token with a username is the case in which verifyToken yields that username.
    when(onboard.isExpired()).thenReturn(false);
    when(onboard.getUsername()).thenReturn("jdoe");
    when(onboardingTokenService.getToken("tok.en", "onboard")).thenReturn(onboard);

    assertEquals("jdoe", passwordRecoveryService.verifyToken("tok.en", "onboard"));
    verify(remindPasswordTokenService, never()).getToken(anyString(), anyString());

    // The reminder mock has no getToken stub, so it returns null and verifyToken is expected to
    // return null as well.
    assertNull(passwordRecoveryService.verifyToken("tok.en", "forgot-password"));
    verify(remindPasswordTokenService).getToken("tok.en", "forgot-password");

    // Deletion follows the same routing as verification: the "onboard" type goes to the onboarding
    // service, any other type to the reminder service.
    passwordRecoveryService.deleteToken("tok.en", "onboard");
    verify(onboardingTokenService).deleteToken("tok.en", "onboard");

    passwordRecoveryService.deleteToken("tok.en", "forgot-password");
    verify(remindPasswordTokenService).deleteToken("tok.en", "forgot-password");
  }

  /**
   * Builds a fixed recipient; its e-mail is the expected To address and its display name appears
   * in the bodies.
   */
  private static User user() {
    UserImpl user = new UserImpl("jdoe");
    user.setFirstName("Jane");
    user.setLastName("Doe");
    user.setDisplayName("Jane Doe");
    user.setEmail("jane@example.com");
    user.setCreatedDate(new Date());
    return user;
  }

  /**
   * Counts non-overlapping occurrences of part in text.
   */
  private static int countOf(String text, String part) {
    int count = 0;
    // Each search resumes after the end of the previous match, so countOf("aaa", "aa") is 1, not
    // 2.
    for (int index = text.indexOf(part); index >= 0; index = text.indexOf(part, index + part.length())) {
      count++;
    }
    return count;
  }
}
