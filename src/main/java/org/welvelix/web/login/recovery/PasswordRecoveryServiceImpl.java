/*
 * Builds the onboarding and external-registration e-mails from HTML templates and sends them as
 * text/html through the mail service. Each send first creates a token, puts it in a link, fills
 * the template's ${NAME} placeholders with the header, company name, message block, link and
 * validity label, and returns whether the send went through. Verifying and deleting a token go to
 * the onboarding service for the onboard type and to the reminder service for every other type.
 * Change-password connectors are registered by name after construction, and the name read from the
 * init params picks the active one.
 */
package org.welvelix.web.login.recovery;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.welvelix.commons.utils.MailUtils;
import org.welvelix.container.xml.InitParams;
import org.welvelix.portal.branding.BrandingService;
import org.welvelix.services.mail.MailService;
import org.welvelix.services.mail.Message;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.User;
import org.welvelix.services.resources.ResourceBundleService;
import org.welvelix.web.WebAppController;
import org.welvelix.web.security.PortalToken;
import org.welvelix.web.security.security.CookieTokenService;
import org.welvelix.web.security.security.OnboardingTokenService;
import org.welvelix.web.security.security.RemindPasswordTokenService;

/**
 * Builds the onboarding and external-registration e-mails from the templates beside this class,
 * and routes tokens by type: "onboard" to the onboarding token service, any other type to the
 * reminder one.
 */
public class PasswordRecoveryServiceImpl implements PasswordRecoveryService {

  /**
   * The type under which onboarding tokens are created, and the type that routes verify and delete
   * to the onboarding service.
   */
  static final String                                ONBOARD_TOKEN               = "onboard";

  static final String                                EXTERNAL_REGISTRATION_TOKEN = "external-registration";

  private static final Logger                        LOG                         = Logger.getLogger(PasswordRecoveryServiceImpl.class.getName());

  /**
   * Matches ${NAME} where NAME is word characters, such as ${COMPANY_NAME}; group 1 is the name.
   */
  private static final Pattern                       PLACEHOLDER                 = Pattern.compile("\\$\\{(\\w+)}");

  private static final long                          DAY                         = TimeUnit.DAYS.toMillis(1);

  private static final String                        HEADER_LABEL                = "onboarding.email.header";

  /**
   * Filled by addChangePasswordConnector after construction, so it is empty until a connector is
   * added.
   */
  private final Map<String, ChangePasswordConnector> changePasswordConnectors    = new ConcurrentHashMap<>();

  private final String                               changePasswordConnectorName;

  private final MailService                          mailService;

  private final ResourceBundleService                bundleService;

  private final RemindPasswordTokenService           remindPasswordTokenService;

  private final OnboardingTokenService               onboardingTokenService;

  private final BrandingService                      brandingService;

  /**
   * The container hands in every collaborator; the organization store, the cookie token service
   * and the web application controller serve none of these jobs.
   *
   * @param initParams "changePasswordConnector" names the active change-password connector
   */
  public PasswordRecoveryServiceImpl(InitParams initParams, // NOSONAR
                                     OrganizationService organizationService,
                                     MailService mailService,
                                     ResourceBundleService bundleService,
                                     RemindPasswordTokenService remindPasswordTokenService,
                                     OnboardingTokenService onboardingTokenService,
                                     CookieTokenService cookieTokenService,
                                     WebAppController webAppController,
                                     BrandingService brandingService) {
    // The name is read once; a connector registered later under it becomes active.
    this.changePasswordConnectorName = initParams.getValueParam("changePasswordConnector").getValue();
    this.mailService = mailService;
    this.bundleService = bundleService;
    this.remindPasswordTokenService = remindPasswordTokenService;
    this.onboardingTokenService = onboardingTokenService;
    this.brandingService = brandingService;
  }

  /**
   * Registers a connector under the name that the configuration may give it.
   */
  public void addChangePasswordConnector(String name, ChangePasswordConnector connector) {
    changePasswordConnectors.put(name, connector);
  }

  @Override
  public ChangePasswordConnector getActiveChangePasswordConnector() {
    // Null when no connector is registered under the configured name.
    return changePasswordConnectors.get(changePasswordConnectorName);
  }

  @Override
  public boolean sendOnboardingEmail(User user, Locale locale, StringBuilder url) {
    return sendOnboardingEmail(user, locale, url, null);
  }

  @Override
  public boolean sendOnboardingEmail(User user, Locale locale, StringBuilder url, String message) {
    // The token is created before the send, so it exists even when the e-mail fails.
    String token = onboardingTokenService.createToken(user.getUserName(), ONBOARD_TOKEN);
    ResourceBundle bundle = bundle(locale);
    String body = buildOnboardingEmailBody(user,
                                           bundle,
                                           link(url, "/on-boarding", locale, token),
                                           message,
                                           onboardingTokenService.getValidityMillis());
    return send(user.getEmail(), bundle, body);
  }

