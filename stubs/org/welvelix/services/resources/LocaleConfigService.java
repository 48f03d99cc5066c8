// Stand-in for the platform's resources: the locales the portal offers, as configured.
package org.welvelix.services.resources;

import java.util.Collection;
import java.util.List;

public class LocaleConfigService {

  private final List<LocaleConfig> localeConfigs;

  public LocaleConfigService(List<LocaleConfig> localeConfigs) {
    this.localeConfigs = localeConfigs;
  }

  public Collection<LocaleConfig> getLocalConfigs() {
    return localeConfigs;
  }
}
