// Stand-in for the platform's resources: labels loaded from the class path with
// java.util.ResourceBundle.
package org.welvelix.services.resources;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

public class ResourceBundleService {

  private final String[] sharedResourceBundleNames;

  /**
   * @param sharedResourceBundleNames the bundles that every page and e-mail may read
   */
  public ResourceBundleService(String... sharedResourceBundleNames) {
    this.sharedResourceBundleNames = sharedResourceBundleNames;
  }

  public String[] getSharedResourceBundleNames() {
    return sharedResourceBundleNames.clone();
  }

  /**
   * @return one bundle holding the labels of all the named bundles for the locale; where two hold
   *         the same key, the first named wins
   */
  public ResourceBundle getResourceBundle(String[] names, Locale locale) {
    Map<String, Object> labels = new HashMap<>();
    for (String name : names) {
      ResourceBundle bundle = ResourceBundle.getBundle(name, locale);
      bundle.keySet().forEach(key -> labels.putIfAbsent(key, bundle.getObject(key)));
    }
    return new ResourceBundle() {
      @Override
      protected Object handleGetObject(String key) {
        return labels.get(key);
      }

      @Override
      public Enumeration<String> getKeys() {
        return Collections.enumeration(labels.keySet());
      }
    };
  }
}
