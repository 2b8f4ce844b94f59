/*
 * Converts between text and a Double for a floating-point member: parsing reads a comma as the
 * decimal point and refuses NaN and infinities, and printing rounds to fifteen significant digits
 * under the project's decimal rounding mode before stripTrailingZeros and toPlainString.
 */
package com.dravivo.core.objectmanagement.member;

import com.dravivo.core.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.util.bigdecimal.BigDecimalFormatter$;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public class DravivoFloat extends DravivoObjectMemberImpl<Double> {

	private static final long serialVersionUID = -3493707669358880362L;

	private static final int FIFTEEN = 15;

	public DravivoFloat(String name) {
		super(name);
	}

	public DravivoFloat(final String name, final boolean dirty, final String value) {
		super(name, dirty, value);
	}
	
	@Override
	public Double getValueFromString(final String value) {
		if(value == null)
			throw new IllegalArgumentException("Float string value should not be null");
		
		// Empty text means the member has no value, so null is returned rather than zero.
		if(value.isEmpty())
			return null;

		// Every comma becomes a dot, so "2,25" parses as 2.25, while "1,000.5" becomes "1.000.5",
		// which Double.parseDouble refuses with NumberFormatException.
		final String valueWithDotFollowingDecimals = value.contains(",")? value.replace(",", ".") : value;			
		
		// Non-numeric text throws NumberFormatException; "NaN" and infinities parse and are rejected
		// below.
		final double asFloat = Double.parseDouble(valueWithDotFollowingDecimals);
		
		if(Double.isNaN(asFloat) || Double.isInfinite(asFloat))
			throw new IllegalArgumentException("Float string value should not be NaN or infinite");
		
		return Double.valueOf(asFloat);
	}


	@Override
	public void parseInitialValueFromString(String value) {
		// Goes through the same parsing, so the initial value obeys the same null, empty and NaN
		// rules.
		setInitialValue(getValueFromString(value));
	}
	
	@Override
	public String parseValueToString(IContext context) {
		Double value = getValue(context);
		
		MathContext mathContext = new MathContext(FIFTEEN, getRoundingMode());
		
		// BigDecimalFormatter$.MODULE$ is the Scala singleton instance; toPlainString never uses
		// exponent notation, so 1.0E20 prints as 100000000000000000000.
		return value != null ? BigDecimalFormatter$.MODULE$.stripTrailingZeros(new BigDecimal(value.toString()).round(mathContext)).toPlainString() : "";
	}
	
	protected RoundingMode getRoundingMode() {
		return getComponent().projectStore().getProjectSettings().getDecimalRoundingMode();
	}
	
}
