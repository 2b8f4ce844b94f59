/*
 * Tells which fields of a ParameterValue hold the parameter's data.
 */
package com.dravivo;

public enum ParameterType {
  COMMON, RANGE, COLLECTION;

  private ParameterType() {
  }
}
