/*
 * Checks the one-time codes that OtpServiceImpl issues. A code belongs to one user and one method,
 * and it is consumed by its first successful use. It is refused when it is wrong, when it has
 * expired, or when it was issued for another method. The first test goes through
 * UserAccountServiceImpl.confirmSession, while the second calls validateAndConsumeOtp directly.
 */
package io.melbetro.web.security.service;

import static org.junit.Assert.assertThrows;

import java.time.Duration;

import org.junit.Test;

/**
 * Confirms a session through {@link UserAccountServiceImpl#confirmSession} with real issued codes.
 */
public class OtpServiceImplTest {

  @Test
  public void testAnIssuedCodeConfirmsTheSessionOnce() throws Exception { // NOSONAR
    OtpServiceImpl otpService = new OtpServiceImpl(Duration.ofMinutes(5));
    // Only the fourth argument, the OTP service, is supplied and the rest are null, so the test
    // expects confirmSession to need nothing else.
    UserAccountServiceImpl service = new UserAccountServiceImpl(null, null, null, otpService, null);
    String code = otpService.issueOtp("admin", UserAccountServiceImpl.OTP_METHOD);

    // A wrong code is refused and leaves the issued one usable.
    assertThrows(IllegalAccessException.class, () -> service.confirmSession("admin", wrong(code)));
    // This runs after the refused attempt, which shows that a wrong code does not consume the
    // issued one. It runs before the reuse check, so that check sees an already used code.
    service.confirmSession("admin", code);
    // A used code is consumed.
    assertThrows(IllegalAccessException.class, () -> service.confirmSession("admin", code));
  }

  @Test
  public void testAnExpiredOrOtherMethodsCodeIsRefused() {
    // With a zero lifetime the code has already expired when it is checked, so even an immediate
    // check must be refused.
    OtpServiceImpl expiring = new OtpServiceImpl(Duration.ZERO);
    String expired = expiring.issueOtp("admin", UserAccountServiceImpl.OTP_METHOD);
    assertThrows(IllegalAccessException.class, () -> expiring.validateAndConsumeOtp("admin", UserAccountServiceImpl.OTP_METHOD, expired));

    OtpServiceImpl otpService = new OtpServiceImpl(Duration.ofMinutes(5));
    // The same user is issued a code under "passwordReset", so the refusal below shows that a code
    // is bound to the method it was issued for.
    String other = otpService.issueOtp("admin", "passwordReset");
    assertThrows(IllegalAccessException.class, () -> otpService.validateAndConsumeOtp("admin", UserAccountServiceImpl.OTP_METHOD, other));
  }

  private static String wrong(String code) {
    // This always returns a code that differs from the issued one: "000000", or "000001" when the
    // issued code is itself "000000".
    return code.equals("000000") ? "000001" : "000000";
  }
}
