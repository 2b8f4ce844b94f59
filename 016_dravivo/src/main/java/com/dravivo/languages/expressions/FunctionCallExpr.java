/*
 * Represents a named function call in the expression language and evaluates it. The parser adds
 * argument expressions through addParameter. evaluateExpression then evaluates every argument in
 * order and picks an implementation by the function name. String functions run inline. Date and
 * time functions go to the date-time evaluator, some through the per-instance dtfce and others
 * through its static methods, while enum and object helpers use the local methods below. Any name
 * not matched is handed to FunctionCall.apply with the project's model settings. Arguments are
 * read by position, so a wrong type fails with ClassCastException and too few fail with
 * IndexOutOfBoundsException.
 */
package com.dravivo.languages.expressions;

import com.dravivo.core.action.Context;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;

public class FunctionCallExpr extends Expr
{

	/**
	 * Argument expressions in the order they were added; position decides meaning, e.g. the first
	 * is the subject string for most string functions.
	 */
	private final List<Expr> exprParameters;
	private final String functionName;
	/**
	 * Created once per call expression with the same component and reused by every evaluation of
	 * the instance-based date functions.
	 */
	private final DateTimeFunctionCallEvaluator dtfce;
	/**
	 * Used here only to reach the project settings for names not handled in the switch.
	 */
	private final LocalComponent component;

