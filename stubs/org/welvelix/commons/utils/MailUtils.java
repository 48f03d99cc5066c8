// Stand-in for the platform's commons: the portal's e-mail sender, read from system properties.
package org.welvelix.commons.utils;

public final class MailUtils {

  private MailUtils() {
  }

  /**
   * @return the system property "mail.sender.name"
   */
  public static String getSenderName() {
    return System.getProperty("mail.sender.name");
  }

  /**
   * @return the system property "mail.sender.email"
   */
  public static String getSenderEmail() {
    return System.getProperty("mail.sender.email");
  }
}
