/*
 * Converts between text and a Double for a deprecated currency member: text parses with a comma
 * read as the decimal point, and a stored value prints rounded to fifteen significant digits under
 * the project's decimal rounding mode.
 */
package com.dravivo.core.objectmanagement.member;

import com.dravivo.core.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.util.bigdecimal.BigDecimalFormatter;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

@Deprecated
public class DravivoCurrency extends DravivoObjectMemberImpl<Double> {

	private static final long serialVersionUID = -3656936505802019374L;

	/**
	 * Precision given to MathContext, so printed values keep at most fifteen significant digits.
	 */
	private static final int FIFTEEN = 15;


	public DravivoCurrency(String name) {
		super(name);
	}

	public DravivoCurrency(final String name, final boolean dirty, final String value) {
		super(name, dirty, value);
	}
	
	@Override
	public Double getValueFromString(final String value) {
		if(value == null)
			throw new IllegalArgumentException("Currency string value should not be null");
		
		// An empty string stands for no value and yields null, while null input is rejected above.
		if(value.isEmpty())
			return null;

		// Every comma becomes a dot, so "1,5" parses as 1.5.
		final String valueWithDotFollowingDecimals = value.contains(",")? value.replace(",", ".") : value;			
		
		// Throws NumberFormatException for text that is not a number; "NaN" and infinities parse and
		// are rejected below.
		final double asFloat = Double.parseDouble(valueWithDotFollowingDecimals);
		
		if(Double.isNaN(asFloat) || Double.isInfinite(asFloat))
			throw new IllegalArgumentException("Float string value should not be NaN or infinite");
		
		return Double.valueOf(asFloat);
	}


	@Override
	public void parseInitialValueFromString(String value) {
		setInitialValue(getValueFromString(value));
	}
	
	@Override
	public String parseValueToString(IContext context) {
		Double value = getValue(context);
		
		MathContext mathContext = new MathContext(FIFTEEN, getRoundingMode());
		
		// The Double's shortest decimal text is rounded: 0.30000000000000004 has seventeen
		// significant digits and rounds to 0.300000000000000 before stripTrailingZeros and
		// toPlainString; a null value prints as "".
		return value != null ? BigDecimalFormatter.stripTrailingZeros(new BigDecimal(value.toString()).round(mathContext)).toPlainString() : "";
	}
	
	/**
	 * Read through the component's project settings on every call rather than cached in this
	 * member.
	 */
	protected RoundingMode getRoundingMode() {
		return getComponent().projectStore().getProjectSettings().getDecimalRoundingMode();
	}
	
}
