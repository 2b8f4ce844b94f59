/*
 * Evaluates a named function call inside an expression: all argument expressions are evaluated
 * first, in order, and the resulting values are dispatched by function name. String, boolean,
 * integer-parsing, enum and object-state functions are handled here, and date and time functions
 * go to a DateTimeFunctionCallEvaluator bound to the same component. Any other name is passed to
 * FunctionCall.apply with the project's model settings. Arguments are added after construction
 * through addParameter, and equality and hashing depend only on the function name and that
 * argument list.
 */
package com.dravivo.languages.expressions;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * A function call in a Dravivo expression
 */
public class FunctionCallExpr extends Expr {

	/**
	 * Argument expressions in call order; getParameters returns this same list, so callers see and
	 * can change it.
	 */
	private final List<Expr> exprParameters;

	private final String functionName;

	/**
	 * Date and time helper built once per call node; parseStringValue also uses it to turn Date
	 * arguments into text.
	 */
	private final DateTimeFunctionCallEvaluator dtfce;
	
	/**
	 * Besides building the date helper, needed only in the default branch to reach the project's
	 * model settings.
	 */
	private final LocalComponent component;

	public FunctionCallExpr(LocalComponent component, int startLine, int startPosition, String functionName) {
		super(startLine, startPosition);
		this.component = component;
		this.exprParameters = new ArrayList<Expr>();
		this.functionName = functionName;
		dtfce = new DateTimeFunctionCallEvaluator(component);
	}

	public void addParameter(Expr expr) {
		this.exprParameters.add(expr);
	}

	public List<Expr> getParameters() {
		return this.exprParameters;
	}

	public String getFunctionName() {
		return functionName;
	}

