/*
 * Represents a call to a named function in an expression tree and evaluates it. evaluateExpression
 * first evaluates every parameter expression, in order, against the same context and context
 * objects, then switches on the function name. String and enum functions are handled here. Date
 * and time functions go to DateTimeFunctionCallEvaluator, its instance methods through the dtfce
 * field and its static ones directly. Any other name is passed to FunctionCall.apply with the
 * project's model settings. Parameters are added with addParameter after construction, and
 * equality and hashing depend on them and on the function name, along with what Expr contributes.
 */
package com.dravivo.languages.expressions;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.languages.expressions.DateTimeFunctionCallEvaluator.TimeUnit;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

public class FunctionCallExpr extends Expr
{
	/**
	 * The list order is the positional order in which values reach the function.
	 */
	private final List<Expr> exprParameters;
	private final String functionName;
	/**
	 * Built once per call expression from the same component, so the Between functions use that
	 * component's decimal settings.
	 */
	private final DateTimeFunctionCallEvaluator dtfce;
	private final LocalComponent component;

	/**
	 * The two int values go unchanged to the Expr constructor.
	 */
	public FunctionCallExpr(LocalComponent component, int i, int j, String functionName)
	{
		super(i, j);
		this.component = component;
		exprParameters = new ArrayList<>();
		this.functionName = functionName;
		dtfce = new DateTimeFunctionCallEvaluator(component);
	}

	public void addParameter(Expr e)
	{
		exprParameters.add(e);
	}

	public List<Expr> getParameters()
	{
		// Returns the list held by this object, so changes made through it alter evaluation,
		// equals and hashCode.
		return exprParameters;
	}

	public String getFunctionName()
	{
		return functionName;
	}

