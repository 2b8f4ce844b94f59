/*
 * Parses and formats the Double value of a float member in the same way as the currency member.
 * Text input may use a comma or a dot as the decimal separator and must give a finite number;
 * output is rounded to 15 significant digits with the project's rounding mode and printed without
 * an exponent or trailing zeros.
 */
package com.dravivo.core.objectmanagement.member;

import com.dravivo.core.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.core.objectmanagement.member.DravivoFloat;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.util.bigdecimal.BigDecimalFormatter$;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * 
 * Implementation of Float member.
 * 
 */
@SuppressWarnings("PMD.MissingStaticMethodInNonInstantiatableClass")
@Deprecated
public class DravivoFloatImpl extends DravivoObjectMemberImpl<Double> implements DravivoFloat {

	private static final long serialVersionUID = -3493707669358880362L;
	private static final int FIFTEEN = 15;

	public DravivoFloatImpl(String memberName) {
		super(memberName);
	}

	public DravivoFloatImpl(String memberName, boolean virtual, String defaultValue) {
		super(memberName, virtual, defaultValue);
	}

	public DravivoFloatImpl(IMetaPrimitive metaPrimitive) {
		super(metaPrimitive);
	}

	@Override
	public Double getValueFromString(String stringValue){
		// Empty or null text means no value rather than zero.
		if (stringValue == null || stringValue.isEmpty())
			return null;

		if(stringValue.contains(",")) {
			stringValue = stringValue.replace(",", ".");
		}

		// Malformed text, such as two separators left after comma replacement, throws
		// NumberFormatException here.
		double val = Double.parseDouble(stringValue);

		if(Double.isNaN(val) || Double.isInfinite(val))
			throw new IllegalArgumentException("Float string value should not be NaN or infinite");

		return Double.valueOf(val);
	}

	@Override
	public void parseInitialValueFromString(String defaultValueAsString) {
		setInitialValue(getValueFromString(defaultValueAsString));
	}

	@Override
    public String parseValueToString(IContext context) {

		Object value =  getValue(context);

		// Precision counts significant digits, not decimal places: 123456.789 keeps all of its
		// digits, while a 17-digit value loses its last two.
		MathContext mathContext = new MathContext(FIFTEEN, getRoundingMode());

		String result = value != null ? BigDecimalFormatter$.MODULE$.stripTrailingZeros(new BigDecimal(value.toString()).round(mathContext)).toPlainString() : "";
		return result;
	}

	/**
	 * Read on each formatting call, so a change to the project settings applies to the next string
	 * produced.
	 */
	protected RoundingMode getRoundingMode() {
		return getComponent().projectStore().getProjectSettings().getModelSettings().getDecimalRoundingMode();
	}

}
