/*
 * Implements the date and time functions of the expression language: building a date from numeric
 * parts, parsing and formatting text, measuring the distance between two dates, adding time units
 * and truncating to a unit. TimeZoneUtil gives each calendar or format its time zone from the
 * isUTC flag and the context. As a result, the same inputs can yield different results in UTC and
 * local mode. Distances are BigDecimal counts whose divisions round with the project's decimal
 * MathContext, read through the component given to the constructor. Parameters arrive as an
 * untyped list and are cast by position.
 */
package com.dravivo.languages.expressions;

import com.dravivo.core.action.Context;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.impl.MxRuntimeImpl;
import com.dravivo.modelstorage.MxDateFormat;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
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

public class DateTimeFunctionCallEvaluator {

	private final LocalComponent component;

	DateTimeFunctionCallEvaluator(LocalComponent component) {
		this.component = component;
	}

	Object evaluateDateTime(List<Object> parameters, boolean isUTC, Context context) {
		Calendar calendar = TimeZoneUtil.getNewCalendarWithCorrectTimeZone(isUTC, context);
		int parameterSize = parameters.size();
		// Missing trailing parts default to year 1, January, day 1 and midnight, so a
		// single-parameter call gives the start of that year.
		calendar.set(Calendar.YEAR, parameterSize > 0 ? ((Number) parameters.get(0)).intValue() : 1);
		// Months are 1-based in the expression but 0-based in Calendar, so an input of 3 sets
		// index 2, March.
		calendar.set(Calendar.MONTH, parameterSize > 1 ? (((Number) parameters.get(1)).intValue() - 1) : 0);
		calendar.set(Calendar.DAY_OF_MONTH, parameterSize > 2 ? ((Number) parameters.get(2)).intValue() : 1);
		calendar.set(Calendar.HOUR_OF_DAY, parameterSize > 3 ? ((Number) parameters.get(3)).intValue() : 0);
		calendar.set(Calendar.MINUTE, parameterSize > 4 ? ((Number) parameters.get(4)).intValue() : 0);
		calendar.set(Calendar.SECOND, parameterSize > 5 ? ((Number) parameters.get(5)).intValue() : 0);
		calendar.set(Calendar.MILLISECOND, parameterSize > 6 ? ((Number) parameters.get(6)).intValue() : 0);
		return calendar.getTime();
	}

	Object evaluateParseDateTime(List<Object> parameters, boolean isUTC, Context context) throws ParseException {
		Date parsedDate = null;
		Date defaultDate;
		String dateTimeString = String.valueOf(parameters.get(0));
		String formatString = String.valueOf(parameters.get(1));
		Locale locale = context.getSession().getComponent().core().getLocale(context);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatString, locale);
		// The parser gets its time zone before parsing, so the same text yields a different
		// instant in UTC and local mode.
		TimeZoneUtil.setTimeZone(simpleDateFormat, isUTC, context);

