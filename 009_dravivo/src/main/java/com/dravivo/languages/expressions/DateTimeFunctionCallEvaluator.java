/*
 * Evaluates the expression language's date and time functions. It builds a date from numeric
 * parts, parses and formats text, measures the gap between two dates, adds a count of units and
 * truncates a date to a unit. Each operation that depends on a time zone asks TimeZoneUtil for a
 * new Calendar, chosen by the useCalendarUtc flag and the context, so no calendar is shared
 * between calls. Formatting uses a pattern from the model project store for the session language,
 * or the locale's short style when none is stored. Differences are taken as absolute milliseconds
 * in BigDecimal and divided using the decimal MathContext reached through the constructor's
 * component.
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
	 * Gives access to the project settings whose decimal MathContext controls precision and
	 * rounding in the Between divisions.
	 */
	private final LocalComponent component;

	DateTimeFunctionCallEvaluator(LocalComponent component) {
		this.component = component;
	}



	/**
	 * Parameters are positional: year, month counted from 1, day, hour, minute, second and
	 * millisecond. Any missing trailing part takes a default, so [2020, 3] gives 1 March 2020 at
	 * 00:00:00.000 in the chosen zone. Every field down to the millisecond is set, so nothing from
	 * the moment the calendar was created stays in the result.
	 */
	Object evaluateDateTime(List<Object> parameterValues, boolean useCalendarUtc, IContext context)
	{
		Calendar dateCalendar = TimeZoneUtil.getNewCalendarWithCorrectTimeZone(useCalendarUtc, context);
		int count = parameterValues.size();
		dateCalendar.set(Calendar.YEAR, (count > 0)?((Number)parameterValues.get(0)).intValue():1);		// year
		// Calendar months start at 0, so an input of 3 becomes field value 2, which is March.
		dateCalendar.set(Calendar.MONTH, (count > 1)?(((Number)parameterValues.get(1)).intValue()-1):0);// month
		dateCalendar.set(Calendar.DAY_OF_MONTH, (count > 2)?((Number)parameterValues.get(2)).intValue():1);   // day
		dateCalendar.set(Calendar.HOUR_OF_DAY, (count > 3)?((Number)parameterValues.get(3)).intValue():0);		// hour
		dateCalendar.set(Calendar.MINUTE, (count > 4)?((Number)parameterValues.get(4)).intValue():0);		// minute
		dateCalendar.set(Calendar.SECOND, (count > 5)?((Number)parameterValues.get(5)).intValue():0);		// second
		dateCalendar.set(Calendar.MILLISECOND, (count > 6)?((Number)parameterValues.get(6)).intValue():0);// millisecond
		return dateCalendar.getTime();
	}

	/**
	 * The pattern is read with the session locale, and the zone comes from TimeZoneUtil before any
	 * parse. With two parameters, text that does not match throws ParseException. With a third,
	 * Date parameter, that date is returned instead. Any other parameter count leaves the result
	 * null.
	 */
	Object evaluateParseDateTime(List<Object> parameterValues, boolean useCalendarUtc, IContext context) throws ParseException
	{
		Object dateTime = null;
		String dateString = String.valueOf(parameterValues.get(0));
		String dateFormat = String.valueOf(parameterValues.get(1));
		DateFormat dtFormat = new SimpleDateFormat(dateFormat, context.getSession().getComponent().core().getLocale(context));
		TimeZoneUtil.setTimeZone(dtFormat, useCalendarUtc, context);
		if (parameterValues.size() == 2)
		{
			dateTime = dtFormat.parse(dateString);
		}
		else if (parameterValues.size() == 3)
		{
			Date alternative = (Date)parameterValues.get(2);
			try
			{
				dateTime = dtFormat.parse(dateString);
			}
			catch (ParseException pe1)
			{
				dateTime = alternative;
			}
		}
		return dateTime;
	}

	/**
	 * With one parameter the configured or locale default date-time format is used. With two, the
	 * second parameter is a SimpleDateFormat pattern applied with the session locale. Any other
	 * count throws DravivoRuntimeException.
	 */
	static Object evaluateFormatDateTime(IContext context, List<Object> parameterValues, boolean useCalendarUtc)
	{
		Object datetime = null;
		Date date = (Date)parameterValues.get(0);
		if (parameterValues.size() == 1)
		{
			DateFormat dtFormat = getDateFormat(context, MxDateFormat.DATETIME);
			datetime = evaluateWithCalendar(date, dtFormat, useCalendarUtc, context);
		}
		else if (parameterValues.size() == 2)
		{
			Locale locale = context.getSession().getComponent().core().getLocale(context);
			DateFormat dtFormat = new SimpleDateFormat((String)parameterValues.get(1), locale);
			datetime = evaluateWithCalendar(date, dtFormat, useCalendarUtc, context);
		}
		else
			throw new DravivoRuntimeException("Unsupported number of parameters: " + parameterValues.size());

		return datetime;
	}

	/**
	 * FunctionCallExpr calls this overload to turn any Date value into text, always with
	 * useCalendarUtc false.
	 */
	static Object evaluateFormatDateTime(IContext context, Date value, boolean useCalendarUtc)
	{
		return evaluateWithCalendar(value, getDateFormat(context, MxDateFormat.DATETIME), useCalendarUtc, context);
	}

	static Object evaluateFormatDate(IContext context, Date value, boolean useCalendarUtc)
	{
		return evaluateWithCalendar(value, getDateFormat(context, MxDateFormat.DATE), useCalendarUtc, context);
	}

	static Object evaluateFormatTime(IContext context, Date value, boolean useCalendarUtc)
	{
		return evaluateWithCalendar(value, getDateFormat(context, MxDateFormat.TIME), useCalendarUtc, context);
	}

	/**
	 * Swapping in a calendar for the chosen zone is the only step that makes the UTC variants
	 * differ from the local ones. The format object passed in is changed by this call, and each
	 * caller here passes a newly created one.
	 */
	private static Object evaluateWithCalendar(Date date, DateFormat format, boolean useCalendarUtc, IContext context)
	{
		format.setCalendar(TimeZoneUtil.getNewCalendarWithCorrectTimeZone(useCalendarUtc, context));
		return format.format(date);
	}

	/**
	 * A non-empty custom pattern stored for the session's language code and this format kind is
	 * used first. An empty result means none is stored, and the locale's SHORT style for
	 * date-time, date or time is used instead.
	 */
	private static DateFormat getDateFormat(IContext context, MxDateFormat dateFormat)
	{
		DateFormat ret = null;

		String customDateFormat = MxRuntimeImpl.getInstance().getModelProjectStore().getCustomDateFormatPattern(context.getSession().getLanguage().getCode(), dateFormat, "");
		if (!customDateFormat.isEmpty())
		{
			ret = new SimpleDateFormat(customDateFormat, context.getSession().getComponent().core().getLocale(context));
		}
		else
		{
			if (dateFormat == MxDateFormat.DATETIME)
				ret = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, context.getSession().getComponent().core().getLocale(context));
			else if (dateFormat == MxDateFormat.DATE)
				ret = DateFormat.getDateInstance(DateFormat.SHORT, context.getSession().getComponent().core().getLocale(context));
			else if (dateFormat == MxDateFormat.TIME)
				ret = DateFormat.getTimeInstance(DateFormat.SHORT, context.getSession().getComponent().core().getLocale(context));
		}
		return ret;
	}

	/**
	 * Returns the absolute gap in whole milliseconds, with no division and no MathContext.
	 */
	Object evaluateMilliSecondsBetween(List<Object> parameterValues)
	{
		return absoluteDateDifference(parameterValues);
	}

	Object evaluateSecondsBetween(List<Object> parameterValues)
	{
		BigDecimal diff = absoluteDateDifference(parameterValues);
		// For example, 90,500 ms between the dates gives 90.5 seconds, rounded as the project
		// MathContext requires.
		return diff.divide(new BigDecimal(1000), getDecimalMathContext());
	}

	Object evaluateMinutesBetween(List<Object> parameterValues)
	{
		BigDecimal diff = absoluteDateDifference(parameterValues);
		return diff.divide(new BigDecimal(60000), getDecimalMathContext());
	}

	Object evaluateHoursBetween(List<Object> parameterValues)
	{
		BigDecimal diff = absoluteDateDifference(parameterValues);
		return diff.divide(new BigDecimal(3600000), getDecimalMathContext());
	}

	Object evaluateDaysBetween(List<Object> parameterValues)
	{
		BigDecimal diff = absoluteDateDifference(parameterValues);
		// A day is taken as a fixed 86,400,000 ms, so a span of 23 hours across a daylight-saving
		// change gives about 0.958 days, not 1.
		return diff.divide(new BigDecimal(86400000), getDecimalMathContext());
	}

	Object evaluateWeeksBetween(List<Object> parameterValues)
	{
		BigDecimal diff = absoluteDateDifference(parameterValues);
		// 7 × 24 × 3600 × 1000 is 604,800,000, which is still within int range, so this int
		// product does not overflow.
		BigDecimal weekMSec = new BigDecimal(7 * 24 * 3600 * 1000);	// no of milliseconds in a week
		return diff.divide(weekMSec, getDecimalMathContext());
	}

	/**
	 * Read again on each call, so the precision follows whatever the model settings hold at that
	 * moment.
	 */
	private MathContext getDecimalMathContext()
	{
		return component.projectStore()
			.getProjectSettings()
			.getModelSettings()
			.getDecimalMathContext();
	}

	/**
	 * The order of the two dates does not matter. For example, d1 at 1,000 ms and d2 at 4,000 ms
	 * give 3,000.
	 */
	private BigDecimal absoluteDateDifference(List<Object> parameterValues)
	{
		Date d1 = (Date)parameterValues.get(0);
		Date d2 = (Date)parameterValues.get(1);
		long diff = d1.getTime() - d2.getTime();
		return new BigDecimal(diff).abs();	// no of milliseconds between
	}

	/**
	 * Each constant maps to exactly one Calendar field in addTimeUnitToCalendar.
	 */
	enum TimeUnit
	{
		Millisecond,
		Second,
		Minute,
		Hour,
		Day,
		Week,
		Month,
		Year;
	}

	/**
	 * The first parameter is the start Date and the second a Number count, widened to long. The
	 * calendar's zone decides where day, month and year boundaries fall.
	 */
	static Object evaluateAddTime(List<Object> parameterValues, TimeUnit unit, boolean useCalendarUtc, IContext context)
	{
		long count = ((Number)parameterValues.get(1)).longValue();
		Calendar calendar = TimeZoneUtil.getNewCalendarWithCorrectTimeZone(useCalendarUtc, context);
		calendar.setTime((Date)parameterValues.get(0));
		return evaluateAddTimeUnit(calendar, count, unit);
	}

	/**
	 * Calendar.add takes an int, so a count above Integer.MAX_VALUE is added in chunks. For
	 * example, 3,000,000,000 becomes one add of 2,147,483,647 and then one of 852,516,353.
	 */
	private static Date evaluateAddTimeUnit(Calendar c, long count, TimeUnit timeUnit)
	{
		long rest = count;
		while (rest > Integer.MAX_VALUE)
		{
			addTimeUnitToCalendar(c, Integer.MAX_VALUE, timeUnit);
			rest -= Integer.MAX_VALUE;
		}
		addTimeUnitToCalendar(c, (int)rest, timeUnit);
		return c.getTime();
	}

	private static void addTimeUnitToCalendar(Calendar calendar, int count, TimeUnit timeUnit)
	{
		switch (timeUnit)
		{
		case Millisecond:
			calendar.add(Calendar.MILLISECOND, count);
			break;
		case Second:
			calendar.add(Calendar.SECOND, count);
			break;
		case Minute:
			calendar.add(Calendar.MINUTE, count);
			break;
		case Hour:
			calendar.add(Calendar.HOUR_OF_DAY, count);
			break;
		case Day:
			calendar.add(Calendar.DAY_OF_MONTH, count);
			break;
		case Week:
			calendar.add(Calendar.WEEK_OF_YEAR, count);
			break;
		// Calendar keeps the day of month where it can and clamps it otherwise, so 31 January plus
		// one month lands on 28 or 29 February.
		case Month:
			calendar.add(Calendar.MONTH, count);
			break;
		case Year:
			calendar.add(Calendar.YEAR, count);
			break;
		default:
			throw new DravivoRuntimeException("Unknown time unit '" + timeUnit + "'");
		}
	}

	/**
	 * The trims form a chain: each coarser one calls the next finer one and clears one more field.
	 * trimToYears therefore zeroes the millisecond, second, minute and hour, sets the day to 1 and
	 * sets the month to January. The Calendar is returned so callers can call getTime.
	 */
	Calendar evaluateTrimToSeconds(Date date, boolean useCalendarUtc, IContext context)
	{
		Calendar calendar = TimeZoneUtil.getNewCalendarWithCorrectTimeZone(useCalendarUtc, context);
		calendar.setTime(date);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	Calendar evaluateTrimToMinutes(Date date, boolean useCalendarUtc, IContext context)
	{
		Calendar calendar = evaluateTrimToSeconds(date, useCalendarUtc, context);
		calendar.set(Calendar.SECOND, 0);
		return calendar;
	}

	Calendar evaluateTrimToHours(Date date, boolean useCalendarUtc, IContext context)
	{
		Calendar calendar = evaluateTrimToMinutes(date, useCalendarUtc, context);
		calendar.set(Calendar.MINUTE, 0);
		return calendar;
	}

	Calendar evaluateTrimToDays(Date date, boolean useCalendarUtc, IContext context)
	{
		Calendar calendar = evaluateTrimToHours(date, useCalendarUtc, context);
		// Hour 0 is midnight in the calendar's own zone, so the UTC and local variants give
		// different instants for the same date.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		return calendar;
	}

	Calendar evaluateTrimToMonths(Date date, boolean useCalendarUtc, IContext context)
	{
		Calendar calendar = evaluateTrimToDays(date, useCalendarUtc, context);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		return calendar;
	}

	Calendar evaluateTrimToYears(Date date, boolean useCalendarUtc, IContext context)
	{
		Calendar calendar = evaluateTrimToMonths(date, useCalendarUtc, context);
		calendar.set(Calendar.MONTH, 0);
		return calendar;
	}
}
