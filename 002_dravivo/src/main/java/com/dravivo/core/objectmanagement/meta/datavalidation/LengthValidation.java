/*
 * Checks that a value's text form is no longer than maxLength characters, with null values
 * passing.
 */
package com.dravivo.core.objectmanagement.meta.datavalidation;

import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.util.bigdecimal.BigDecimalFormatter;

import java.math.BigDecimal;

public class LengthValidation extends DataValidation
{
	private int maxLength;

	public LengthValidation() {
		this.setType("Length");
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	@Override
	public boolean isValid(IContext context, IDravivoObject dravivoObject, Object value) {
		if (value == null) {
			return true;
		}
		return withinMaxLength(this.getMetaPrimitive().getType(), value, this.getMaxLength());
	}

	/**
	 * The comparison is inclusive, so with maxLength 5 the text "12345" passes and "123456" fails.
	 */
	private static boolean withinMaxLength(IMetaPrimitive.PrimitiveType attributeType, Object value, int maxLength) {
		return asString(attributeType, value).length() <= maxLength;
	}

	/**
	 * The value is converted through the attribute type first, and only a BigDecimal result gets
	 * the plain-string formatting shown below.
	 */
	private static String asString(IMetaPrimitive.PrimitiveType attributeType, Object value) {
		if (value == null) {
			return "";
		}

		Object valueAsType = attributeType.valueOf(value);

		if (valueAsType instanceof BigDecimal) {
			// BigDecimal values should not include scientific notation
			return BigDecimalFormatter.stripTrailingZeros((BigDecimal) valueAsType).toPlainString();
		}

		// Other types are measured on String.valueOf of the original value, not of the converted
		// one.
		return String.valueOf(value);
	}
}
