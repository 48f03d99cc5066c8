// The container's part, and no more: builds the platform's stand-ins and both services as the
// portal's container would, confirms the super user's session with a one-time code, creates the
// account given on the command line and sends its onboarding e-mail (the mail stand-in prints it).
//
// java -cp target/classes example/CreateAccount.java <login or -> <first name> <last name> <email> [language] [role]

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import io.melbetro.web.security.service.OtpServiceImpl;
import io.melbetro.web.security.service.UserAccountServiceImpl;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValueParam;
import org.welvelix.portal.branding.BrandingService;
import org.welvelix.portal.config.UserACL;
import org.welvelix.portal.rest.UserAccount;
import org.welvelix.portal.rest.UserAccountCreationException;
import org.welvelix.services.mail.MailService;
import org.welvelix.services.organization.GroupHandler;
import org.welvelix.services.organization.MembershipTypeHandler;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.UserStatus;
import org.welvelix.services.resources.LocaleConfig;
import org.welvelix.services.resources.LocaleConfigService;
import org.welvelix.services.resources.ResourceBundleService;
import org.welvelix.web.WebAppController;
import org.welvelix.web.login.recovery.DefaultChangePasswordConnector;
import org.welvelix.web.login.recovery.PasswordRecoveryServiceImpl;
import org.welvelix.web.security.security.CookieTokenService;
import org.welvelix.web.security.security.OnboardingTokenService;
import org.welvelix.web.security.security.RemindPasswordTokenService;

/**
 * Builds the services by hand and runs one account creation from the command line, as the services
 * would run inside the portal.
 */
public class CreateAccount {

  /**
   * Exits with 2 on bad usage, and with 1 and the printed code when the input is refused or a
   * write fails. Other exceptions, such as a refused one-time code, end main with their stack
   * trace.
   */
  public static void main(String[] args) throws Exception {
    if (args.length < 4) {
      System.err.println("usage: CreateAccount <login or -> <first name> <last name> <email> [language] [role]");
      System.exit(2);
    }
    // putIfAbsent keeps any value already set with -D, so these are only defaults for the sender
    // of the e-mail.
    System.getProperties().putIfAbsent("mail.sender.name", "Acme Portal");
    System.getProperties().putIfAbsent("mail.sender.email", "noreply@localhost");
    // These group names are the ids that UserAccountServiceImpl links roles to; link looks each
    // one up by id.
    OrganizationService organization = new OrganizationService(new GroupHandler("/platform/users",
                                                                                "/platform/administrators",
                                                                                "/platform/externals"),
                                                               new MembershipTypeHandler("member", "manager"));
    // getSuperUser() names the account whose session is confirmed below.
    UserACL userACL = new UserACL("root", "manager");
    // The remind-password validity is passed in seconds, which sendExternalRegisterEmail converts
    // to milliseconds. The onboarding validity is passed in milliseconds: seven days gives the
    // label in days.
    PasswordRecoveryServiceImpl recovery = new PasswordRecoveryServiceImpl(initParams("changePasswordConnector",
                                                                                      "DefaultChangePasswordConnector"),
                                                                           organization,
                                                                           new MailService(),
                                                                           new ResourceBundleService("locale.security.Labels"),
                                                                           new RemindPasswordTokenService(TimeUnit.HOURS.toSeconds(24)),
                                                                           new OnboardingTokenService(TimeUnit.DAYS.toMillis(7)),
                                                                           new CookieTokenService(),
                                                                           new WebAppController(),
                                                                           new BrandingService("Acme"));
    // The name must equal the one in the init params; otherwise getActiveChangePasswordConnector
    // returns null.
    recovery.addChangePasswordConnector("DefaultChangePasswordConnector", new DefaultChangePasswordConnector(organization));
    // A code issued below must be used within five minutes.
    OtpServiceImpl otpService = new OtpServiceImpl(Duration.ofMinutes(5));
    // Shares the same otpService instance, so the code issued below is found in its map. The two
    // locale configs are the only languages createUser accepts.
    UserAccountServiceImpl accounts = new UserAccountServiceImpl(organization,
                                                                 userACL,
                                                                 new LocaleConfigService(List.of(new LocaleConfig("en"),
                                                                                                 new LocaleConfig("fr"))),
                                                                 otpService,
                                                                 recovery);

    // The code would reach the super user by e-mail; here it is handed straight back.
    String code = otpService.issueOtp(userACL.getSuperUser(), UserAccountServiceImpl.OTP_METHOD);
    // Issue and confirm must use the same user and OTP_METHOD, or the key differs and
    // IllegalAccessException is thrown.
    accounts.confirmSession(userACL.getSuperUser(), code);

    // The optional arguments are taken by position: a role needs a language before it.
    String language = args.length > 4 ? args[4] : null;
    String role = args.length > 5 ? args[5] : null;
    try {
      // "-" becomes a null login, which asks for a generated one. The password is null, so none is
      // stored, and the account is enabled. Locale.ENGLISH is the locale the validators are called
      // with.
      String login = accounts.createUser(new UserAccount("-".equals(args[0]) ? null : args[0],
                                                         args[1],
                                                         args[2],
                                                         args[3],
                                                         null,
                                                         language,
                                                         role,
                                                         true),
                                         Locale.ENGLISH);
      // Reads the stored user back under the returned login. A language "fr" gives
      // Locale.forLanguageTag("fr"), so the link carries lang=fr. The boolean result is ignored,
      // so a failed send still prints the login.
      recovery.sendOnboardingEmail(organization.getUserHandler().findUserByName(login, UserStatus.ANY),
                                   language == null ? Locale.ENGLISH : Locale.forLanguageTag(language),
                                   new StringBuilder("http://localhost:8080/portal"));
      System.out.println("Login: " + login);
    } catch (IllegalArgumentException | UserAccountCreationException e) {
      // Prints the code alone, for example USERNAME:ALREADY_EXISTS or
      // USER:CREATED_INCOMPLETE:login:MEMBERSHIPS.
      System.out.println(e.getMessage());
      System.exit(1);
    }
  }

  private static InitParams initParams(String name, String value) {
    // Wraps one name and value as the single value param that PasswordRecoveryServiceImpl reads in
    // its constructor.
    ValueParam param = new ValueParam();
    param.setName(name);
    param.setValue(value);
    InitParams params = new InitParams();
    params.addParameter(param);
    return params;
  }
}