	@Override
	public Object evaluateExpression(IContext context, Map<String, Object> contextObjects) throws Exception
	{
		// Every parameter is evaluated before dispatch, even for functions that read fewer of
		// them, and an exception from any one of them ends the call.
		List<Object> parameterValues = evaluateParameters(context, contextObjects, exprParameters);

		switch (functionName)
		{
		case "random":
			// Math.random gives a double in [0, 1), and the BigDecimal keeps its full binary
			// expansion, which can run to many digits.
			return new BigDecimal(Math.random());

		//String -> String
		case "toString":
			String stringValue = parseStringValue(context, parameterValues.get(0));
			return stringValue;

		case "toUpperCase":
			// Locale.ENGLISH keeps case mapping independent of the server's default locale, so
			// "title" always becomes "TITLE".
			return parseStringValue(context, parameterValues.get(0)).toUpperCase(Locale.ENGLISH);

		case "toLowerCase":
			return parseStringValue(context, parameterValues.get(0)).toLowerCase(Locale.ENGLISH);

		case "trim":
			return parseStringValue(context, parameterValues.get(0)).trim();

		// String -> Integer
		case "length":
			// A null input becomes "" through parseStringValue, so its length is 0.
			return new Long(parseStringValue(context, parameterValues.get(0)).length());

		//String, Integer[, Integer] -> String
		case "substring":
			return evaluateSubstring(context, parameterValues);

		case "startsWith":
			// Only the first argument goes through parseStringValue. The second is cast, so it
			// must already be a String.
			return parseStringValue(context, parameterValues.get(0)).startsWith((String)parameterValues.get(1));

		case "endsWith":
			return parseStringValue(context, parameterValues.get(0)).endsWith((String)parameterValues.get(1));

		case "find":
			return evaluateFind(parameterValues);

		case "findLast":
			return evaluateFindLast(parameterValues);

		case "isMatch":
			// matches needs the whole string to match the regular expression, so isMatch("abc",
			// "b") is false.
			return parseStringValue(context, parameterValues.get(0)).matches((String)parameterValues.get(1));

		case "replaceAll":
			// The search argument is a regular expression, but the replacement passes through
			// Matcher.quoteReplacement, so any $ or \ in it is taken literally.
			return parseStringValue(context, parameterValues.get(0)).replaceAll((String)parameterValues.get(1), Matcher.quoteReplacement((String)parameterValues.get(2)));

		case "replaceFirst":
			return parseStringValue(context, parameterValues.get(0)).replaceFirst((String)parameterValues.get(1), Matcher.quoteReplacement((String)parameterValues.get(2)));

		case "contains":
			// Both sides are converted, so a null second argument becomes "" and the result is
			// true.
			return parseStringValue(context, parameterValues.get(0)).contains(parseStringValue(context, parameterValues.get(1)));

		case "not":
			return !((Boolean)parameterValues.get(0)).booleanValue();

		case "parseInteger":
			return evaluateParseInteger(context, parameterValues);

		case "dateTime":
			return dtfce.evaluateDateTime(parameterValues, false, context);

		case "dateTimeUTC":
			return dtfce.evaluateDateTime(parameterValues, true, context);

		case "parseDateTime":
			return dtfce.evaluateParseDateTime(parameterValues, false, context);

		case "parseDateTimeUTC":
			return dtfce.evaluateParseDateTime(parameterValues, true, context);

		case "formatDateTime":
			return DateTimeFunctionCallEvaluator.evaluateFormatDateTime(context, parameterValues, false);

		case "formatDateTimeUTC":
			return DateTimeFunctionCallEvaluator.evaluateFormatDateTime(context, parameterValues, true);

		case "formatDate":
			return DateTimeFunctionCallEvaluator.evaluateFormatDate(context, (Date)parameterValues.get(0), false);

		case "formatDateUTC":
			return DateTimeFunctionCallEvaluator.evaluateFormatDate(context, (Date)parameterValues.get(0), true);

		case "formatTime":
			return DateTimeFunctionCallEvaluator.evaluateFormatTime(context, (Date)parameterValues.get(0), false);

		case "formatTimeUTC":
			return DateTimeFunctionCallEvaluator.evaluateFormatTime(context, (Date)parameterValues.get(0), true);

		case "millisecondsBetween":
			return dtfce.evaluateMilliSecondsBetween(parameterValues);

		case "secondsBetween":
			return dtfce.evaluateSecondsBetween(parameterValues);

		case "minutesBetween":
			return dtfce.evaluateMinutesBetween(parameterValues);

		case "hoursBetween":
			return dtfce.evaluateHoursBetween(parameterValues);

		case "daysBetween":
			return dtfce.evaluateDaysBetween(parameterValues);

		case "weeksBetween":
			return dtfce.evaluateWeeksBetween(parameterValues);

			// Date -> Date
		case "addMilliseconds":
			// In this switch, only the day, week, month and year additions have UTC variants.
			// Milliseconds, seconds, minutes and hours always use the non-UTC calendar.
			return DateTimeFunctionCallEvaluator.evaluateAddTime(parameterValues, TimeUnit.Millisecond, false, context);

		case "addSeconds":
			return DateTimeFunctionCallEvaluator.evaluateAddTime(parameterValues, TimeUnit.Second, false, context);

		case "addMinutes":
			return DateTimeFunctionCallEvaluator.evaluateAddTime(parameterValues, TimeUnit.Minute, false, context);

		case "addHours":
			return DateTimeFunctionCallEvaluator.evaluateAddTime(parameterValues, TimeUnit.Hour, false, context);

		case "addDays":
			return DateTimeFunctionCallEvaluator.evaluateAddTime(parameterValues, TimeUnit.Day, false, context);

		case "addDaysUTC":
			return DateTimeFunctionCallEvaluator.evaluateAddTime(parameterValues, TimeUnit.Day, true, context);

		case "addWeeks":
			return DateTimeFunctionCallEvaluator.evaluateAddTime(parameterValues, TimeUnit.Week, false, context);

		case "addWeeksUTC":
			return DateTimeFunctionCallEvaluator.evaluateAddTime(parameterValues, TimeUnit.Week, true, context);

		case "addMonths":
			return DateTimeFunctionCallEvaluator.evaluateAddTime(parameterValues, TimeUnit.Month, false, context);

		case "addMonthsUTC":
			return DateTimeFunctionCallEvaluator.evaluateAddTime(parameterValues, TimeUnit.Month, true, context);

		case "addYears":
			return DateTimeFunctionCallEvaluator.evaluateAddTime(parameterValues, TimeUnit.Year, false, context);

		case "addYearsUTC":
			return DateTimeFunctionCallEvaluator.evaluateAddTime(parameterValues, TimeUnit.Year, true, context);

		case "trimToSeconds":
			// The trim methods return a Calendar, and getTime turns it into the Date the
			// expression yields. Seconds and minutes have no UTC case here.
			return dtfce.evaluateTrimToSeconds((Date)parameterValues.get(0), false, context).getTime();

		case "trimToMinutes":
			return dtfce.evaluateTrimToMinutes((Date)parameterValues.get(0), false, context).getTime();

		case "trimToHours":
			return dtfce.evaluateTrimToHours((Date)parameterValues.get(0), false, context).getTime();

		case "trimToHoursUTC":
			return dtfce.evaluateTrimToHours((Date)parameterValues.get(0), true, context).getTime();

		case "trimToDays":
			return dtfce.evaluateTrimToDays((Date)parameterValues.get(0), false, context).getTime();

		case "trimToDaysUTC":
			return dtfce.evaluateTrimToDays((Date)parameterValues.get(0), true, context).getTime();

		case "trimToMonths":
			return dtfce.evaluateTrimToMonths((Date)parameterValues.get(0), false, context).getTime();

		case "trimToMonthsUTC":
			return dtfce.evaluateTrimToMonths((Date)parameterValues.get(0), true, context).getTime();

		case "trimToYears":
			return dtfce.evaluateTrimToYears((Date)parameterValues.get(0), false, context).getTime();

		case "trimToYearsUTC":
			return dtfce.evaluateTrimToYears((Date)parameterValues.get(0), true, context).getTime();

			// Object -> Boolean
		case "isNew":
			return evaluateIsNew(parameterValues.get(0));

		case "getKey":
			return evaluateGetKey((IMetaEnumValue)parameterValues.get(0));

		case "getCaption":
			return evaluateGetCaption(context, (IMetaEnumValue)parameterValues.get(0));

		default:
			// Names not matched above reach FunctionCall.apply with the values already evaluated.
			return FunctionCall.apply(functionName, component.projectStore().getProjectSettings().getModelSettings(), context, parameterValues);
		}
	}

