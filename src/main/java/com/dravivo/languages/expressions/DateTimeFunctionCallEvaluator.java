/*
 * Implements date and time built-ins on already-evaluated arguments. It builds dates from numeric
 * parts, parses and formats text with the session locale, measures the distance between two dates
 * as a BigDecimal, adds calendar units, and truncates to a unit. Arguments arrive as an Object
 * list, or as a Date, and are cast in place. The nonLocalTimeInput flag is passed to TimeZoneUtil
 * to pick the time zone for each Calendar or DateFormat. Truncation methods call one another, each
 * clearing one more field than the finer one.
 */
package com.dravivo.languages.expressions;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.impl.MxRuntimeImpl;
import com.dravivo.modelstorage.MxDateFormat;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DateTimeFunctionCallEvaluator
{
	/**
	 * Used only to reach the decimal MathContext for the "…Between" divisions.
	 */
	private final LocalComponent component;

	public DateTimeFunctionCallEvaluator(LocalComponent component)
	{
		this.component = component;
	}

	public Object evaluateDateTime(List<Object> parameters, boolean nonLocalTimeInput, IContext context)
	{
		// Missing trailing parts default to year 1, January, day 1 and midnight. The month
		// argument is 1-based and is converted to Calendar's 0-based month, so 3 becomes 2
		// (March).
		Calendar calendar = TimeZoneUtil.getNewCalendarWithCorrectTimeZone(nonLocalTimeInput, context);
		int parameterCount = parameters.size();
		calendar.set(Calendar.YEAR, parameterCount > 0 ? ((Number)parameters.get(0)).intValue() : 1); 
		calendar.set(Calendar.MONTH, parameterCount > 1 ? ((Number)parameters.get(1)).intValue() - 1 : Calendar.JANUARY);
		calendar.set(Calendar.DAY_OF_MONTH, parameterCount > 2 ? ((Number)parameters.get(2)).intValue() : 1);
		calendar.set(Calendar.HOUR_OF_DAY, parameterCount > 3 ? ((Number)parameters.get(3)).intValue() : 0);         
		calendar.set(Calendar.MINUTE, parameterCount > 4 ? ((Number)parameters.get(4)).intValue() : 0);
		calendar.set(Calendar.SECOND, parameterCount > 5 ? ((Number)parameters.get(5)).intValue() : 0);
		calendar.set(Calendar.MILLISECOND, parameterCount > 6 ? ((Number)parameters.get(6)).intValue() : 0);

		return calendar.getTime();
	}

	public Object evaluateParseDateTime(List<Object> parameters, boolean nonLocalTimeInput, IContext context) throws ParseException
	{
		Date result = null;

		// String.valueOf turns any argument into text, including a null into "null".
		String dateTimeString = String.valueOf(parameters.get(0));
		String pattern = String.valueOf(parameters.get(1));

		DateFormat dateFormat = new SimpleDateFormat(pattern, context.getSession().getComponent().core().getLocale(context));
		TimeZoneUtil.setTimeZone(dateFormat, nonLocalTimeInput, context);

		// With two arguments a parse failure propagates as ParseException. With three, the third
		// argument is returned instead. Any other count returns null.
		if (parameters.size() == 2)
		{
			result = dateFormat.parse(dateTimeString);
		}
		else if (parameters.size() == 3)
		{
			Date defaultValue = (Date)parameters.get(2);
			try
			{
				result = dateFormat.parse(dateTimeString);
			}
			catch (ParseException e)
			{
				result = defaultValue;
			}
		}

		return result;
	}

	public Object evaluateFormatDateTime(IContext context, List<Object> parameters, boolean nonLocalTimeInput)
	{
		Date input = (Date)parameters.get(0);
		Locale locale = context.getSession().getComponent().core().getLocale(context);
		DateFormat dateFormat = null;
		// One argument formats with the DATETIME format from getDateFormat. Two use the given
		// pattern with the session locale. Any other count throws.
		if (parameters.size() == 1)
		{
			dateFormat = getDateFormat(context, MxDateFormat.DATETIME);
		}
		else if (parameters.size() == 2)
		{
			String formatSpecifier = (String)parameters.get(1);
			dateFormat = new SimpleDateFormat(formatSpecifier, locale);
		}
		else
		{
			throw new DravivoRuntimeException("Unsupported number of parameters: " + parameters.size());
		}
		TimeZoneUtil.setTimeZone(dateFormat, nonLocalTimeInput, context);
		return dateFormat.format(input);
	}

	public Object evaluateFormatDateTime(IContext context, Date input, boolean nonLocalTimeInput)
	{
		DateFormat dateFormat = getDateFormat(context, MxDateFormat.DATETIME);
		TimeZoneUtil.setTimeZone(dateFormat, nonLocalTimeInput, context);
		return dateFormat.format(input);
	}

	public Object evaluateFormatDate(IContext context, Date input, boolean nonLocalTimeInput)
	{
		DateFormat dateFormat = getDateFormat(context, MxDateFormat.DATE);
		TimeZoneUtil.setTimeZone(dateFormat, nonLocalTimeInput, context);
		return dateFormat.format(input);
	}

	public Object evaluateFormatTime(IContext context, Date input, boolean nonLocalTimeInput)
	{
		DateFormat dateFormat = getDateFormat(context, MxDateFormat.TIME); 
		TimeZoneUtil.setTimeZone(dateFormat, nonLocalTimeInput, context);
		return dateFormat.format(input);
	}

	private DateFormat getDateFormat(IContext context, MxDateFormat kind) 
	{
		// A non-empty custom pattern for the session language wins. The "" default means no
		// pattern, which falls back to the locale's SHORT style for the kind. A kind other than
		// the three handled here returns null.
		String customDateFormat = MxRuntimeImpl.getInstance().getModelProjectStore().getCustomDateFormatPattern(context.getSession().getLanguage().getCode(), kind, "");
		if (!customDateFormat.isEmpty()) 
		{
			return new SimpleDateFormat(customDateFormat, context.getSession().getComponent().core().getLocale(context));
		}
		
		if (kind == MxDateFormat.DATETIME)
		{
			return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, context.getSession().getComponent().core().getLocale(context));
		}
		else if (kind == MxDateFormat.DATE) 
		{
			return DateFormat.getDateInstance(DateFormat.SHORT, context.getSession().getComponent().core().getLocale(context));
		}
		else if (kind == MxDateFormat.TIME) 
		{
			return DateFormat.getTimeInstance(DateFormat.SHORT, context.getSession().getComponent().core().getLocale(context));
		}
		return null;
	}

	/**
	 * The raw absolute difference in milliseconds, undivided. Argument order does not matter
	 * because of abs, so 90,000 ms gives 90 seconds or 1.5 minutes from the methods below.
	 */
	public Object evaluateMilliSecondsBetween(List<Object> parameters)
	{
		return absoluteDateDifference(parameters);
	}

	public Object  evaluateSecondsBetween(List<Object> parameters)
	{
		return absoluteDateDifference(parameters).divide(new BigDecimal(1000), getDecimalMathContext());
	}

	public Object  evaluateMinutesBetween(List<Object> parameters)
	{
		return absoluteDateDifference(parameters).divide(new BigDecimal(60*1000), getDecimalMathContext());
	}

	public Object  evaluateHoursBetween(List<Object> parameters)
	{
		return absoluteDateDifference(parameters).divide(new BigDecimal(60*60*1000), getDecimalMathContext());
	}

	public Object  evaluateDaysBetween(List<Object> parameters) 
	{
		return absoluteDateDifference(parameters).divide(new BigDecimal(24*60*60*1000), getDecimalMathContext());
	}

	public Object evaluateWeeksBetween(List<Object> parameters) 
	{
		// 7*24*60*60*1000 = 604,800,000, which fits in an int.
		return absoluteDateDifference(parameters).divide(new BigDecimal(7*24*60*60*1000), getDecimalMathContext());
	}

	private MathContext getDecimalMathContext() {
		return component.projectStore().getProjectSettings().getModelSettings().getDecimalMathContext();
	}

	private BigDecimal absoluteDateDifference(List<Object> parameters)
	{
		Date date1 = (Date)parameters.get(0);
		Date date2 = (Date)parameters.get(1);
		// Subtracted as long epoch milliseconds before wrapping in BigDecimal.
		return new BigDecimal(date1.getTime() - date2.getTime()).abs();
	}

	/**
	 * The millisecond through hour adders pass false for nonLocalTimeInput. Only day and larger
	 * units honour the caller's flag. In every adder the amount is narrowed to int.
	 */
	public Object evaluateAddMilliseconds(List<Object> parameters, IContext context)
	{
		return evaluateAddTimeUnit((Date)parameters.get(0), ((Number)parameters.get(1)).intValue(), TimeUnit.Millisecond, false, context);
	}

	public Object evaluateAddSeconds(List<Object> parameters, IContext context)
	{
		return evaluateAddTimeUnit((Date)parameters.get(0), ((Number)parameters.get(1)).intValue(), TimeUnit.Second, false, context);
	}

	public Object evaluateAddMinutes(List<Object> parameters, IContext context)
	{
		return evaluateAddTimeUnit((Date)parameters.get(0), ((Number)parameters.get(1)).intValue(), TimeUnit.Minute, false, context);
	}

	public Object evaluateAddHours(List<Object> parameters, IContext context)
	{
		return evaluateAddTimeUnit((Date)parameters.get(0), ((Number)parameters.get(1)).intValue(), TimeUnit.Hour, false, context);
	}

	public Object evaluateAddDays(List<Object> parameters, boolean nonLocalTimeInput, IContext context)
	{
		return evaluateAddTimeUnit((Date)parameters.get(0), ((Number)parameters.get(1)).intValue(), TimeUnit.Day, nonLocalTimeInput, context);
	}

	public Object evaluateAddWeeks(List<Object> parameters, boolean nonLocalTimeInput, IContext context)
	{
		return evaluateAddTimeUnit((Date)parameters.get(0), ((Number)parameters.get(1)).intValue(), TimeUnit.Week, nonLocalTimeInput, context);
	}

	public Object evaluateAddMonths(List<Object> parameters, boolean nonLocalTimeInput, IContext context)
	{
		return evaluateAddTimeUnit((Date)parameters.get(0), ((Number)parameters.get(1)).intValue(), TimeUnit.Month, nonLocalTimeInput, context);
	}

	public Object evaluateAddYears(List<Object> parameters, boolean nonLocalTimeInput, IContext context)
	{
		return evaluateAddTimeUnit((Date)parameters.get(0), ((Number)parameters.get(1)).intValue(), TimeUnit.Year, nonLocalTimeInput, context);
	}

	private enum TimeUnit {
		Millisecond, Second, Minute, Hour, Day, Week, Month, Year
	}

	/**
	 * Calendar.add applies the unit in the chosen time zone. Month and year additions clamp the
	 * day to the target month's length, so day 31 plus one month into a 30-day month lands on day
	 * 30.
	 */
	private Date evaluateAddTimeUnit(Date input, int amount, TimeUnit unit, boolean nonLocalTimeInput, IContext context)
	{
		Calendar calendar = TimeZoneUtil.getNewCalendarWithCorrectTimeZone(nonLocalTimeInput, context);
		calendar.setTime(input);
		switch (unit) {
		case Millisecond:
			calendar.add(Calendar.MILLISECOND, amount);
			break;
		case Second:
			calendar.add(Calendar.SECOND, amount);
			break;
		case Minute:
			calendar.add(Calendar.MINUTE, amount);
			break;
		case Hour:
			calendar.add(Calendar.HOUR_OF_DAY, amount);
			break;
		case Day:
			calendar.add(Calendar.DAY_OF_MONTH, amount);
			break;
		case Week:
			calendar.add(Calendar.WEEK_OF_YEAR, amount);
			break;
		case Month:
			calendar.add(Calendar.MONTH, amount);
			break;
		case Year:
			calendar.add(Calendar.YEAR, amount);
			break;
		default:
			throw new DravivoRuntimeException("Unknown time unit '" + unit + "'");
		}

		return calendar.getTime();
	}

	/**
	 * Returns the Calendar, still in the chosen zone, rather than a Date, so the coarser trims can
	 * keep clearing fields on it.
	 */
	public Calendar evaluateTrimToSeconds(Date input, boolean nonLocalTimeInput, IContext context)
	{
		Calendar calendar = TimeZoneUtil.getNewCalendarWithCorrectTimeZone(nonLocalTimeInput, context);
		calendar.setTime(input);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	public Calendar evaluateTrimToMinutes(Date input, boolean nonLocalTimeInput, IContext context)
	{
		Calendar calendar = evaluateTrimToSeconds(input, nonLocalTimeInput, context);
		calendar.set(Calendar.SECOND, 0);
		return calendar;
	}

	public Calendar evaluateTrimToHours(Date input, boolean nonLocalTimeInput, IContext context)
	{
		Calendar calendar = evaluateTrimToMinutes(input, nonLocalTimeInput, context);
		calendar.set(Calendar.MINUTE, 0);
		return calendar;
	}

	/**
	 * Built on the hour trim, so hour, minute, second and millisecond are all zero.
	 */
	public Calendar evaluateTrimToDays(Date input, boolean nonLocalTimeInput, IContext context)
	{
		Calendar calendar = evaluateTrimToHours(input, nonLocalTimeInput, context);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		return calendar;
	}
	
	public Calendar evaluateTrimToMonths(Date input, boolean nonLocalTimeInput, IContext context)
	{
		Calendar calendar = evaluateTrimToDays(input, nonLocalTimeInput, context);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		return calendar;
	}	
	
	/**
	 * Built on the month trim, so the result is January 1 at midnight of the input's year in that
	 * zone.
	 */
	public Calendar evaluateTrimToYears(Date input, boolean nonLocalTimeInput, IContext context)
	{
		Calendar calendar = evaluateTrimToMonths(input, nonLocalTimeInput, context);
		calendar.set(Calendar.MONTH, Calendar.JANUARY);
		return calendar;
	}
}
