/*
 * Evaluates a call to a built-in function chosen by name. The parser adds argument expressions
 * through addParameter. evaluateExpression first evaluates every argument in order, then a chain
 * of name comparisons picks the implementation: numeric, string, logical, conversion, date or
 * object helpers. All date work goes to the DateTimeFunctionCallEvaluator owned by the node.
 * String functions pass their first argument through parseStringValue, so nulls, identifier
 * carriers, dates and numbers can be used as text. An unrecognised name quietly evaluates to null.
 */
package com.dravivo.languages.expressions;

import com.dravivo.IdentifierCarrier;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

public class FunctionCallExpr extends Expr {
	/**
	 * Argument expressions in call order. addParameter appends to this list and getParameters
	 * returns this same list, so a caller who edits it changes what evaluation, equals and
	 * hashCode see.
	 */
	private final List<Expr> exprParameters = new ArrayList<Expr>();
	private final String functionName;
	/**
	 * Each call node creates its own date-time evaluator in the constructor. Every date function,
	 * and the Date-to-text step in parseStringValue, goes through it.
	 */
	private final DateTimeFunctionCallEvaluator dtfce;

	public FunctionCallExpr(int start, int end, String functionName) {
		super(start, end);
		this.functionName = functionName;
		dtfce = new DateTimeFunctionCallEvaluator();
	}

	public void addParameter(Expr expr) {
		exprParameters.add(expr);
	}

	public List<Expr> getParameters() {
		return exprParameters;
	}

	public String getFunctionName() {
		return functionName;
	}

