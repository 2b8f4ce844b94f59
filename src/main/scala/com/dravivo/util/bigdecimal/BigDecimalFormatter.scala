package com.dravivo.util.bigdecimal

import java.math.BigDecimal

/**
 * Formatting help for decimal values.
 */
object BigDecimalFormatter {

  /**
   * Drops trailing zeros of the fraction. A zero of any scale becomes plain 0, which
   * BigDecimal.stripTrailingZeros leaves as it is (0.000 stays 0.000 before Java 8). Null stays null.
   */
  def stripTrailingZeros(value: BigDecimal): BigDecimal =
    if (value == null) null
    else if (value.signum == 0) BigDecimal.ZERO
    else value.stripTrailingZeros
}