		switch (parameters.size()) {
			// With two parameters, a parse failure propagates as ParseException. With a third
			// parameter, a Date, unparseable text returns that fallback instead.
			case 2 -> parsedDate = simpleDateFormat.parse(dateTimeString);
			case 3 -> {
				defaultDate = (Date) parameters.get(2);
				try {
					parsedDate = simpleDateFormat.parse(dateTimeString);
				} catch (ParseException e) {
					parsedDate = defaultDate;
				}
			}
			default -> {}
		}
		return parsedDate;
	}

	static Object evaluateFormatDateTime(Context context, List<Object> parameters, boolean isUTC) {
		Date date = (Date) parameters.get(0);
		DateFormat dateFormat = null;
		// One parameter uses the default date-time format. A second parameter is a
		// SimpleDateFormat pattern in the session locale. Any other count throws
		// DravivoRuntimeException.
		if (parameters.size() == 1) {
			dateFormat = getDateFormat(context, MxDateFormat.DATETIME);
		} else if (parameters.size() == 2) {
			Locale locale = context.getSession().getComponent().core().getLocale(context);
			dateFormat = new SimpleDateFormat((String) parameters.get(1), locale);
		} else {
			throw new DravivoRuntimeException("Unsupported number of parameters: " + parameters.size());
		}
		return evaluateWithCalendar(date, dateFormat, isUTC, context);
	}

	static Object evaluateFormatDateTime(Context context, Date date, boolean isUTC) {
		return evaluateWithCalendar(date, getDateFormat(context, MxDateFormat.DATETIME), isUTC, context);
	}

	static Object evaluateFormatDate(Context context, Date date, boolean isUTC) {
		return evaluateWithCalendar(date, getDateFormat(context, MxDateFormat.DATE), isUTC, context);
	}

	static Object evaluateFormatTime(Context context, Date date, boolean isUTC) {
		return evaluateWithCalendar(date, getDateFormat(context, MxDateFormat.TIME), isUTC, context);
	}

	private static Object evaluateWithCalendar(Date date, DateFormat dateFormat, boolean isUTC, Context context) {
		Calendar calendar = TimeZoneUtil.getNewCalendarWithCorrectTimeZone(isUTC, context);

		// Setting the calendar makes the format render in that calendar's time zone instead of the
		// JVM default.
		dateFormat.setCalendar(calendar);
		return dateFormat.format(date);
	}


	private static DateFormat getDateFormat(Context context, MxDateFormat formatType) {
		MxRuntimeImpl instance = MxRuntimeImpl.getInstance();
		// A custom pattern stored for the session's language code wins. The empty-string default
		// means there is none, and then a SHORT style in the session locale is used.
		String customPattern = instance.getModelProjectStore().getCustomDateFormatPattern(context.getSession().getLanguage().getCode(), formatType, "");

		if(!customPattern.isEmpty()){
			Locale locale1 = context.getSession().getComponent().core().getLocale(context);
			return new SimpleDateFormat(customPattern, locale1);
		}

		if (formatType == MxDateFormat.DATETIME)
			return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, context.getSession().getComponent().core().getLocale(context));
		else if (formatType == MxDateFormat.DATE)
			return DateFormat.getDateInstance(DateFormat.SHORT, context.getSession().getComponent().core().getLocale(context));
		else if (formatType == MxDateFormat.TIME)
			return DateFormat.getTimeInstance(DateFormat.SHORT, context.getSession().getComponent().core().getLocale(context));
		
		return null;
	}

	Object evaluateMilliSecondsBetween(List<Object> parameters) {
		return absoluteDateDifference(parameters);
	}

	Object evaluateSecondsBetween(List<Object> parameters) {
		// Millisecond distances are divided per unit: 90000 ms gives 90 seconds or 1.5 minutes,
		// rounded to the MathContext.
		return absoluteDateDifference(parameters).divide(new BigDecimal(1000), getDecimalMathContext());
	}

	Object evaluateMinutesBetween(List<Object> parameters) {
		return absoluteDateDifference(parameters).divide(new BigDecimal(1000 * 60), getDecimalMathContext());
	}

	Object evaluateHoursBetween(List<Object> parameters) {
		return absoluteDateDifference(parameters).divide(new BigDecimal(1000 * 60 * 60), getDecimalMathContext());
	}

	Object evaluateDaysBetween(List<Object> parameters) {
		return absoluteDateDifference(parameters).divide(new BigDecimal(1000 * 60 * 60 * 24), getDecimalMathContext());
	}

	Object evaluateWeeksBetween(List<Object> parameters) {
		// 1000*60*60*24*7 is 604800000, still within int range, so the int product does not
		// overflow.
		return absoluteDateDifference(parameters).divide(new BigDecimal(1000 * 60 * 60 * 24 * 7), getDecimalMathContext());
	}

	private MathContext getDecimalMathContext() {
		return component.projectStore().getProjectSettings().getModelSettings().getDecimalMathContext();
	}

	private BigDecimal absoluteDateDifference(List<Object> parameters) {
		Date firstDate = (Date) parameters.get(0);
		Date lastDate = (Date) parameters.get(1);
		// The difference is taken as an absolute value, so the order of the two dates does not
		// matter.
		return new BigDecimal(firstDate.getTime() - lastDate.getTime()).abs();
	}

	enum TimeUnit {
		Millisecond, Second, Minute, Hour, Day, Week, Month, Year
	}

	static Object evaluateAddTime(List<Object> parameters, TimeUnit unit, boolean isUTC, Context context) {
		Date parameterDate = (Date) parameters.get(0);
		// The amount may be any Number and is truncated to a long, so 2.9 adds 2 units.
		long amount = ((Number) parameters.get(1)).longValue();
		Calendar calendar = TimeZoneUtil.getNewCalendarWithCorrectTimeZone(isUTC, context);

		calendar.setTime(parameterDate);
		return evaluateAddTimeUnit(calendar, amount, unit);
	}

	private static Date evaluateAddTimeUnit(Calendar calendar, long amount, TimeUnit unit) {
		// Calendar.add only takes an int, so larger amounts are added in int-sized steps
		long remaining = amount;
		// For example, 5000000000 adds Integer.MAX_VALUE twice and then the remaining 705032706.
		// The second loop handles large negative amounts the same way.
		while (remaining > Integer.MAX_VALUE) {
			addTimeUnitToCalendar(calendar, Integer.MAX_VALUE, unit);
			remaining = remaining - Integer.MAX_VALUE;
		}
		while (remaining < Integer.MIN_VALUE) {
			addTimeUnitToCalendar(calendar, Integer.MIN_VALUE, unit);
			remaining = remaining - Integer.MIN_VALUE;
		}
		addTimeUnitToCalendar(calendar, (int) remaining, unit);
		return calendar.getTime();
	}

	private static void addTimeUnitToCalendar(Calendar calendar, int amount, TimeUnit unit) {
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
			// Weeks are added through WEEK_OF_YEAR, which moves the date by seven days per unit.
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
	}

	/**
	 * The trim methods chain from finest to coarsest. Each calls the previous one and zeroes one
	 * more field, and each returns the Calendar rather than a Date.
	 */
	Calendar evaluateTrimToSeconds(Date date, boolean isUTC, Context context) {
		Calendar calendar = TimeZoneUtil.getNewCalendarWithCorrectTimeZone(isUTC, context);

		calendar.setTime(date);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	Calendar evaluateTrimToMinutes(Date date, boolean isUTC, Context context) {
		Calendar resultDate = evaluateTrimToSeconds(date, isUTC, context);

		resultDate.set(Calendar.SECOND, 0);
		return resultDate;
	}

	Calendar evaluateTrimToHours(Date date, boolean isUTC, Context context) {
		Calendar resultDate = evaluateTrimToMinutes(date, isUTC, context);

		resultDate.set(Calendar.MINUTE, 0);
		return resultDate;
	}

	Calendar evaluateTrimToDays(Date date, boolean isUTC, Context context) {
		Calendar resultDate = evaluateTrimToHours(date, isUTC, context);

		resultDate.set(Calendar.HOUR_OF_DAY, 0);
		return resultDate;
	}

	Calendar evaluateTrimToMonths(Date date, boolean isUTC, Context context) {
		Calendar resultDate = evaluateTrimToDays(date, isUTC, context);

		// DATE is the day of month; days start at 1, not 0.
		resultDate.set(Calendar.DATE, 1);
		return resultDate;
	}

	Calendar evaluateTrimToYears(Date date, boolean isUTC, Context context) {
		Calendar resultDate = evaluateTrimToMonths(date, isUTC, context);

		// MONTH 0 is January, so this yields the start of the year.
		resultDate.set(Calendar.MONTH, 0);
		return resultDate;
	}
}