	@Override
	public Object evaluateExpression(IContext context,
			Map<String, Object> variables) throws Exception {

		Object result = null;
		// Every argument is evaluated up front, left to right, before the name is looked at, so no
		// function here short-circuits. An argument that throws aborts the call whatever the
		// function is, and random still evaluates any arguments it is given.
		List<Object> parameters = evaluateParameters(context, variables,
				exprParameters);

		// Numeric functions

		if (functionName.equals("max")) {
			result = evaluateMax(parameters);
		} else if (functionName.equals("min")) {
			result = evaluateMin(parameters);
		} else if (functionName.equals("abs")) {
			result = evaluateAbs(parameters);
		} else if (functionName.equals("floor")) {
			// floor and ceil require a Double argument and return a Long: floor(2.7) gives 2 and
			// ceil(-2.7) gives -2.
			result = Double.valueOf(Math.floor((Double) parameters.get(0)))
					.longValue();
		} else if (functionName.equals("ceil")) {
			result = Double.valueOf(Math.ceil((Double) parameters.get(0)))
					.longValue();
		} else if (functionName.equals("round")) {
			result = evaluateRound(parameters);
		} else if (functionName.equals("random")) {
			// Math.random returns a double in [0, 1); any arguments are evaluated but ignored.
			result = Math.random();
		} else if (functionName.equals("pow")) {
			// pow always returns a Double, even for whole inputs: pow(2, 3) gives 8.0.
			result = Math.pow(((Number) parameters.get(0)).doubleValue(),
					((Number) parameters.get(1)).doubleValue());
		} else if (functionName.equals("currenciesEqual")
				|| functionName.equals("floatsEqual")) {
			// Both names share one rounding-based comparison; see evaluateDoublesEqual.
			result = evaluateDoublesEqual(parameters);
		}

		// String functions

		else if (functionName.equals("toString")) {
			// parseStringValue turns null into "", so toString(null) yields "" rather than "null".
			result = parseStringValue(context, parameters.get(0));
		} else if (functionName.equals("toUpperCase")) {
			// Case mapping uses the English locale, so the result does not depend on the server's
			// default locale (e.g. the Turkish dotless i).
			result = parseStringValue(context,
					parameters.get(0)).toUpperCase(Locale.ENGLISH);
		} else if (functionName.equals("toLowerCase")) {
			result = parseStringValue(context,
					parameters.get(0)).toLowerCase(Locale.ENGLISH);
		} else if (functionName.equals("trim")) {
			result = parseStringValue(context, parameters.get(0)).trim();
		} else if (functionName.equals("length")) {
			// length counts the characters of the converted text, so length(12345) gives 5.
			result = parseStringValue(context, parameters.get(0)).length();
		} else if (functionName.equals("substring")) {
			result = evaluateSubstring(context, parameters);
		} else if (functionName.equals("startsWith")) {
			// Only the first argument is converted to text; the prefix (or suffix below) must
			// already be a String.
			result = parseStringValue(context, parameters.get(0)).startsWith(
					(String) parameters.get(1));
		} else if (functionName.equals("endsWith")) {
			result = parseStringValue(context, parameters.get(0)).endsWith(
					(String) parameters.get(1));
		} else if (functionName.equals("find")) {
			result = evaluateFind(parameters);
		} else if (functionName.equals("findLast")) {
			result = evaluateFindLast(parameters);
		} else if (functionName.equals("isMatch")) {
			// String.matches needs the whole text to match the regex: isMatch("abc", "b") is
			// false, while isMatch("abc", ".*b.*") is true.
			result = parseStringValue(context, parameters.get(0)).matches(
					(String) parameters.get(1));
		} else if (functionName.equals("replaceAll")) {
			// The second argument is a regex, but the replacement is quoted, so $ and \ in it are
			// literal. replaceAll("a.b", ".", "$") gives "$$$", because "." matches every
			// character.
			result = parseStringValue(context,
					parameters.get(0)).replaceAll(
					(String) parameters.get(1),
					Matcher.quoteReplacement((String) parameters.get(2)));
		} else if (functionName.equals("replaceFirst")) {
			result = parseStringValue(context,
					parameters.get(0)).replaceFirst(
					(String) parameters.get(1),
					Matcher.quoteReplacement((String) parameters.get(2)));
		} else if (functionName.equals("contains")) {
			// Unlike startsWith, both sides go through parseStringValue, so contains(12345, 23) is
			// true.
			result = (parseStringValue(context, parameters.get(0)).contains(parseStringValue(context,
					parameters.get(1))));

			// Logical functions

		} else if (functionName.equals("not")) {
			// Requires a Boolean; a null argument throws NullPointerException when unboxed.
			result = !((Boolean) parameters.get(0));

		}

		// Conversion functions

		else if (functionName.equals("parseInteger")) {
			result = evaluateParseInteger(context, parameters);
		} else if (functionName.equals("parseFloat")) {
			result = evaluateParseFloat(parameters);
		} else if (functionName.equals("formatFloat")) {
			// The value must be a Double; the pattern argument is turned into text with
			// String.valueOf.
			result = evaluateFormatFloat((Double) parameters.get(0),
					String.valueOf(parameters.get(1)));

			// Date functions

		} else if (functionName.equals("dateTime")) {
			// The boolean passed to the evaluator is true exactly for the names ending in UTC.
			result = dtfce.evaluateDateTime(parameters, false, context);
		} else if (functionName.equals("dateTimeUTC")) {
			result = dtfce.evaluateDateTime(parameters, true, context);
		} else if (functionName.equals("parseDateTime")) {
			result = dtfce.evaluateParseDateTime(parameters, false, context);
		} else if (functionName.equals("parseDateTimeUTC")) {
			result = dtfce.evaluateParseDateTime(parameters, true, context);
		} else if (functionName.equals("formatDateTime")) {
			result = dtfce.evaluateFormatDateTime(context, parameters, false);
		} else if (functionName.equals("formatDateTimeUTC")) {
			result = dtfce.evaluateFormatDateTime(context, parameters, true);
		} else if (functionName.equals("formatDate")) {
			result = dtfce.evaluateFormatDate(context, (Date) parameters.get(0),
					false);
		} else if (functionName.equals("formatDateUTC")) {
			result = dtfce.evaluateFormatDate(context, (Date) parameters.get(0),
					true);
		} else if (functionName.equals("formatTime")) {
			result = dtfce.evaluateFormatTime(context, (Date) parameters.get(0),
					false);
		} else if (functionName.equals("formatTimeUTC")) {
			result = dtfce.evaluateFormatTime(context, (Date) parameters.get(0),
					true);
		} else if (functionName.equals("millisecondsBetween")) {
			result = dtfce.evaluateMilliSecondsBetween(parameters);
		} else if (functionName.equals("secondsBetween")) {
			result = dtfce.evaluateSecondsBetween(parameters);
		} else if (functionName.equals("minutesBetween")) {
			result = dtfce.evaluateMinutesBetween(parameters);
		} else if (functionName.equals("hoursBetween")) {
			result = dtfce.evaluateHoursBetween(parameters);
		} else if (functionName.equals("daysBetween")) {
			result = dtfce.evaluateDaysBetween(parameters);
		} else if (functionName.equals("weeksBetween")) {
			result = dtfce.evaluateWeeksBetween(parameters);
		} else if (functionName.equals("addMilliseconds")) {
			result = dtfce.evaluateAddMilliseconds(parameters, context);
		} else if (functionName.equals("addSeconds")) {
			result = dtfce.evaluateAddSeconds(parameters, context);
		} else if (functionName.equals("addMinutes")) {
			result = dtfce.evaluateAddMinutes(parameters, context);
		} else if (functionName.equals("addHours")) {
			result = dtfce.evaluateAddHours(parameters, context);
		} else if (functionName.equals("addDays")) {
			result = dtfce.evaluateAddDays(parameters, false, context);
		} else if (functionName.equals("addDaysUTC")) {
			result = dtfce.evaluateAddDays(parameters, true, context);
		} else if (functionName.equals("addWeeks")) {
			result = dtfce.evaluateAddWeeks(parameters, false, context);
		} else if (functionName.equals("addWeeksUTC")) {
			result = dtfce.evaluateAddWeeks(parameters, true, context);
		} else if (functionName.equals("addMonths")) {
			result = dtfce.evaluateAddMonths(parameters, false, context);
		} else if (functionName.equals("addMonthsUTC")) {
			result = dtfce.evaluateAddMonths(parameters, true, context);
		} else if (functionName.equals("addYears")) {
			result = dtfce.evaluateAddYears(parameters, false, context);
		} else if (functionName.equals("addYearsUTC")) {
			result = dtfce.evaluateAddYears(parameters, true, context);
		} else if (functionName.equals("trimToSeconds")) {
			// The trimTo functions return epoch milliseconds as a long via getTime, not a Date.
			// Only hours, days, months and years have UTC variants.
			result = dtfce.evaluateTrimToSeconds((Date) parameters.get(0),
					false, context).getTime();
		} else if (functionName.equals("trimToMinutes")) {
			result = dtfce.evaluateTrimToMinutes((Date) parameters.get(0),
					false, context).getTime();
		} else if (functionName.equals("trimToHours")) {
			result = dtfce.evaluateTrimToHours((Date) parameters.get(0),
					false, context).getTime();
		} else if (functionName.equals("trimToHoursUTC")) {
			result = dtfce.evaluateTrimToHours((Date) parameters.get(0), true,
					context).getTime();
		} else if (functionName.equals("trimToDays")) {
			result = dtfce.evaluateTrimToDays((Date) parameters.get(0), false,
					context).getTime();
		} else if (functionName.equals("trimToDaysUTC")) {
			result = dtfce.evaluateTrimToDays((Date) parameters.get(0), true,
					context).getTime();
		} else if (functionName.equals("trimToMonths")) {
			result = dtfce.evaluateTrimToMonths((Date) parameters.get(0), false,
					context).getTime();
		} else if (functionName.equals("trimToMonthsUTC")) {
			result = dtfce.evaluateTrimToMonths((Date) parameters.get(0), true,
					context).getTime();
		} else if (functionName.equals("trimToYears")) {
			result = dtfce.evaluateTrimToYears((Date) parameters.get(0), false,
					context).getTime();
		} else if (functionName.equals("trimToYearsUTC")) {
			result = dtfce.evaluateTrimToYears((Date) parameters.get(0), true,
					context).getTime();

			// Object functions

		} else if (functionName.equals("isNew")) {
			// The argument is converted with translateVariableValueToObj before the object is
			// asked whether it is new.
			result = evaluateIsNew(parameters.get(0));
		} else if (functionName.equals("getKey")) {
			result = evaluateGetKey((IdentifierCarrier) parameters.get(0));
		} else if (functionName.equals("getCaption")) {
			result = evaluateGetCaption(context,
					(IdentifierCarrier) parameters.get(0));
		}

		// A name not matched by any branch leaves result at null, and that null is what the call
		// returns.
		return result;
	}

