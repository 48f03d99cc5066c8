/*
 * Wires UserAccountServiceImpl to an in-memory organization store and to a
 * PasswordRecoveryServiceImpl. It then creates an account, edits every field as the super user and
 * reads the stored user back. The password edit reaches the store through the change-password
 * connector registered under the name that the init param gives. A final update re-enables the
 * account and sends no password, so that authenticate, which needs an enabled account, can confirm
 * that the edited password is still the stored one.
 */
package io.melbetro.web.security.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Locale;

import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.ValueParam;
import org.welvelix.portal.config.UserACL;
import org.welvelix.portal.rest.UserAccount;
import org.welvelix.services.organization.GroupHandler;
import org.welvelix.services.organization.MembershipTypeHandler;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.User;
import org.welvelix.services.organization.UserStatus;
import org.welvelix.services.resources.LocaleConfig;
import org.welvelix.services.resources.LocaleConfigService;
import org.welvelix.web.login.recovery.DefaultChangePasswordConnector;
import org.welvelix.web.login.recovery.PasswordRecoveryServiceImpl;
import org.junit.Test;

/**
 * Joins the services over the in-memory store as the example does, so the password change goes
 * through the connector that the init param names.
 */
public class UserAccountServiceWiringTest {

  @Test
  public void testAnAccountCreatedThenEditedReadsBackAsWritten() throws Exception { // NOSONAR
    // The store holds the /platform/users group and the "member" membership type, which
    // OrganizationService's documentation says it must hold.
    OrganizationService organization = new OrganizationService(new GroupHandler("/platform/users"), new MembershipTypeHandler("member"));
    ValueParam connector = new ValueParam();
    connector.setName("changePasswordConnector");
    connector.setValue("DefaultChangePasswordConnector");
    InitParams initParams = new InitParams();
    initParams.addParameter(connector);
    PasswordRecoveryServiceImpl recovery = new PasswordRecoveryServiceImpl(initParams, organization, null, null, null, null, null, null, null);
    // The registration name must equal the init param's value "DefaultChangePasswordConnector", so
    // that the connector chosen by configuration is this one, bound to the same store.
    recovery.addChangePasswordConnector("DefaultChangePasswordConnector", new DefaultChangePasswordConnector(organization));
    // "root" is the super user, and it is passed as the acting user below. The locale service
    // offers "en" and "fr", and the OTP service is left null.
    UserAccountServiceImpl accounts = new UserAccountServiceImpl(organization,
                                                                 new UserACL("root", "manager"),
                                                                 new LocaleConfigService(List.of(new LocaleConfig("en"), new LocaleConfig("fr"))),
                                                                 null,
                                                                 recovery);

    // No login is submitted, so the test carries on with the login that createUser returns.
    String login = accounts.createUser(new UserAccount(null, "Jane", "Doe", "jane@example.com", "LongEnough1", "en", null, true), Locale.ENGLISH);
    // Every field differs from the created account, including the password and the language, and
    // the account is now disabled, so each one can be checked after the update.
    UserAccount edit = new UserAccount(login, "Janet", "Smith", "janet@example.com", "Changed-Pass2", "fr", null, false);
    accounts.updateUser(edit, Locale.ENGLISH, "root");

    User stored = organization.getUserHandler().findUserByName(login, UserStatus.ANY);
    // All four stored fields are joined into one string, so a single assertion covers them and its
    // failure message shows them all.
    assertEquals("Janet Smith janet@example.com false", stored.getFirstName() + " " + stored.getLastName() + " " + stored.getEmail() + " " + stored.isEnabled());
    assertEquals("fr", accounts.getLanguage(login));
    // The new password is the one stored, whatever the status.
    accounts.updateUser(new UserAccount(login, "Janet", "Smith", "janet@example.com", null, null, null, true), Locale.ENGLISH, "root");
    assertTrue(organization.getUserHandler().authenticate(login, "Changed-Pass2"));
  }
}