	@Override
	public Object evaluateExpression(IContext context, Map<String, Object> parameters) throws Exception {

		// Every argument is evaluated before the name is examined, even where the chosen branch
		// ignores them, as random does; evaluate on each child keeps that child's own error
		// position.
		List<Object> evaluatedParameters = this.evaluateParameters(context, parameters, exprParameters);

		Object result;

		switch (functionName) {
		case "random":
			// new BigDecimal(double) keeps the exact binary expansion of the double, so the value
			// carries many more digits than Double.toString shows.
			result = new BigDecimal(Math.random());
			break;
		case "toString":
			result = parseStringValue(context, evaluatedParameters.get(0));
			break;
		case "toUpperCase":
			result = parseStringValue(context, evaluatedParameters.get(0)).toUpperCase(Locale.ENGLISH);
			break;
		case "toLowerCase":
			result = parseStringValue(context, evaluatedParameters.get(0)).toLowerCase(Locale.ENGLISH);
			break;
		case "trim":
			result = parseStringValue(context, evaluatedParameters.get(0)).trim();
			break;
		case "length":
			// Returned as Long; a null argument counts as the empty string and gives 0.
			result = new Long(parseStringValue(context, evaluatedParameters.get(0)).length());
			break;
		case "substring":
			result = evaluateSubstring(context, evaluatedParameters);
			break;
		case "startsWith":
			// The prefix is cast straight to String rather than run through parseStringValue, so a
			// non-string there fails with ClassCastException, reported at this call's position.
			result = parseStringValue(context, evaluatedParameters.get(0)).startsWith((String) evaluatedParameters.get(1));
			break;
		case "endsWith":
			result = parseStringValue(context, evaluatedParameters.get(0)).endsWith((String) evaluatedParameters.get(1));
			break;
		case "find":
			result = evaluateFind(evaluatedParameters);
			break;
		case "findLast":
			result = evaluateFindLast(evaluatedParameters);
			break;
		case "isMatch":
			// String.matches needs the whole text to match: isMatch("abc", "b") is false, while
			// isMatch("abc", ".*b.*") is true.
			result = parseStringValue(context, evaluatedParameters.get(0)).matches((String) evaluatedParameters.get(1));
			break;
		case "replaceAll":
			// The second argument is a regular expression, but quoteReplacement makes the third
			// literal, so $ and backslash in it are not group references.
			result = parseStringValue(context, evaluatedParameters.get(0)).replaceAll(
				(String) evaluatedParameters.get(1), Matcher.quoteReplacement((String) evaluatedParameters.get(2)));
			break;
		case "replaceFirst":
			result = parseStringValue(context, evaluatedParameters.get(0)).replaceFirst(
				(String) evaluatedParameters.get(1), Matcher.quoteReplacement((String) evaluatedParameters.get(2)));
			break;
		case "contains":
			// Unlike startsWith and endsWith, both sides go through parseStringValue, so a null
			// needle becomes "" and contains returns true.
			result = parseStringValue(context, evaluatedParameters.get(0)).contains(
					parseStringValue(context, evaluatedParameters.get(1)));
			break;
		case "not":
			// Unboxes the argument; a null or non-boolean value throws and is reported at this
			// call's position.
			result = !((Boolean)evaluatedParameters.get(0));
			break;
		case "parseInteger":
			result = evaluateParseInteger(context, evaluatedParameters);
			break;
		case "dateTime":
			// Each ...UTC name maps to the same evaluator method as its plain twin, with this flag
			// set to true.
			result = dtfce.evaluateDateTime(evaluatedParameters, false, context);
			break;
		case "dateTimeUTC":
			result = dtfce.evaluateDateTime(evaluatedParameters, true, context);
			break;
		case "parseDateTime":
			result = dtfce.evaluateParseDateTime(evaluatedParameters, false, context);
			break;
		case "parseDateTimeUTC":
			result = dtfce.evaluateParseDateTime(evaluatedParameters, true, context);
			break;
		case "formatDateTime":
			result = dtfce.evaluateFormatDateTime(context, evaluatedParameters, false);
			break;
		case "formatDateTimeUTC":
			result = dtfce.evaluateFormatDateTime(context, evaluatedParameters, true);
			break;
		case "formatDate":
			// These formatters cast the first argument to Date, so any other value throws
			// ClassCastException.
			result = dtfce.evaluateFormatDate(context, (Date)evaluatedParameters.get(0), false);
			break;
		case "formatDateUTC":
			result = dtfce.evaluateFormatDate(context, (Date)evaluatedParameters.get(0), true);
			break;
		case "formatTime":
			result = dtfce.evaluateFormatTime(context, (Date)evaluatedParameters.get(0), false);
			break;
		case "formatTimeUTC":
			result = dtfce.evaluateFormatTime(context, (Date)evaluatedParameters.get(0), true);
			break;
		case "millisecondsBetween":
			result = dtfce.evaluateMilliSecondsBetween(evaluatedParameters);
			break;
		case "secondsBetween":
			result = dtfce.evaluateSecondsBetween(evaluatedParameters);
			break;
		case "minutesBetween":
			result = dtfce.evaluateMinutesBetween(evaluatedParameters);
			break;
		case "hoursBetween":
			result = dtfce.evaluateHoursBetween(evaluatedParameters);
			break;
		case "daysBetween":
			result = dtfce.evaluateDaysBetween(evaluatedParameters);
			break;
		case "weeksBetween":
			result = dtfce.evaluateWeeksBetween(evaluatedParameters);
			break;
		case "addMilliseconds":
			result = dtfce.evaluateAddMilliseconds(evaluatedParameters, context);
			break;
		case "addSeconds":
			result = dtfce.evaluateAddSeconds(evaluatedParameters, context);
			break;
		case "addMinutes":
			result = dtfce.evaluateAddMinutes(evaluatedParameters, context);
			break;
		case "addHours":
			result = dtfce.evaluateAddHours(evaluatedParameters, context);
			break;
		case "addDays":
			result = dtfce.evaluateAddDays(evaluatedParameters, false, context);
			break;
		case "addDaysUTC":
			result = dtfce.evaluateAddDays(evaluatedParameters, true, context);
			break;
		case "addWeeks":
			result = dtfce.evaluateAddWeeks(evaluatedParameters, false, context);
			break;
		case "addWeeksUTC":
			result = dtfce.evaluateAddWeeks(evaluatedParameters, true, context);
			break;
		case "addMonths":
			result = dtfce.evaluateAddMonths(evaluatedParameters, false, context);
			break;
		case "addMonthsUTC":
			result = dtfce.evaluateAddMonths(evaluatedParameters, true, context);
			break;
		case "addYears":
			result = dtfce.evaluateAddYears(evaluatedParameters, false, context);
			break;
		case "addYearsUTC":
			result = dtfce.evaluateAddYears(evaluatedParameters, true, context);
			break;
		case "trimToSeconds":
			// The trimmed value is unwrapped with getTime() before it is returned.
			result =  dtfce.evaluateTrimToSeconds((Date)evaluatedParameters.get(0), false, context).getTime();
			break;
		case "trimToMinutes":
			result =  dtfce.evaluateTrimToMinutes((Date)evaluatedParameters.get(0), false, context).getTime();
			break;
		case "trimToHours":
			result =  dtfce.evaluateTrimToHours((Date)evaluatedParameters.get(0), false, context).getTime();
			break;
		case "trimToHoursUTC":
			result =  dtfce.evaluateTrimToHours((Date)evaluatedParameters.get(0), true, context).getTime();
			break;
		case "trimToDays":
			result =  dtfce.evaluateTrimToDays((Date)evaluatedParameters.get(0), false, context).getTime();
			break;
		case "trimToDaysUTC":
			result =  dtfce.evaluateTrimToDays((Date)evaluatedParameters.get(0), true, context).getTime();
			break;
		case "trimToMonths":
			result =  dtfce.evaluateTrimToMonths((Date)evaluatedParameters.get(0), false, context).getTime();
			break;
		case "trimToMonthsUTC":
			result =  dtfce.evaluateTrimToMonths((Date)evaluatedParameters.get(0), true, context).getTime();
			break;
		case "trimToYears":
			result =  dtfce.evaluateTrimToYears((Date)evaluatedParameters.get(0), false, context).getTime();
			break;
		case "trimToYearsUTC":
			result =  dtfce.evaluateTrimToYears((Date)evaluatedParameters.get(0), true, context).getTime();
			break;
		case "isNew":
			// Reports the isNew flag of the object behind a variable value;
			// translateVariableValueToObj decides which values are accepted.
			result = this.evaluateIsNew(evaluatedParameters.get(0));
			break;
		case "getKey":
			result = evaluateGetKey((IMetaEnumValue) evaluatedParameters.get(0));
			break;
		case "getCaption":
			result = evaluateGetCaption(context, (IMetaEnumValue) evaluatedParameters.get(0));
			break;
		default:
			// Any name not listed above falls through here, along with the already evaluated
			// arguments and the project's model settings.
			result = FunctionCall.apply(functionName, component.projectStore().getProjectSettings().getModelSettings(), context,
					evaluatedParameters);
			break;
		}

		return result;
	}