	/**
	 * Returns the index of the first occurrence of the key, starting at the optional third
	 * argument, or -1 if absent. find("banana", "an") gives 1 and find("banana", "an", 2) gives 3.
	 * Both texts must already be Strings, since parseStringValue is not used here.
	 */
	private int evaluateFind(List<Object> parameters) {
		int notFound = -1;
		String sourceString = (String) parameters.get(0);
		String key = (String) parameters.get(1);
		int index = (parameters.size() == 3) ? (sourceString.indexOf(key,
				((Number) parameters.get(2)).intValue())) : (sourceString
				.indexOf(key));
		return (index == notFound) ? Long.valueOf(-1).intValue() : index;
	}

	/**
	 * Searches backwards from the optional third argument: findLast("banana", "an") gives 3 and
	 * findLast("banana", "an", 2) gives 1; -1 when absent.
	 */
	private int evaluateFindLast(List<Object> parameters) {
		int notFound = -1;
		String sourceString = (String) parameters.get(0);
		String key = (String) parameters.get(1);
		int index = (parameters.size() == 3) ? (sourceString.lastIndexOf(key,
				((Number) parameters.get(2)).intValue())) : (sourceString
				.lastIndexOf(key));
		return (index == notFound) ? Long.valueOf(-1).intValue() : index;
	}

