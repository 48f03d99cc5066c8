// Stand-in for the platform's resources: one locale the portal offers.
package org.welvelix.services.resources;

public class LocaleConfig {

  private final String localeName;

  public LocaleConfig(String localeName) {
    this.localeName = localeName;
  }

  /**
   * @return the language code, such as "en"
   */
  public String getLocaleName() {
    return localeName;
  }
}