	/**
	 * Returns the index as a Long, or -1 when the substring is absent. An optional third parameter
	 * is the start index: find("banana", "an") is 1 and find("banana", "an", 2) is 3. Parameters
	 * are cast, not converted.
	 */
	private Long evaluateFind(List<Object> parameterValues)
	{
		int index;
		String string = (String)parameterValues.get(0);
		String substring = (String)parameterValues.get(1);
		if (parameterValues.size() == 3)
		{
			int fromIndex = ((Number)parameterValues.get(2)).intValue();
			index = string.indexOf(substring, fromIndex);
		}
		else
			index = string.indexOf(substring);
		return new Long(index);
	}

	/**
	 * The search runs backwards from fromIndex: findLast("banana", "an") is 3 and
	 * findLast("banana", "an", 2) is 1.
	 */
	private Long evaluateFindLast(List<Object> parameterValues)
	{
		int index;
		String string = (String)parameterValues.get(0);
		String substring = (String)parameterValues.get(1);
		if (parameterValues.size() == 3)
		{
			int fromIndex = ((Number)parameterValues.get(2)).intValue();
			index = string.lastIndexOf(substring, fromIndex);
		}
		else
			index = string.lastIndexOf(substring);
		return new Long(index);
	}

	/**
	 * Null results are added too, so each value keeps the same position as its expression.
	 */
	private List<Object> evaluateParameters(IContext context, Map<String, Object> contextObjects, List<Expr> exprParameters) throws Exception
	{
		List<Object> params = new ArrayList<>();
		for (Expr exprParameter : exprParameters)
		{
			Object value = exprParameter.evaluate(context, contextObjects);
			params.add(value);
		}
		return params;
	}