  @Override
  public String sendExternalRegisterEmail(String inviter, String email, Locale locale, String spaceName, StringBuilder url, // NOSONAR
                                          boolean reminder, String message) {
    // The token is created for the e-mail address, since there is no account yet.
    String token = remindPasswordTokenService.createToken(email, EXTERNAL_REGISTRATION_TOKEN);
    ResourceBundle bundle = bundle(locale);
    // The reminder service's validity is in seconds: 86400 becomes 86400000 ms, which is not above
    // one day, so the label reads 24 hours.
    long validityMillis = TimeUnit.SECONDS.toMillis(remindPasswordTokenService.getValidityTime());
    // Map.of rejects null values, so inviter, the company name and the header label must be
    // non-null. A null spaceName becomes empty instead.
    String body = fillTemplate(template("external-registration-email.html"),
                               Map.of("HEADER", bundle.getString(HEADER_LABEL),
                                      "COMPANY_NAME", brandingService.getCompanyName(),
                                      "INVITER", inviter,
                                      "SPACE", spaceName == null ? "" : fillTemplate(template("space-part.html"), Map.of("SPACE_NAME", spaceName)),
                                      "REMINDER", reminder ? template("reminder-part.html") : "",
                                      "MESSAGE_BLOCK", messageBlock(message),
                                      "REGISTRATION_LINK", link(url, "/external-registration", locale, token),
                                      "VALIDITY", buildValidityLabel(bundle, validityMillis)));
    // Returns the token only when the e-mail went out; null otherwise.
    return send(email, bundle, body) ? token : null;
  }

  @Override
  public String verifyToken(String token, String type) {
    PortalToken found = ONBOARD_TOKEN.equals(type) ? onboardingTokenService.getToken(token, type)
                                                   : remindPasswordTokenService.getToken(token, type);
    // An expired token gives null, just as a missing one does.
    return found == null || found.isExpired() ? null : found.getUsername();
  }

  @Override
  public void deleteToken(String token, String type) {
    if (ONBOARD_TOKEN.equals(type)) {
      onboardingTokenService.deleteToken(token, type);
    } else {
      remindPasswordTokenService.deleteToken(token, type);
    }
  }

  @Override
  public long getOnboardingTokenValidity() {
    return onboardingTokenService.getValidityMillis();
  }

  /**
   * Fills the onboarding template. The message block is left out for a blank message; otherwise
   * the message is inserted as given, and a placeholder typed in it stays text.
   */
  String buildOnboardingEmailBody(User user, ResourceBundle bundle, String link, String message, long validityMillis) {
    return fillTemplate(template("onboarding-email.html"),
                        Map.of("HEADER", bundle.getString(HEADER_LABEL),
                               "COMPANY_NAME", brandingService.getCompanyName(),
                               "USER_FULL_NAME", user.getFirstName() + " " + user.getLastName(),
                               "MESSAGE_BLOCK", messageBlock(message),
                               "RESET_PASSWORD_LINK", link,
                               "VALIDITY", buildValidityLabel(bundle, validityMillis)));
  }

  /**
   * States a validity in whole days when it is a whole number of days above one, else in hours,
   * truncated.
   */
  static String buildValidityLabel(ResourceBundle bundle, long validityMillis) {
    // Seven days gives the days label with 7. Exactly one day is not above one day, so it gives 24
    // hours. 36 hours gives 36, and 90 minutes truncates to 1 hour.
    if (validityMillis > DAY && validityMillis % DAY == 0) {
      return MessageFormat.format(bundle.getString("onboarding.email.validity.days"), validityMillis / DAY);
    }
    return MessageFormat.format(bundle.getString("onboarding.email.validity.hours"), TimeUnit.MILLISECONDS.toHours(validityMillis));
  }

  /**
   * Replaces each ${NAME} in one pass: a value is inserted literally and never filled again, and a
   * name without a value becomes empty.
   */
  static String fillTemplate(String template, Map<String, String> values) {
    // quoteReplacement makes $ and \ in a value literal. Because the replacement is a single pass,
    // a ${X} typed inside a value is not filled again.
    return PLACEHOLDER.matcher(template).replaceAll(match -> Matcher.quoteReplacement(values.getOrDefault(match.group(1), "")));
  }

  private static String messageBlock(String message) {
    // Fills the block with the message as given; a null or blank message leaves MESSAGE_BLOCK
    // empty.
    return message == null || message.isBlank() ? "" : fillTemplate(template("message-block.html"), Map.of("MESSAGE", message));
  }

  private static String link(StringBuilder url, String page, Locale locale, String token) {
    // Builds base + page + "?lang=" + language + "&token=" + token. For
    // Locale.forLanguageTag("fr"), getLanguage gives "fr".
    return url + page + "?lang=" + locale.getLanguage() + "&token=" + token;
  }

  private static String template(String name) {
    // A relative name resolves in this class's package. An IOException is rethrown unchecked so
    // that the builders need no throws clause.
    try (InputStream in = PasswordRecoveryServiceImpl.class.getResourceAsStream(name)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private ResourceBundle bundle(Locale locale) {
    // Every e-mail uses the shared bundles for the caller's locale.
    return bundleService.getResourceBundle(bundleService.getSharedResourceBundleNames(), locale);
  }

  private boolean send(String to, ResourceBundle bundle, String body) {
    Message message = new Message();
    // The From line takes the form name <address>.
    message.setFrom(MailUtils.getSenderName() + " <" + MailUtils.getSenderEmail() + ">");
    message.setTo(to);
    // The subject is the header label followed by the company name, the same header the body uses.
    message.setSubject(bundle.getString(HEADER_LABEL) + " " + brandingService.getCompanyName());
    message.setBody(body);
    message.setMimeType("text/html");
    try {
      mailService.sendMessage(message);
      return true;
    } catch (Exception e) {
      LOG.log(Level.WARNING, "The e-mail to " + to + " could not be sent", e);
      return false;
    }
  }
}