	public FunctionCallExpr(LocalComponent component, int startLine, int startPosition, String functionName) {
		super(startLine, startPosition);
		this.component = component;
		this.exprParameters = new ArrayList<Expr>();
		this.functionName = functionName;
		this.dtfce = new DateTimeFunctionCallEvaluator(component);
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
	public boolean containsMathExpr() {
		// True as soon as any argument reports a math expression; a call with no arguments gives
		// false.
		Predicate<Expr> predicate = expr -> expr.containsMathExpr();
		return exprParameters.stream().anyMatch(predicate);
	}

	@Override
	public Object evaluateExpression(Context context, Map<String, Object> variables) throws Exception {
		// All arguments are evaluated before the name is looked at, so an argument's failure
		// surfaces even for a function that ignores its arguments, such as random.
		List<Object> parameters = evaluateParameters(context, variables, exprParameters);

		Object result = null;
		switch (functionName) {
		case "random":
			// BigDecimal(double) keeps the exact binary value of the double, so the result carries
			// many decimal digits rather than a rounded one.
			result = new BigDecimal(Math.random());
			break;
		case "toString":
			// parseStringValue turns null into an empty string, so toString, the case functions,
			// trim and length still return a result for a null subject; length of null is 0.
			result = parseStringValue(context, parameters.get(0));
			break;
		case "toUpperCase":
			result = parseStringValue(context, parameters.get(0)).toUpperCase(Locale.ENGLISH);
			break;
		case "toLowerCase":
			result = parseStringValue(context, parameters.get(0)).toLowerCase(Locale.ENGLISH);
			break;
		case "trim":
			result = parseStringValue(context, parameters.get(0)).trim();
			break;
		case "length":
			result = new Long(parseStringValue(context, parameters.get(0)).length());
			break;
		case "substring":
			result = evaluateSubstring(context, parameters);
			break;
		case "startsWith":
			// The second argument is cast, not converted, so it must already be a String; only the
			// subject goes through parseStringValue.
			result = parseStringValue(context, parameters.get(0)).startsWith((String) parameters.get(1));
			break;
		case "endsWith":
			result = parseStringValue(context, parameters.get(0)).endsWith((String) parameters.get(1));
			break;
		case "find":
			result = evaluateFind(parameters);
			break;
		case "findLast":
			result = evaluateFindLast(parameters);
			break;
		case "isMatch":
			// String.matches needs the whole subject to match the pattern: isMatch("abc", "b") is
			// false, while isMatch("abc", ".b.") is true.
			result = parseStringValue(context, parameters.get(0)).matches((String) parameters.get(1));
			break;
		case "replaceAll":
			// The pattern is a regular expression, but quoteReplacement makes the replacement
			// literal, so "$" or "\" in it are not group references: replaceAll("a.b", ".", "$")
			// gives "$$$".
			result = parseStringValue(context, parameters.get(0)).replaceAll((String) parameters.get(1),
					Matcher.quoteReplacement((String) parameters.get(2)));
			break;
		case "replaceFirst":
			result = parseStringValue(context, parameters.get(0)).replaceFirst((String) parameters.get(1),
					Matcher.quoteReplacement((String) parameters.get(2)));
			break;
		case "contains":
			// Unlike startsWith, both sides go through parseStringValue, so a number or enum value
			// can be searched for by its text.
			result = parseStringValue(context, parameters.get(0)).contains(parseStringValue(context, parameters.get(1)));
			break;
		case "urlEncode":
			// URLEncoder produces form encoding in UTF-8, so a space becomes "+" rather than
			// "%20".
			result = URLEncoder.encode(parseStringValue(context, parameters.get(0)), "UTF-8");
			break;
		case "urlDecode":
			result = URLDecoder.decode(parseStringValue(context, parameters.get(0)), "UTF-8");
			break;
		case "not":
			// The argument must be a Boolean; a null argument throws NullPointerException on
			// unboxing.
			result = !((Boolean) parameters.get(0));
			break;
		case "parseInteger":
			result = evaluateParseInteger(context, parameters);
			break;

		case "dateTime":
			result = dtfce.evaluateDateTime(parameters, false, context);
			break;
		case "dateTimeUTC":
			result = dtfce.evaluateDateTime(parameters, true, context);
			break;
		case "parseDateTime":
			result = dtfce.evaluateParseDateTime(parameters, false, context);
			break;
		case "parseDateTimeUTC":
			result = dtfce.evaluateParseDateTime(parameters, true, context);
			break;
		case "formatDateTime":
			result = DateTimeFunctionCallEvaluator.evaluateFormatDateTime(context, parameters, false);
			break;
		case "formatDateTimeUTC":
			result = DateTimeFunctionCallEvaluator.evaluateFormatDateTime(context, parameters, true);
			break;
		case "formatDate":
			result = DateTimeFunctionCallEvaluator.evaluateFormatDate(context, (Date) parameters.get(0), false);
			break;
		case "formatDateUTC":
			result = DateTimeFunctionCallEvaluator.evaluateFormatDate(context, (Date) parameters.get(0), true);
			break;
		case "formatTime":
			result = DateTimeFunctionCallEvaluator.evaluateFormatTime(context, (Date) parameters.get(0), false);
			break;
		case "formatTimeUTC":
			result = DateTimeFunctionCallEvaluator.evaluateFormatTime(context, (Date) parameters.get(0), true);
			break;
		case "millisecondsBetween":
			result = dtfce.evaluateMilliSecondsBetween(parameters);
			break;
		case "secondsBetween":
			result = dtfce.evaluateSecondsBetween(parameters);
			break;
		case "minutesBetween":
			result = dtfce.evaluateMinutesBetween(parameters);
			break;
		case "hoursBetween":
			result = dtfce.evaluateHoursBetween(parameters);
			break;
		case "daysBetween":
			result = dtfce.evaluateDaysBetween(parameters);
			break;
		case "weeksBetween":
			result = dtfce.evaluateWeeksBetween(parameters);
			break;
		case "addMilliseconds":
			// The add functions differ only in the TimeUnit and the UTC flag passed on; names
			// without a UTC suffix pass false.
			result = DateTimeFunctionCallEvaluator.evaluateAddTime(parameters, DateTimeFunctionCallEvaluator.TimeUnit.Millisecond, false, context);
			break;
		case "addSeconds":
			result = DateTimeFunctionCallEvaluator.evaluateAddTime(parameters, DateTimeFunctionCallEvaluator.TimeUnit.Second, false, context);
			break;
		case "addMinutes":
			result = DateTimeFunctionCallEvaluator.evaluateAddTime(parameters, DateTimeFunctionCallEvaluator.TimeUnit.Minute, false, context);
			break;
		case "addHours":
			result = DateTimeFunctionCallEvaluator.evaluateAddTime(parameters, DateTimeFunctionCallEvaluator.TimeUnit.Hour, false, context);
			break;
		case "addDays":
			result = DateTimeFunctionCallEvaluator.evaluateAddTime(parameters, DateTimeFunctionCallEvaluator.TimeUnit.Day, false, context);
			break;
		case "addDaysUTC":
			result = DateTimeFunctionCallEvaluator.evaluateAddTime(parameters, DateTimeFunctionCallEvaluator.TimeUnit.Day, true, context);
			break;
		case "addWeeks":
			result = DateTimeFunctionCallEvaluator.evaluateAddTime(parameters, DateTimeFunctionCallEvaluator.TimeUnit.Week, false, context);
			break;
		case "addWeeksUTC":
			result = DateTimeFunctionCallEvaluator.evaluateAddTime(parameters, DateTimeFunctionCallEvaluator.TimeUnit.Week, true, context);
			break;
		case "addMonths":
			result = DateTimeFunctionCallEvaluator.evaluateAddTime(parameters, DateTimeFunctionCallEvaluator.TimeUnit.Month, false, context);
			break;
		case "addMonthsUTC":
			result = DateTimeFunctionCallEvaluator.evaluateAddTime(parameters, DateTimeFunctionCallEvaluator.TimeUnit.Month, true, context);
			break;
		case "addYears":
			result = DateTimeFunctionCallEvaluator.evaluateAddTime(parameters, DateTimeFunctionCallEvaluator.TimeUnit.Year, false, context);
			break;
		case "addYearsUTC":
			result = DateTimeFunctionCallEvaluator.evaluateAddTime(parameters, DateTimeFunctionCallEvaluator.TimeUnit.Year, true, context);
			break;
		case "trimToSeconds":
			// The trim result is replaced by its getTime() value before being returned.
			result = dtfce.evaluateTrimToSeconds((Date) parameters.get(0), false, context).getTime();
			break;
		case "trimToMinutes":
			result = dtfce.evaluateTrimToMinutes((Date) parameters.get(0), false, context).getTime();
			break;
		case "trimToHours":
			result = dtfce.evaluateTrimToHours((Date) parameters.get(0), false, context).getTime();
			break;
		case "trimToHoursUTC":
			result = dtfce.evaluateTrimToHours((Date) parameters.get(0), true, context).getTime();
			break;
		case "trimToDays":
			result = dtfce.evaluateTrimToDays((Date) parameters.get(0), false, context).getTime();
			break;
		case "trimToDaysUTC":
			result = dtfce.evaluateTrimToDays((Date) parameters.get(0), true, context).getTime();
			break;
		case "trimToMonths":
			result = dtfce.evaluateTrimToMonths((Date) parameters.get(0), false, context).getTime();
			break;
		case "trimToMonthsUTC":
			result = dtfce.evaluateTrimToMonths((Date) parameters.get(0), true, context).getTime();
			break;
		case "trimToYears":
			result = dtfce.evaluateTrimToYears((Date) parameters.get(0), false, context).getTime();
			break;
		case "trimToYearsUTC":
			result = dtfce.evaluateTrimToYears((Date) parameters.get(0), true, context).getTime();
			break;

		case "isNew":
			result = evaluateIsNew(parameters.get(0));
			break;

		case "getKey":
			result = evaluateGetKey((IMetaEnumValue) parameters.get(0));
			break;

		case "getCaption":
			result = evaluateGetCaption(context, (IMetaEnumValue) parameters.get(0));
			break;

		default:
			// FunctionCall.apply receives the function name, the model settings, the context and
			// the already evaluated arguments.
			result = FunctionCall.apply(functionName, component.projectStore().getProjectSettings().getModelSettings(), context, parameters);
			break;
		}
		return result;
	}

	/**
	 * Returns the index of the first occurrence as a Long, or -1 when absent; an optional third
	 * argument is the start index, truncated by intValue. find("banana", "an", 2) gives 3.
	 */
	private Long evaluateFind(List<Object> parameters)
	{
		String base = (String) parameters.get(0);
		String searchfor = (String) parameters.get(1);
		int result;
		if (parameters.size() == 3) {
			int fromIndex = ((Number) parameters.get(2)).intValue();
			result = base.indexOf(searchfor, fromIndex);
		} else {
			result = base.indexOf(searchfor);
		}
		return new Long(result);
	}

	/**
	 * Searches backwards; with a third argument the match must start at or before that index.
	 * findLast("banana", "an", 2) gives 1, and without it the result is 3.
	 */
	private Long evaluateFindLast(List<Object> parameters)
	{
		String base = (String) parameters.get(0);
		String searchfor = (String) parameters.get(1);
		int result;
		if (parameters.size() == 3) {
			int fromIndex = ((Number) parameters.get(2)).intValue();
			result = base.lastIndexOf(searchfor, fromIndex);
		} else {
			result = base.lastIndexOf(searchfor);
		}
		return new Long(result);
	}

	/**
	 * Evaluates each expression in list order and keeps every result, nulls included, at the same
	 * position as its expression.
	 */
	private List<Object> evaluateParameters(Context context, Map<String, Object> variables, List<Expr> expressions) throws Exception {
		List<Object> parameters = new ArrayList<Object>();
		for (Expr exprParam : expressions) {
			parameters.add(exprParam.evaluate(context, variables));
		}
		return parameters;
	}

	/**
	 * The third argument is a length, not an end index: substring("abcdef", 1, 3) computes end 1 +
	 * 3 = 4 and returns "bcd". Without it the rest of the string is returned; out-of-range values
	 * throw StringIndexOutOfBoundsException.
	 */
	private Object evaluateSubstring(Context context, List<Object> parameters) {
		String base = parseStringValue(context, parameters.get(0));
		int beginIndex = ((Number) parameters.get(1)).intValue();
		int endIndex = parameters.size() > 2 ? beginIndex + ((Number) parameters.get(2)).intValue() : base.length();
		return base.substring(beginIndex, endIndex);
	}

	/**
	 * With one argument an unparseable string throws NumberFormatException; with two, the second
	 * is returned instead, so parseInteger("x7", 0) gives 0. Three or more arguments leave the
	 * result null.
	 */
	private Object evaluateParseInteger(Context context, List<Object> parameters) {

		Long result = null;
		String base = parseStringValue(context, parameters.get(0));
		if (parameters.size() == 1) {
			// in case of no default value provided. parser will throw NumberFormatException.
			result = Long.parseLong(base);
		} else if (parameters.size() == 2) {
			// The default is cast before parsing, so it must be a Long even when the string itself
			// is valid.
			Long _default = (Long) parameters.get(1);
			try {
				result = Long.parseLong(base);
			} catch (NumberFormatException e) {
				// suppress error.
				result = _default;
			}
		}
		return result;
	}

	private Object evaluateIsNew(Object value) {
		// Converts the argument with the inherited translateVariableValueToObj and reports whether
		// that object is new.
		return translateVariableValueToObj(value).isNew();
	}

	private String evaluateGetKey(IMetaEnumValue value) {
		// The identifier is the same text that parseStringValue produces for an enum value.
		return value.getIdentifier();
	}

	private String evaluateGetCaption(Context context, IMetaEnumValue value) {
		// Resolves the value's caption key to a localized string through the core of the session's
		// component.
		return context.getSession().getComponent().core().getInternationalizedString(context, value.getI18NCaptionKey());

	}

	/**
	 * Converts any argument to text: null to "", enum values to their identifier, Date to the
	 * local-time form of evaluateFormatDateTime, and anything else through String.valueOf.
	 */
	private String parseStringValue(Context context, Object value)
	{
		String result;
		if (value == null) {
			result = "";
		} else {
			if (value instanceof IMetaEnumValue) {
				result = ((IMetaEnumValue) value).getIdentifier();
			} else {
				if (value instanceof Date) {
					value = DateTimeFunctionCallEvaluator.evaluateFormatDateTime(context, (Date) value, false);
				}
				result = String.valueOf(value);
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Combines the inherited hash with the arguments and the name; component and dtfce take
		// part in neither hashing nor equals.
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((exprParameters == null) ? 0 : exprParameters.hashCode());
		result = prime * result + ((functionName == null) ? 0 : functionName.hashCode());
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
		// Arguments are appended back to back without separators, so a call f with $a and $b
		// prints as f($a$b).
		StringBuilder resultBuilder = new StringBuilder(functionName);
		resultBuilder.append("(");
		for (Expr expr : exprParameters) {
			resultBuilder.append(expr);
		}
		resultBuilder.append(")");
		return resultBuilder.toString();
	}
}
