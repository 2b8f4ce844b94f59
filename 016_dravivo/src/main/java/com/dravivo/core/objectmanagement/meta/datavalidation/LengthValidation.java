/*
 * Rejects a member value whose text form is longer than maxLength, while null values always pass.
 * The text form comes from asString, and the type label is "Length".
 */
package com.dravivo.core.objectmanagement.meta.datavalidation;

import com.dravivo.core.objectmanagement.meta.metamodel.MetaPrimitiveRegistry;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.util.bigdecimal.BigDecimalFormatter;

import java.math.BigDecimal;

public class LengthValidation extends DataValidation {

	private int maxLength;
	
	public LengthValidation() {
		super();
		setType("Length");
	}
	
	/**
	 * Calls this() first so the "Length" type label is set before the key and limit.
	 */
	public LengthValidation(String i18nMessageKey, int maxLength) {
		this();
		
		setI18NMessageKey(i18nMessageKey);
		this.maxLength = maxLength;
	}
	
	public int getMaxLength() {
		return maxLength;
	}
	
	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	/**
	 * Needs setMetaPrimitive to have been called, because the primitive's type chooses how the
	 * value is turned into text.
	 */
	@Override
	public boolean isValid(IContext context, IDravivoObject object, Object value) {
		if (value == null)
			return true;
		
		return withinMaxLength(getMetaPrimitive().getType(), value, getMaxLength());
	}

	private static boolean withinMaxLength(IMetaPrimitive.PrimitiveType primitiveType, Object value, int maxLength) {
		return asString(primitiveType, value).length() <= maxLength;
	}
	
	/**
	 * If the handler for the primitive type yields a BigDecimal, it is measured via toPlainString,
	 * which never uses exponent notation. Any other value is measured through String.valueOf of
	 * the original value, not the converted one.
	 */
	private static String asString(IMetaPrimitive.PrimitiveType primitiveType, Object value) {
		if (value == null)
			return "";
		
		Object valueOf = MetaPrimitiveRegistry.findHandler(primitiveType).valueOf(value);
		
		if (valueOf instanceof BigDecimal)
			return BigDecimalFormatter.stripTrailingZeros((BigDecimal) valueOf).toPlainString();
		else
			return String.valueOf(value);
	}
}
