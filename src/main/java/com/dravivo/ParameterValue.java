/*
 * Holds one request parameter in one of three shapes, recorded in its ParameterType: a single
 * value, a list, or a range whose open ends are stored as null. Only the fields of the chosen
 * shape are set and the others stay null, so callers read getType first to know which getter
 * applies.
 */
package com.dravivo;

import java.util.List;

public class ParameterValue {
  private ParameterType type;
  private Object value;
  private List<Object> collectionValue;
  private Object rangeStart;
  private Object rangeEnd;

  public ParameterValue(Object value) {
    this.value = value;
    type = ParameterType.COMMON;
  }

  public ParameterValue(List<Object> value) {
    this.collectionValue = value;
    type = ParameterType.COLLECTION;
  }

  public ParameterValue(Object rangeStart, Object rangeEnd) {
    // A minimum or maximum at the extreme value of its type means no bound and is stored as null.
    if ((!(rangeStart instanceof Double) || !rangeStart.equals(Double.NEGATIVE_INFINITY)) && (!(rangeStart instanceof Float)
        || !rangeStart.equals(Float.NEGATIVE_INFINITY)) && (!(rangeStart instanceof Long) || !rangeStart.equals(Long.MIN_VALUE)) && (!(rangeStart instanceof Integer)
        || !rangeStart.equals(Integer.MIN_VALUE))) {
    } else {
      // Matching is by boxed type. An Integer start of Integer.MIN_VALUE becomes null, but a Long
      // start with that same number is kept, because only Long.MIN_VALUE counts for a Long; types
      // such as BigDecimal are never cleared.
      rangeStart = null;
    }

    if ((!(rangeEnd instanceof Double) || !rangeEnd.equals(Double.POSITIVE_INFINITY)) && (!(rangeEnd instanceof Float)
        || !rangeEnd.equals(Float.POSITIVE_INFINITY)) && (!(rangeEnd instanceof Long) || !rangeEnd.equals(Long.MAX_VALUE)) && (!(rangeEnd instanceof Integer)
        || !rangeEnd.equals(Integer.MAX_VALUE))) {
    } else {
      // Likewise, a Double end of Double.POSITIVE_INFINITY becomes null, while a Double end of
      // Double.MAX_VALUE stays as given.
      rangeEnd = null;
    }

    this.rangeStart = rangeStart;
    this.rangeEnd = rangeEnd;
    type = ParameterType.RANGE;
  }

  public final Object getValue() {
    return value;
  }

  public final List<Object> getCollectionValue() {
    return collectionValue;
  }

  public final Object getRangeStart() {
    return rangeStart;
  }

  public final Object getRangeEnd() {
    return rangeEnd;
  }

  public final ParameterType getType() {
    return type;
  }

}
