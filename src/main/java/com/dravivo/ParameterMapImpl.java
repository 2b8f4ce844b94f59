/*
 * Collects named request parameters in a map that is created on the first put. Each value is
 * wrapped as a single-value, range or collection ParameterValue, and a later put under the same
 * key replaces the earlier entry.
 */
package com.dravivo;

import com.dravivo.systemwideinterfaces.connectionbus.requests.IParameterMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParameterMapImpl implements IParameterMap {
  private Map<String, ParameterValue> parameters;

  public ParameterMapImpl() {
  }

  /**
   * Returns null for an unknown key and also before anything has been put, since the map is still
   * null then.
   */
  public ParameterValue getParameter(String key) {
    return parameters != null ? parameters.get(key) : null;
  }

  @Override
  public void put(String key, Object value) {
    if (parameters == null) {
      parameters = new HashMap<>();
    }
    // Because value is typed Object, the single-value constructor is chosen even when a List is
    // passed, so the parameter is stored as COMMON; only putCollection gives the COLLECTION shape.
    parameters.put(key, new ParameterValue(value));
  }

  @Override
  public void putRange(String key, Object min, Object max) {
    if (parameters == null) {
      parameters = new HashMap<>();
    }
    parameters.put(key, new ParameterValue(min, max));
  }

  @Override
  public void putCollection(String key, List<?> values) {
    if (parameters == null) {
      parameters = new HashMap<>();
    }
    parameters.put(key, new ParameterValue(new ArrayList<Object>(values)));
  }


}
