/*
 * Decimal object member whose value is a java.math.BigDecimal, with text parsing and text
 * formatting. The auxiliary constructors call the primary one, either from a bare name (not
 * virtual, no action name) or from a metadata primitive. Text is parsed with comma accepted as the
 * decimal separator, and values are written back in plain notation after trailing zeros are
 * stripped.
 */
package com.dravivo.core.objectmanagement.member.internal

import java.math.BigDecimal

import com.dravivo.core.objectmanagement.DravivoObjectMemberImpl
import com.dravivo.core.objectmanagement.member.DravivoDecimal
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.util.bigdecimal.BigDecimalFormatter

class DravivoDecimalImpl(name: String, isVirtual: Boolean, virtualActionName: String) extends DravivoObjectMemberImpl[BigDecimal](name, isVirtual, virtualActionName) with DravivoDecimal {

  def this(name: String) {
    this(name, false, null)
  }

  def this(primitive: IMetaPrimitive) {
    this(primitive.getName, primitive.isVirtual, primitive.getVirtualActionName)
  }

  /**
   * Adds nothing and just delegates to the parent's setValue.
   */
  override def setValue(context: IContext, value: BigDecimal, performValidation: Boolean): Unit = {
    super.setValue(context, value, performValidation)
  }

  override def parseInitialValueFromString(s: String): Unit = {
    // The initial value follows the same parsing rules, so an empty string gives a null initial
    // value.
    setInitialValue(getValueFromString(s))
  }

  override def getValueFromString(s: String): BigDecimal = {
    require(s != null, "Decimal string value should not be null.")

    if (s.isEmpty) null
    else {
      // Every comma is replaced, so "3,14" parses as 3.14, while "1,000,5" becomes "1.000.5" and
      // the BigDecimal constructor throws NumberFormatException.
      val dottedString = if (s.contains(',')) s.replace(",", ".") else s
      new BigDecimal(dottedString)
    }
  }

  override def parseValueToString(context: IContext): String = {
    val value = getValue(context)

    // BigDecimal.toString() does not suit our needs so use .toPlainString() which is verbose but avoids
    // scientific representation of big values like 1E+3
    // A null value is written as an empty string.
    if (value == null) "" else BigDecimalFormatter.stripTrailingZeros(value).toPlainString
  }
}