	/**
	 * The third parameter is a length, not an end index. substring("abcdef", 1, 3) computes end 4
	 * and returns "bcd". Without it the result runs to the end of the string. Indexes out of range
	 * throw StringIndexOutOfBoundsException.
	 */
	private Object evaluateSubstring(IContext context, List<Object> parameterValues)
	{
		String string = parseStringValue(context, parameterValues.get(0));
		int startIndex = ((Number)parameterValues.get(1)).intValue();
		int endIndex = string.length();
		if (parameterValues.size() > 2)
			endIndex = startIndex + ((Number)parameterValues.get(2)).intValue();
		return string.substring(startIndex, endIndex);
	}

	/**
	 * With one parameter, text that is not a whole number makes Long.parseLong throw
	 * NumberFormatException. With a second, Long parameter, that value is returned instead. A null
	 * input becomes "", which does not parse. Any other count gives null.
	 */
	private Object evaluateParseInteger(IContext context, List<Object> parameterValues)
	{
		Long result = null;
		String value = parseStringValue(context, parameterValues.get(0));
		if (parameterValues.size() == 1)
			result = Long.parseLong(value);
		else if (parameterValues.size() == 2)
		{
			Long alternative = (Long)parameterValues.get(1);
			try
			{
				result = Long.parseLong(value);
			}
			catch (NumberFormatException e)
			{
				result = alternative;
			}
		}
		return result;
	}

	private Object evaluateIsNew(Object value)
	{
		return translateVariableValueToObj(value).isNew();
	}

	/**
	 * Gives the same identifier that parseStringValue uses when an enum value is turned into text.
	 */
	private String evaluateGetKey(IMetaEnumValue value)
	{
		return value.getIdentifier();
	}

	private String evaluateGetCaption(IContext context, IMetaEnumValue value)
	{
		// The caption key is looked up through the session component's internationalized strings
		// for this context.
		return context.getSession().getComponent().core().getInternationalizedString(context, value.getI18NCaptionKey());
	}

	/**
	 * Converts values in this order: null gives "", an enum value gives its identifier, and a Date
	 * is formatted with the default date-time format in the non-UTC zone. Anything else goes
	 * through String.valueOf, so a BigDecimal 1.50 gives "1.50".
	 */
	private String parseStringValue(final IContext context, Object value)
	{
		if (value == null)
			return "";
		if (value instanceof IMetaEnumValue)
			return ((IMetaEnumValue)value).getIdentifier();
		if (value instanceof Date)
			value = DateTimeFunctionCallEvaluator.evaluateFormatDateTime(context, (Date)value, false);
		return String.valueOf(value);
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		// Combines the parent hash with the parameters and the name, which are the same fields
		// equals compares. dtfce and component take part in neither.
		result = prime * result + ((exprParameters == null) ? 0 : exprParameters.hashCode());
		result = prime * result + ((functionName == null) ? 0 : functionName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		FunctionCallExpr other = (FunctionCallExpr)obj;
		if (exprParameters == null)
		{
			if (other.exprParameters != null)
				return false;
		}
		else if (!exprParameters.equals(other.exprParameters))
			return false;
		if (functionName == null)
		{
			if (other.functionName != null)
				return false;
		}
		else if (!functionName.equals(other.functionName))
			return false;
		return true;
	}

	@Override
	public String toString()
	{
		// Parameter texts are appended with no separator between them.
		StringBuilder sb = new StringBuilder(functionName);
		sb.append("(");
		for (Expr e : exprParameters)
			sb.append(e);
		sb.append(")");
		return sb.toString();
	}
}
