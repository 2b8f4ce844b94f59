package com.dravivo;

/**
 * DatePart pieces, used for date functions.
 */
public enum DatePart
{
  /**
   * The order of the constants defines ordinal values.
   */
  YEAR, QUARTER, MONTH, DAYOFYEAR, DAY, WEEK, WEEKDAY, HOUR, MINUTE, SECOND, MILLISECOND
}
