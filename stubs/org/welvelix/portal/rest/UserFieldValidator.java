// Stand-in for the portal's REST types: the policy that a field of a user account must pass.
package org.welvelix.portal.rest;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Checks a value against a length range and, for a login or a personal name, its characters.
 * Messages are in English whatever the locale.
 */
public class UserFieldValidator {

  private static final int     DEFAULT_MIN_LENGTH = 3;

  private static final int     DEFAULT_MAX_LENGTH = 30;

  /** A login: a lowercase letter, then lowercase letters, digits, '.', '_' or '-'. */
  private static final Pattern USERNAME           = Pattern.compile("[a-z][a-z0-9._-]*");

  /** A personal name: letters, spaces, apostrophes and hyphens. */
  private static final Pattern PERSONAL_NAME      = Pattern.compile("[\\p{L} '-]+");

  private final String         field;

  private final boolean        username;

  private final boolean        personalName;

  private final int            minLength;

  private final int            maxLength;

  public UserFieldValidator(String field, boolean username, boolean personalName) {
    this(field, username, personalName, DEFAULT_MIN_LENGTH, DEFAULT_MAX_LENGTH);
  }

  public UserFieldValidator(String field, boolean username, boolean personalName, int minLength, int maxLength) {
    this.field = field;
    this.username = username;
    this.personalName = personalName;
    this.minLength = minLength;
    this.maxLength = maxLength;
  }

  /**
   * @return null when the value passes, else what is wrong with it
   */
  public String validate(Locale locale, String value) {
    if (value == null || value.isBlank()) {
      return field + " must not be blank";
    }
    if (value.length() < minLength || value.length() > maxLength) {
      return field + " must have between " + minLength + " and " + maxLength + " characters";
    }
    if (username && !USERNAME.matcher(value).matches()) {
      return field + " must start with a lowercase letter and hold only lowercase letters, digits, '.', '_' or '-'";
    }
    if (personalName && !PERSONAL_NAME.matcher(value).matches()) {
      return field + " may hold only letters, spaces, apostrophes and hyphens";
    }
    return null;
  }
}