	/**
	 * Evaluates each argument against the same context and variables, keeping order so that
	 * parameters.get(i) matches the i-th addParameter call.
	 */
	private List<Object> evaluateParameters(IContext context,
			Map<String, Object> variables, List<Expr> expr) throws Exception {
		List<Object> result = new ArrayList<Object>();
		for (Expr parameter : expr) {
			result.add(parameter.evaluate(context, variables));
		}
		return result;
	}

	/**
	 * The first argument decides the mode. If it is a Date, every argument is treated as a Date
	 * and the latest one wins. Otherwise getMaxPrimitiveType selects Long or Double comparison,
	 * and any other answer gives null. In Long mode, max(3, 7, 5) starts at 3, moves to 7 and
	 * keeps it.
	 */
	private Object evaluateMax(List<Object> parameters) {
		PrimitiveType type = getMaxPrimitiveType(parameters);
		Object result = null;

		if (parameters.get(0) instanceof Date) {
			Date max = null;
			for (Date item : (List<Date>) (List<?>) parameters) {
				// max starts null so the first Date seeds it; a later date replaces it only when
				// strictly after, so among equal dates the first is kept.
				if (max == null || item.after(max)) {
					max = item;
				}
			}
			result = max;
		} else if (type == PrimitiveType.Long) {
			// Seeding with the first argument means it is compared once with itself, which changes
			// nothing; with no arguments, get(0) throws IndexOutOfBoundsException.
			Long max = ((Number) parameters.get(0)).longValue();
			for (Number item : (List<Number>) (List<?>) parameters) {
				if (item.longValue() > max) {
					max = item.longValue();
				}
			}
			result = max;
		} else if (type == PrimitiveType.Double) {
			Double max = ((Number) parameters.get(0)).doubleValue();
			for (Number item : (List<Number>) (List<?>) parameters) {
				if (item.doubleValue() > max) {
					max = item.doubleValue();
				}
			}
			result = max;
		}
		return result;
	}

	/**
	 * Mirrors evaluateMax but keeps the earliest Date or the smallest number. The primitive type
	 * is asked for only in the numeric branch.
	 */
	private Object evaluateMin(List<Object> parameters) {
		Object result = null;

		if (parameters.get(0) instanceof Date) {
			Date min = null;
			for (Date item : (List<Date>) (List<?>) parameters) {
				if (min == null || item.before(min)) {
					min = item;
				}
			}
			result = min;
		} else {
			PrimitiveType type = getMaxPrimitiveType(parameters);
			if (type == PrimitiveType.Long) {
				Long min = ((Number) parameters.get(0)).longValue();
				for (Number item : (List<Number>) (List<?>) parameters) {
					if (item.longValue() < min) {
						min = item.longValue();
					}
				}
				result = min;
			} else if (type == PrimitiveType.Double) {
				Double min = ((Number) parameters.get(0)).doubleValue();
				for (Number item : (List<Number>) (List<?>) parameters) {
					if (item.doubleValue() < min) {
						min = item.doubleValue();
					}
				}
				result = min;
			}
		}
		return result;
	}