	/**
	 * Returns the first index of the second argument in the first as a Long, or -1 when absent,
	 * and an optional third argument gives the start index. Example: find("banana", "an") is 1,
	 * and find("banana", "an", 2) is 3. Both arguments are cast to String directly, so a null text
	 * throws.
	 */
	private Long evaluateFind(List<Object> evaluatedParameters) {
		String text = (String) evaluatedParameters.get(0);
		String searched = (String) evaluatedParameters.get(1);
		int index = -1;
		if (evaluatedParameters.size() == 3) {
			int fromIndex = ((Number) evaluatedParameters.get(2)).intValue();
			index = text.indexOf(searched, fromIndex);
		} else {
			index = text.indexOf(searched);
		}
		return new Long(index);
	}

	/**
	 * Mirrors evaluateFind with lastIndexOf, where the optional index is the position the search
	 * starts from, going backwards. Example: findLast("banana", "an") is 3, and findLast("banana",
	 * "an", 2) is 1.
	 */
	private Long evaluateFindLast(List<Object> evaluatedParameters) {
		String text = (String) evaluatedParameters.get(0);
		String searched = (String) evaluatedParameters.get(1);
		int index = -1;
		if (evaluatedParameters.size() == 3) {
			int fromIndex = ((Number) evaluatedParameters.get(2)).intValue();
			index = text.lastIndexOf(searched, fromIndex);
		} else {
			index = text.lastIndexOf(searched);
		}
		return new Long(index);
	}

