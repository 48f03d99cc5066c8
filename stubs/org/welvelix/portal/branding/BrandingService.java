// Stand-in for the portal's branding service: the company name that the configuration sets.
package org.welvelix.portal.branding;

public class BrandingService {

  private final String companyName;

  public BrandingService(String companyName) {
    this.companyName = companyName;
  }

  public String getCompanyName() {
    return companyName;
  }
}