	/**
	 * Takes its mode from getMaxPrimitiveType but reads only the first argument. abs(-4) gives the
	 * Long 4 and abs(-2.5) gives the Double 2.5; any other type gives null.
	 */
	private Object evaluateAbs(List<Object> parameters) {
		PrimitiveType type = getMaxPrimitiveType(parameters);
		Number result = null;
		if (type == PrimitiveType.Long) {
			result = Math.abs(((Number) parameters.get(0)).longValue());
		} else if (type == PrimitiveType.Double) {
			result = Math.abs(((Number) parameters.get(0)).doubleValue());
		}
		return result;
	}

	/**
	 * With no digits, or zero digits, Math.round gives a Long, rounding halves upward (2.5 gives
	 * 3); with other digit counts a Double comes back rounded half-even by its decimal text, so
	 * 2.675 at 2 digits gives 2.68.
	 */
	private Object evaluateRound(List<Object> parameters) {
		Number result = null;
		double value = ((Number) parameters.get(0)).doubleValue();
		// Three or more arguments match neither branch and give null.
		if (parameters.size() == 1) {
			result = Math.round(value);
		} else if (parameters.size() == 2) {
			// A negative digit count rounds left of the decimal point: round(1234.5, -1) gives
			// 1230.0.
			int digits = ((Number) parameters.get(1)).intValue();
			if (digits == 0) {
				// Zero digits takes the same Math.round path as the one-argument form, so
				// round(2.5, 0) gives the Long 3, not the 2.0 that setScale(0) half-even would
				// give.
				result = Math.round(((Number) parameters.get(0)).doubleValue());
			} else {
				// BigDecimal.valueOf rounds the double's decimal text, not its exact binary
				// expansion.
				result = (BigDecimal.valueOf(value).setScale(digits,
						RoundingMode.HALF_EVEN)).doubleValue();
			}

		}
		return result;
	}

	private Object evaluateDoublesEqual(List<Object> parameters) {
		double currency1 = ((Number) parameters.get(0)).doubleValue();
		double currency2 = ((Number) parameters.get(1)).doubleValue();
		// The decimal count is truncated to a whole number before use, so 2.9 acts as 2.
		double decimals = ((Number) parameters.get(2)).longValue();
		double cutoff = Math.pow(10, decimals);
		// Both values are scaled by 10^decimals and rounded before comparing. At 2 decimals, 1.234
		// and 1.236 become 123 and 124, so they differ, while 1.231 and 1.234 both become 123 and
		// are equal.
		return Math.round(currency1 * cutoff) == Math.round(currency2 * cutoff);
	}

	private Object evaluateSubstring(IContext context,
			List<Object> parameters) {
		String value = parseStringValue(context, parameters.get(0));
		int start = ((Number) parameters.get(1)).intValue();
		// The third argument is a length, not an end index: substring("abcdef", 1, 3) computes end
		// 4 and gives "bcd". Without it, the rest of the text is taken.
		int end = (parameters.size() > 2) ? start
				+ ((Number) parameters.get(2)).intValue() : value.length();
		return value.substring(start, end);
	}

	private Object evaluateParseInteger(IContext context,
			List<Object> parameters) {
		Long result = null;
		// A null argument becomes "" via parseStringValue, which Long.parseLong rejects with
		// NumberFormatException.
		String key = parseStringValue(context, parameters.get(0));
		if (parameters.size() == 1) {
			result = Long.parseLong(key);
		} else if (parameters.size() == 2) {
			// The fallback must already be a Long and is returned only when parsing throws
			// NumberFormatException: parseInteger("12a", 0) gives 0.
			Long value = (Long) parameters.get(1);
			try {
				result = Long.parseLong(key);
			} catch (NumberFormatException nfe) {
				result = value;
			}
		}
		return result;
	}