	private List<Object> evaluateParameters(IContext context, Map<String, Object> parameters,
			List<Expr> exprParameters) throws Exception {
		List<Object> evaluatedParameters = new ArrayList<Object>();
		for (Expr expr : exprParameters) {
			evaluatedParameters.add(expr.evaluate(context, parameters));
		}
		return evaluatedParameters;
	}

	/**
	 * The optional third argument is a length, not an end index: substring("abcdef", 1, 3) sets
	 * end to 4 and returns "bcd", and without it the text runs to its end. Out-of-range values
	 * throw StringIndexOutOfBoundsException.
	 */
	private Object evaluateSubstring(IContext context, List<Object> evaluatedParams) {

		String text = parseStringValue(context, evaluatedParams.get(0));
		int start = ((Number) evaluatedParams.get(1)).intValue();

		int end = text.length();
		if (evaluatedParams.size() > 2) {
			end = start + ((Number) evaluatedParams.get(2)).intValue();
		}
		return text.substring(start, end);
	}

	/**
	 * With one argument, unparsable text throws NumberFormatException; a second Long argument is
	 * returned instead, so parseInteger("12x", 0) is 0. A null text becomes "" and so fails to
	 * parse. Any other argument count leaves the result null.
	 */
	private Object evaluateParseInteger(IContext context, List<Object> evaluatedParams) {
		Long result = null;

		String text = parseStringValue(context, evaluatedParams.get(0));
		if (evaluatedParams.size() == 1) {
			result = Long.parseLong(text);
		} else if (evaluatedParams.size() == 2) {
			Long defaultValue = (Long) evaluatedParams.get(1);
			try {
				result = Long.parseLong(text);
			} catch (NumberFormatException nfe) {
				result = defaultValue;
			}
		}
		return result;
	}

	private Object evaluateIsNew(Object param) {
		return translateVariableValueToObj(param).isNew();
	}

	private String evaluateGetKey(IMetaEnumValue enumValue) {
		return enumValue.getIdentifier();
	}

	private String evaluateGetCaption(IContext context, IMetaEnumValue enumValue) {
		// The caption is the internationalized string for the enum value's caption key, looked up
		// through the session's component.
		return context.getSession().getComponent().core().getInternationalizedString(context,
				enumValue.getI18NCaptionKey());
	}

	/**
	 * Shared text conversion for the string functions: null becomes "", an enum value becomes its
	 * identifier, a Date is formatted by the non-UTC date-time formatter, and anything else goes
	 * through String.valueOf.
	 */
	private String parseStringValue(IContext context, Object argument) {
		if (argument == null) {
			return "";
		}
		if (argument instanceof IMetaEnumValue) {
			return ((IMetaEnumValue) argument).getIdentifier();
		}
		if (argument instanceof Date) {
			argument = dtfce.evaluateFormatDateTime(context, (Date) argument, false);
		}
		return String.valueOf(argument);
	}

	@Override
	public int hashCode() {
		// The component and the date helper are left out, so calls with the same name and equal
		// arguments are equal even across components.
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((exprParameters == null) ? 0 : exprParameters.hashCode());
		result = prime * result + ((functionName == null) ? 0 : functionName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		FunctionCallExpr other = (FunctionCallExpr) obj;
		if (exprParameters == null) {
			if (other.exprParameters != null)
				return false;
		} else if (!exprParameters.equals(other.exprParameters))
			return false;
		if (functionName == null) {
			if (other.functionName != null)
				return false;
		} else if (!functionName.equals(other.functionName))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Argument texts are appended with no separator, so a call with arguments $a and $b prints
		// as name($a$b).
		StringBuilder sb = new StringBuilder(functionName);
		sb.append("(");
		for(Expr expr : exprParameters) {
			sb.append(expr);
		}
		sb.append(")");
		return sb.toString();
	}

	
}
