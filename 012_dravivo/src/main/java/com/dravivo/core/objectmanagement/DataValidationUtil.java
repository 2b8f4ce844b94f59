/*
 * Checks a value about to be set on an object member against every data validation rule that the
 * member's meta object defines. If any rules fail, it throws one DataValidationRuntimeException
 * that lists the localized message of each failing rule. validateObjectMember works out the kind
 * of each rule and fetches comparison bounds, either as literal values or from other attributes of
 * the same object. It then hands the comparison to private helpers chosen by the member's
 * primitive type. Numbers compare as long or double, dates by epoch milliseconds and strings
 * lexicographically. A bound that cannot be parsed as a number counts as satisfied. The rounding
 * context built in the constructor is used only by the length check of decimal values.
 */
package com.dravivo.core.objectmanagement;

import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.objectmanagement.member.DravivoHashString;
import com.dravivo.core.objectmanagement.meta.datavalidation.DataValidation;
import com.dravivo.core.objectmanagement.meta.datavalidation.EqualsToValidation;
import com.dravivo.core.objectmanagement.meta.datavalidation.LengthValidation;
import com.dravivo.core.objectmanagement.meta.datavalidation.RangeValidation;
import com.dravivo.core.objectmanagement.meta.datavalidation.RegExValidation;
import com.dravivo.core.objectmanagement.meta.datavalidation.RequiredValidation;
import com.dravivo.core.util.DataType;
import com.dravivo.model.domainmodels.ModelRangeType;
import com.dravivo.systemwideinterfaces.core.DataValidationRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType;
import com.dravivo.util.paths.AttributePath;
import com.dravivo.util.paths.Paths;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class DataValidationUtil {

	/**
	 * Number of significant digits kept when decimal values are rounded before their length is
	 * measured.
	 */
	public static final int FIFTEEN = 15;
	/**
	 * Uses FIFTEEN digits with the project's decimal rounding mode, read once in the constructor,
	 * so a later change to that setting does not reach an existing instance.
	 */
	private final MathContext mc;
	private final LocalComponent component;

	public DataValidationUtil(LocalComponent component) {
		this.component = component;
		this.mc = new MathContext(FIFTEEN, component.projectStore().getProjectSettings().getDecimalRoundingMode());
	}

	@SuppressWarnings("unchecked")
	public void validateObjectMember(IContext context, IDravivoObject object, IDravivoObjectMember<?> member,
			Object value) {
		// Rules are looked up by member name; a null list means the member has no rules and
		// nothing is checked.
		List<DataValidation<? extends IMetaPrimitive>> dataValidations = (List<DataValidation<? extends IMetaPrimitive>>) object
				.getMetaObject().getDataValidationsByMember(member.getName());
		if (dataValidations == null)
			return;
		// The list is created on the first failure, so a null list after the loop means every rule
		// passed. All failures are gathered before throwing, so the caller sees every broken rule
		// at once instead of only the first.
		List<String> dataValidationViolations = null;
		for (DataValidation<? extends IMetaPrimitive> dataValidation : dataValidations) {
			boolean isviolated = false;
			IMetaPrimitive meta = dataValidation.getMetaPrimitive();
			// Hashed strings are checked on their plain text, not on the stored hash; the
			// reassigned value stays in place for the remaining iterations, so later rules for
			// this member also see the unhashed text.
			if (meta.getType() == IMetaPrimitive.PrimitiveType.HashString) {
				//only validate unhashed value, and only if it has changed or when the object is new
				if (member.getState() != IDravivoObjectMember.MemberState.CHANGED && !object.isNew()) {
					continue;
				}
				value = ((DravivoHashString) member).getUnhashedValue(context);
			}
			// Rule kinds are chosen by exact class, so a subclass of one of these validation
			// classes matches no branch and is never reported as violated.
			if (dataValidation.getClass().equals(RequiredValidation.class)) {
				// A value counts as missing when it is null or its string form is blank: "  "
				// fails, while "0" or false pass.
				if (value == null) {
					isviolated = true;
				}
				else if (value.toString().trim().isEmpty()) {
					isviolated = true;
				}
			}
			else if (dataValidation.getClass().equals(EqualsToValidation.class)) {
				// Except for Required, every rule skips a null value, so emptiness is left to a
				// separate Required rule.
				if (value == null) {
					continue;
				}
				EqualsToValidation evm = (EqualsToValidation) dataValidation;
				Object compare = "";
				// The comparison value is either a literal from the rule or the current value of
				// another attribute of the same object, taken from the attribute-name part of the
				// configured path.
				if (evm.useValue()) {
					compare = evm.getEqualsToValue();
				}
				else {
					compare = object.getValue(context,
							Paths.getAttributeName(evm.getEqualsToAttributeAsString()));
				}
				if (!this.isEqual(value, compare, meta.getType())) {
					isviolated = true;
				}
			}
			else if (dataValidation.getClass().equals(LengthValidation.class)) {
				LengthValidation lvm = (LengthValidation) dataValidation;
				if (value == null) {  // a null value is ok
					continue;
				}
				if (!this.withinMaxLength(meta.getType(), value, lvm.getMaxLength(), mc)) {
					isviolated = true;
				}
			}
			else if (dataValidation.getClass().equals(RangeValidation.class)) {
				if (value == null) {
					continue;
				}
				RangeValidation rvm = (RangeValidation) dataValidation;
				ModelRangeType rangeType = rvm.getRangeType();
				PrimitiveType type = meta.getType();
				// A bound that the range type does not use stays an empty string and is not read
				// by the helper that is chosen.
				Object minvalue = "";
				Object maxvalue = "";

				if (rangeType == ModelRangeType.GREATERTHANOREQUALTO || rangeType == ModelRangeType.BETWEEN) {
					if (rvm.useMinValue()) {
						minvalue = rvm.getMinValue();
					}
					else {
						minvalue = object.getValue(context,
								Paths.getAttributeName(rvm.getMinAttributeAsString()));
					}
				}
				if (rangeType == ModelRangeType.SMALLERTHANOREQUALTO || rangeType == ModelRangeType.BETWEEN) {
					if (rvm.useMaxValue()) {
						maxvalue = rvm.getMaxValue();
					}
					else {
						maxvalue = object.getValue(context,
								new AttributePath(rvm.getMaxAttributeAsString()).getAttributeName());
					}
				}
				// Range types other than these three leave isviolated false, so the rule passes.
				switch (rangeType) {
				case GREATERTHANOREQUALTO:
					if (!this.isGreaterThan(value, minvalue, type)) {
						isviolated = true;
					}
					break;
				case SMALLERTHANOREQUALTO:
					if (!this.isSmallerThan(value, maxvalue, type)) {
						isviolated = true;
					}
					break;
				case BETWEEN:
					if (!this.isInBetween(value, minvalue, maxvalue, type)) {
						isviolated = true;
					}
					break;
				}
			}
			else if (dataValidation.getClass().equals(RegExValidation.class)) {
				RegExValidation rvm = (RegExValidation) dataValidation;
				if (value == null) {
					continue;
				}
				// Non-string values are matched through their string form, e.g. the Integer 42 as
				// "42"; Pattern.matches requires the whole string to match, not just part of it.
				if (!matchesPattern(String.valueOf(value), rvm.getRegexExpression())) {
					isviolated = true;
				}
			}

			if (isviolated) {
				if (dataValidationViolations == null) {
					dataValidationViolations = new ArrayList<String>();
				}
				// Each failing rule contributes its message key translated in the given context.
				dataValidationViolations.add(component.core().getInternationalizedString(context, dataValidation.getI18NMessageKey()));
			}
		}
		if (dataValidationViolations != null) {
			throw new DataValidationRuntimeException(StringUtils.join(dataValidationViolations.toArray(), "; "));
		}
	}

	/**
	 * Floats and currency count as equal within 1e-7, e.g. 0.30000000000000004 equals "0.3".
	 * Integer types compare exactly, dates by milliseconds, and booleans through
	 * Boolean.parseBoolean, so any text other than "true" in any case reads as false. Other types
	 * use equals. A comparison value that does not parse as a number, including null read as
	 * "null", returns true, and so does a CoreRuntimeException from DataType.parseDate, so the
	 * rule passes.
	 */
	private boolean isEqual(Object value, Object compare, PrimitiveType type) {
		boolean isEqual = true;
		if (type == PrimitiveType.Currency || type == PrimitiveType.Float) {
			Number number = (Number) value;
			Double d = 0d;
			try {
				d = Double.parseDouble(String.valueOf(compare));
				isEqual = Math.abs(d - number.doubleValue()) < 0.0000001;
			}
			catch (NumberFormatException e) {
				return true;
			}
		}
		else if (type == PrimitiveType.AutoNumber || type == PrimitiveType.Integer || type == PrimitiveType.Long) {
			Number number = (Number) value;
			long l = 0;
			try {
				l = Long.parseLong(String.valueOf(compare));
				isEqual = l == number.longValue();
			}
			catch (NumberFormatException e) {
				return true;
			}
		}
		else if (type == PrimitiveType.DateTime) {
			Date date = (Date) value;

			try {
				Date compareDate = compare instanceof Date ? (Date) compare : DataType.parseDate(String
						.valueOf(compare));
				isEqual = compareDate.getTime() == date.getTime();
			}
			catch (CoreRuntimeException e) {
				return true;
			}
		}
		else if (type == PrimitiveType.Boolean) {
			try {
				isEqual = ((Boolean) value).equals(Boolean.parseBoolean(String.valueOf(compare)));
			}
			catch (CoreRuntimeException e) {
				return true;
			}
		}
		else {
			isEqual = value.equals(compare);
		}
		return isEqual;
	}

	/**
	 * Decimal values are rounded to 15 significant digits, stripped of trailing zeros and written
	 * without an exponent before being measured. For example, the Double 1.0E10 becomes
	 * "10000000000" (11 chars) and 12.500 becomes "12.5" (4 chars). Other types use their plain
	 * string form, so the Integer -12345 has length 6 because the sign counts.
	 */
	private static boolean withinMaxLength(PrimitiveType type, Object value, int length, MathContext mc) {
		String s;
		if (type == PrimitiveType.Currency || type == PrimitiveType.Float) {
			if (value != null) {
				BigDecimal bd = new BigDecimal(value.toString());
				bd = bd.round(mc);
				bd = bd.stripTrailingZeros();
				s = bd.toPlainString();
			}
			else {
				s = "";
			}
		}
		else {
			s = String.valueOf(value);
		}
		return s.length() <= length;
	}

	/**
	 * Compiles the regular expression anew on every call.
	 */
	private boolean matchesPattern(String value, String regex) {
		return Pattern.matches(regex, value);
	}

	/**
	 * Checks if the given value is in the range described by the given min and max value. Returns false if either
	 * bound is null.
	 */
	private boolean isInBetween(Object value, Object minvalue, Object maxvalue, PrimitiveType type) {
		// Both ends are inclusive: the Integer 5 with bounds "1" and "10" passes, and 11 fails.
		// Types without a branch here, such as Boolean, keep true and pass, as does a bound that
		// cannot be parsed.
		boolean isInBetween = true;
		if (minvalue == null || maxvalue == null)
			return false;

		if (type == PrimitiveType.AutoNumber || type == PrimitiveType.Integer || type == PrimitiveType.Long) {
			Number number = (Number) value;
			long l = 0;
			long minIntValue = 0;
			long maxIntValue = 0;
			try {
				minIntValue = Long.parseLong(String.valueOf(minvalue));
				maxIntValue = Long.parseLong(String.valueOf(maxvalue));
				l = number.longValue();
				isInBetween = l >= minIntValue && l <= maxIntValue;
			}
			catch (NumberFormatException e) {
				return true;
			}
		}
		else if (type == PrimitiveType.Float || type == PrimitiveType.Currency) {
			double d = 0;
			double minDoubleValue = 0;
			double maxDoubleValue = 0;
			try {
				Number number = (Number) value;
				minDoubleValue = Double.parseDouble(String.valueOf(minvalue));
				maxDoubleValue = Double.parseDouble(String.valueOf(maxvalue));
				d = number.doubleValue();
				isInBetween = d >= minDoubleValue && d <= maxDoubleValue;
			}
			catch (NumberFormatException e) {
				return true;
			}
		}
		else if (type == PrimitiveType.DateTime) {
			Date date = (Date) value;

			try {
				Date minDateValue = minvalue instanceof Date ? (Date) minvalue : DataType.parseDate(String
						.valueOf(minvalue));
				Date maxDateValue = maxvalue instanceof Date ? (Date) maxvalue : DataType.parseDate(String
						.valueOf(maxvalue));
				isInBetween = (date.getTime() >= minDateValue.getTime() && date.getTime() <= maxDateValue.getTime());
			}
			catch (CoreRuntimeException e) {
				return true;
			}
		}
		else if (type == PrimitiveType.String) {
			// Strings compare by UTF-16 code units, so "B" sorts before "a", and "apple" lies
			// between "a" and "b".
			String str = (String) value;
			String minStr = (String) minvalue;
			String maxStr = (String) maxvalue;
			isInBetween = str.compareTo(minStr) >= 0 && str.compareTo(maxStr) <= 0;
		}
		return isInBetween;
	}

	/**
	 * Checks if the current value is greater than or equal to the given min value
	 */
	@SuppressWarnings("boxing")
	private boolean isGreaterThan(Object value, Object minvalue, PrimitiveType type) {
		boolean isGreaterThan = true;
		if (minvalue == null)
			return false;

		if (type == PrimitiveType.AutoNumber || type == PrimitiveType.Long || type == PrimitiveType.Integer) {
			Number number = (Number) value;
			long minIntValue = 0;
			try {
				minIntValue = Long.parseLong(String.valueOf(minvalue));
				isGreaterThan = number.longValue() >= minIntValue;
			}
			catch (NumberFormatException e) {
				return true;
			}
		}
		else if (type == PrimitiveType.Float || type == PrimitiveType.Currency) {
			Double minDoubleValue = 0d;
			try {
				Number number = (Number) value;
				minDoubleValue = Double.parseDouble(String.valueOf(minvalue));

				isGreaterThan = number.doubleValue() >= minDoubleValue.doubleValue();
			}
			catch (NumberFormatException e) {
				return true;
			}
		}
		else if (type == PrimitiveType.DateTime) {
			Date date = (Date) value;

			try {
				Date minDateValue = minvalue instanceof Date ? (Date) minvalue : DataType.parseDate(String
						.valueOf(minvalue));
				if (date.getTime() >= minDateValue.getTime()) {
					isGreaterThan = true;
				}
				else {
					isGreaterThan = false;
				}
			}
			catch (CoreRuntimeException e) {
				return true;
			}
		}
		else if (type == PrimitiveType.String) {
			String str = (String) value;
			String minStr = (String) minvalue;
			isGreaterThan = str.compareTo(minStr) >= 0;
		}
		return isGreaterThan;
	}

	/**
	 * Checks if the current value is smaller than or equal to the given max value
	 */
	@SuppressWarnings("boxing")
	private boolean isSmallerThan(Object value, Object maxvalue, PrimitiveType type) {
		boolean isSmallerThan = true;
		if (maxvalue == null)
			return false;

		if (type == PrimitiveType.AutoNumber || type == PrimitiveType.Long || type == PrimitiveType.Integer) {
			Number number = (Number) value;
			long maxIntValue;
			try {
				maxIntValue = Long.parseLong(String.valueOf(maxvalue));
				isSmallerThan = number.longValue() <= maxIntValue;
			}
			catch (NumberFormatException e) {
				return true;
			}
		}
		else if (type == PrimitiveType.Float || type == PrimitiveType.Currency) {
			double maxDoubleValue = 0;
			try {
				Number number = (Number) value;
				maxDoubleValue = Double.parseDouble(String.valueOf(maxvalue));

				isSmallerThan = number.doubleValue() <= maxDoubleValue;
			}
			catch (NumberFormatException e) {
				return true;
			}
		}
		else if (type == PrimitiveType.DateTime) {
			Date date = (Date) value;

			try {
				Date maxDateValue = maxvalue instanceof Date ? (Date) maxvalue : DataType.parseDate(String
						.valueOf(maxvalue));
				if (date.getTime() <= maxDateValue.getTime()) {
					isSmallerThan = true;
				}
				else {
					isSmallerThan = false;
				}
			}
			catch (CoreRuntimeException e) {
				return true;
			}
		}
		else if (type == PrimitiveType.String) {
			String str = (String) value;
			String maxStr = (String) maxvalue;
			isSmallerThan = str.compareTo(maxStr) <= 0;
		}
		return isSmallerThan;
	}
}