	private Object evaluateParseFloat(List<Object> parameters)
			throws ParseException {
		Object result = null;
		// String.valueOf turns a null argument into the text "null", which then fails to parse.
		String value = String.valueOf(parameters.get(0));
		if (parameters.size() == 1) {
			result = Double.parseDouble(value);
		} else if (parameters.size() == 2) {
			Object secondParam = parameters.get(1);
			if (secondParam instanceof String) {
				String format = String.valueOf(secondParam);
				// DecimalFormat.parse reads from the start of the text and may stop before its
				// end. It returns a Long for whole values that fit and a Double otherwise. With no
				// fallback in this form, a ParseException leaves this method.
				result = (new DecimalFormat(format)).parse(value);
			} else if (secondParam instanceof Double) {
				Double floatAlternative = (Double) secondParam;
				try {
					result = Double.parseDouble(value);
				} catch (NumberFormatException nfe) {
					result = floatAlternative;
				}
			}
		} else if (parameters.size() == 3) {
			String format = String.valueOf(parameters.get(1));
			Double floatAlternative = (Double) parameters.get(2);
			DecimalFormat decimalFormat = new DecimalFormat(format);
			try {
				// parseObject(String) throws ParseException when nothing can be parsed, and that
				// exception is what selects the fallback.
				result = decimalFormat.parseObject(value);
			} catch (ParseException pe) {
				result = floatAlternative;
			}
		}
		return result;
	}

	/**
	 * DecimalFormat rounds half-even by default: 2.5 with "0" gives "2", and 3.14159 with "0.00"
	 * gives "3.14".
	 */
	public Object evaluateFormatFloat(Double value, String format) {
		return (new DecimalFormat(format)).format(value);
	}

	private Object evaluateIsNew(Object parameter) {
		IDravivoObject parsedParam = this.translateVariableValueToObj(parameter);
		return parsedParam.isNew();
	}

	private String evaluateGetKey(IdentifierCarrier parameter) {
		return parameter.getIdentifier();
	}

	private String evaluateGetCaption(IContext context,
			IdentifierCarrier parameter) {
		// Resolves the carrier's caption key to display text through the session component's core,
		// passing the current context.
		return context
				.getSession()
				.getComponent()
				.core()
				.getInternationalizedString(context,
						parameter.getI18NCaptionKey());
	}

	/**
	 * Converts any argument to text for the string functions. null gives "", an IdentifierCarrier
	 * gives its identifier, and a Date is formatted like formatDateTime without UTC. Anything else
	 * goes through String.valueOf, so 42L gives "42".
	 */
	private String parseStringValue(IContext context, Object value) {
		if (value == null) {
			return "";
		}
		Object parameter = value;
		if (parameter instanceof IdentifierCarrier) {
			IdentifierCarrier ic = (IdentifierCarrier) value;
			return ic.getIdentifier();
		} else if (parameter instanceof Date) {
			parameter = dtfce.evaluateFormatDateTime(context,
					(Date) parameter, false);
		}
		return String.valueOf(parameter);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Combines the base-class hash with the argument list and the name; list hashing is
		// order-sensitive, matching equals.
		int result = super.hashCode();
		result = prime * result
				+ ((exprParameters == null) ? 0 : exprParameters.hashCode());
		result = prime * result
				+ ((functionName == null) ? 0 : functionName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		// The classes must match exactly, so a subclass instance is never equal to a
		// FunctionCallExpr.
		if (getClass() != obj.getClass()) {
			return false;
		}
		FunctionCallExpr other = (FunctionCallExpr) obj;
		if (exprParameters == null) {
			if (other.exprParameters != null) {
				return false;
			}
		} else if (!exprParameters.equals(other.exprParameters)) {
			return false;
		}
		if (functionName == null) {
			if (other.functionName != null) {
				return false;
			}
		} else if (!functionName.equals(other.functionName)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Arguments are appended with no separator between them.
		StringBuilder builder = new StringBuilder(functionName);
		builder.append("(");
		for (Expr expr : exprParameters) {
			builder.append(expr);
		}
		builder.append(")");
		return builder.toString();
	}

}
