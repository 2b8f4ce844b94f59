/*
 * A text builder that also collects parameter values, in the order added, alongside the SQL it
 * holds.
 */
package com.dravivo;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.text.StrBuilder;

public class SqlBuilder extends StrBuilder {

  public List<ObjectValue> getParameters() {
    return parameters;
  }

  private List<ObjectValue> parameters = new ArrayList<ObjectValue>();

  public void addParameter(ObjectValue value) {
    this.parameters.add(value);
  }
}
