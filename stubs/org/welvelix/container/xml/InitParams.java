// Stand-in for the platform's container: the parameters that the configuration hands a service.
package org.welvelix.container.xml;

import java.util.HashMap;
import java.util.Map;

public class InitParams {

  private final Map<String, ValueParam> params = new HashMap<>();

  public void addParameter(ValueParam param) {
    params.put(param.getName(), param);
  }

  /**
   * @return the parameter of that name, or null
   */
  public ValueParam getValueParam(String name) {
    return params.get(name);
  }
}
