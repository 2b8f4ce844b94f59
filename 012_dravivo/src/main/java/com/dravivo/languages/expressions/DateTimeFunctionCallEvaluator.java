/*
 * Implements the date and time functions of the expression language; each takes its arguments as
 * an untyped parameter list or as a Date and returns the computed value. Calendars and formatters
 * are created per call and set to a time zone that TimeZoneUtil chooses from the
 * usesHelperFunctions flag and the context. Locale and custom format patterns come from the
 * session. Differences are exact millisecond spans divided into larger units with the project's
 * decimal MathContext, and additions all go through one Calendar.add dispatcher. The trim
 * functions chain from seconds up to years, each step clearing one more field.
 */
package com.dravivo.languages.expressions;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.impl.MxRuntimeImpl;
import com.dravivo.model.forms.ModelDateFormat;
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

public class DateTimeFunctionCallEvaluator {
	
	/**
	 * Used only to reach the project's decimal MathContext for the *Between functions.
	 */
	private final LocalComponent component;
	
	public DateTimeFunctionCallEvaluator(LocalComponent component) {
		this.component = component;
	}
	
	public Object evaluateDateTime(List<Object> parameters, boolean usesHelperFunctions, IContext context) {
		// Parameters are year, month counted from 1, day, hour, minute, second and millisecond, in
		// that order. Missing trailing parameters take the defaults below, so an empty list yields
		// the first instant of year 1 in the calendar's zone.
		Calendar calendar = TimeZoneUtil.getNewCalendarWithCorrectTimeZone(usesHelperFunctions, context);
		int numParameters = parameters.size();
		
		calendar.set(Calendar.YEAR, numParameters > 0 ? ((Number)parameters.get(0)).intValue() : 1);
		// Calendar months start at 0, so a month parameter of 3 is stored as 2, which is March.
		calendar.set(Calendar.MONTH, numParameters > 1 ? ((Number)parameters.get(1)).intValue() - 1 : 0);
		calendar.set(Calendar.DAY_OF_MONTH, numParameters > 2 ? ((Number)parameters.get(2)).intValue() : 1);
		calendar.set(Calendar.HOUR_OF_DAY, numParameters > 3 ? ((Number)parameters.get(3)).intValue() : 0);
		calendar.set(Calendar.MINUTE, numParameters > 4 ? ((Number)parameters.get(4)).intValue() : 0);
		calendar.set(Calendar.SECOND, numParameters > 5 ? ((Number)parameters.get(5)).intValue() : 0);
		calendar.set(Calendar.MILLISECOND, numParameters > 6 ? ((Number)parameters.get(6)).intValue() : 0);
		
		return calendar.getTime();
	}

	public Object evaluateParseDateTime(List<Object> parameters, boolean usesHelperFunctions, IContext context) throws ParseException {
		Date parsedDate = null;
		// The first parameter is the text that gets parsed and the second is the SimpleDateFormat
		// pattern, whatever the variable names suggest.
		String formatString = String.valueOf(parameters.get(0));
		String stringValue = String.valueOf(parameters.get(1));
		DateFormat dateFormat = new SimpleDateFormat(stringValue, context.getSession().getComponent().core().getLocale(context));
		// The zone is set before parsing, so the text is read as wall-clock time in that zone.
		TimeZoneUtil.setTimeZone(dateFormat, usesHelperFunctions, context);
		
		// With any parameter count other than two or three, nothing is parsed and null is
		// returned.
		if (parameters.size() == 2) {
			parsedDate = dateFormat.parse(formatString);
		} else if (parameters.size() == 3) {
			//Three parameters: the third is the fallback date used when parsing fails.
			Date date = (Date) parameters.get(2);
			try {
				parsedDate = dateFormat.parse(formatString);
			} catch (ParseException e) {
				// Only ParseException is caught, so the third parameter is returned just for text
				// the pattern cannot read.
				parsedDate = date;
			}
		}

		return parsedDate;
	}

	public Object evaluateFormatDateTime(IContext context,
			List<Object> parameters, boolean usesHelperFunctions) {
		Date date = (Date) parameters.get(0);
		Locale locale = context.getSession().getComponent().core().getLocale(context);
		Object retValue = null;
		DateFormat formatter = null;
		// One parameter uses the configured datetime pattern or the locale's short style; with
		// two, the second parameter is the pattern.
		if(parameters.size() == 1) {
			formatter = getDateFormat(context, ModelDateFormat.DATETIME);
		} else if(parameters.size() == 2){
			formatter = new SimpleDateFormat((String)parameters.get(1), locale);
		} else {
			throw new DravivoRuntimeException("Unsupported number of parameters: " + parameters.size());
		}

		// Set after either formatter is chosen, so both paths format in the same zone.
		TimeZoneUtil.setTimeZone(formatter, usesHelperFunctions, context);
		
		retValue = formatter.format(date);
		return retValue;
	}
	
	/**
	 * Same result as the one-parameter list form, but takes the Date directly.
	 */
	public Object evaluateFormatDateTime(IContext context, Date date, boolean usesHelperFunctions) {
		DateFormat formatter = getDateFormat(context, ModelDateFormat.DATETIME);
		TimeZoneUtil.setTimeZone(formatter, usesHelperFunctions, context);
		return formatter.format(date);
	}
	
	public Object evaluateFormatDate(IContext context, Date date, boolean usesHelperFunctions) {
		DateFormat formatter = getDateFormat(context, ModelDateFormat.DATE);
		TimeZoneUtil.setTimeZone(formatter, usesHelperFunctions, context);
		return formatter.format(date);
	}
	
	public Object evaluateFormatTime(IContext context, Date date, boolean usesHelperFunctions) {
		DateFormat formatter = getDateFormat(context, ModelDateFormat.TIME);
		TimeZoneUtil.setTimeZone(formatter, usesHelperFunctions, context);
		return formatter.format(date);
	}

	private DateFormat getDateFormat(IContext context, ModelDateFormat modelDateFormat) {
		DateFormat formatter;
		// The custom pattern is looked up by the session's language code. The "" default means no
		// pattern is configured, which the isEmpty check below tests.
		String pattern = MxRuntimeImpl.getInstance().getModelProjectStore().getCustomDateFormatPattern(context.getSession().getLanguage().getCode(), modelDateFormat, "");
		
		if (!pattern.isEmpty()) {
			formatter = new SimpleDateFormat(pattern, context.getSession().getComponent().core().getLocale(context) );
		} else if (modelDateFormat == ModelDateFormat.DATETIME) {
			// Without a custom pattern, the JDK short style for the session locale is used.
			formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, context.getSession().getComponent().core().getLocale(context));
		} else if (modelDateFormat == ModelDateFormat.DATE) {
			formatter = DateFormat.getDateInstance(DateFormat.SHORT, context.getSession().getComponent().core().getLocale(context));
		} else if (modelDateFormat == ModelDateFormat.TIME) {
			formatter = DateFormat.getTimeInstance(DateFormat.SHORT, context.getSession().getComponent().core().getLocale(context));			
		} else {
			formatter = null;
		}
		return formatter;
	}

	public Object evaluateMilliSecondsBetween(List<Object> parameters) {
		// Returns the raw BigDecimal count of milliseconds, with no division or rounding.
		return absoluteDateDifference(parameters);
	}

	public Object evaluateSecondsBetween(List<Object> parameters) {
		// Each unit divides the exact millisecond span: 5,400,000 ms gives 5400 seconds, 90
		// minutes and 1.5 hours.
		return absoluteDateDifference(parameters).divide(new BigDecimal(1000), this.getDecimalMathContext());
	}

	public Object evaluateMinutesBetween(List<Object> parameters) {
		return absoluteDateDifference(parameters).divide(new BigDecimal(60 * 1000), this.getDecimalMathContext());
	}

	public Object evaluateHoursBetween(List<Object> parameters) {
		return absoluteDateDifference(parameters).divide(new BigDecimal(60 * 60 * 1000), this.getDecimalMathContext());
	}

	public Object evaluateDaysBetween(List<Object> parameters) {
		// Days are fixed 86,400,000 ms spans, so two wall-clock midnights around a one-hour
		// daylight-saving shift are 23/24 or 25/24 days apart, not 1.
		return absoluteDateDifference(parameters).divide(new BigDecimal(24 * 60 * 60 * 1000), this.getDecimalMathContext());
	}

	public Object evaluateWeeksBetween(List<Object> parameters) {
		// 7 * 24 * 60 * 60 * 1000 is 604,800,000, which still fits in an int.
		return absoluteDateDifference(parameters).divide(new BigDecimal(7 * 24 * 60 * 60 * 1000), this.getDecimalMathContext());
	}

	private MathContext getDecimalMathContext() {
		return this.component.projectStore().getProjectSettings().getDecimalMathContext();
	}

	private BigDecimal absoluteDateDifference(List<Object> parameters) {
		Date date1 = (Date) parameters.get(0);
		Date date2 = (Date) parameters.get(1);
		// abs makes the order of the two dates irrelevant; both parameters must be non-null Dates,
		// or the cast or getTime throws.
		return new BigDecimal(date1.getTime() - date2.getTime()).abs();
	}

	public Object evaluateAddMilliseconds(List<Object> parameters, IContext context) {
		Date date = (Date) parameters.get(0);
		// intValue drops any fraction, so a count of 2.7 adds 2 units.
		int number = ((Number)parameters.get(1)).intValue();
		// The millisecond-to-hour variants pass false for usesHelperFunctions, whatever the caller
		// uses.
		return evaluateAddTimeUnit(date, number, TimeUnit.Millisecond, false, context);
	}

	public Object evaluateAddSeconds(List<Object> parameters, IContext context) {
		Date date = (Date) parameters.get(0);
		int number = ((Number)parameters.get(1)).intValue();
		return evaluateAddTimeUnit(date, number, TimeUnit.Second, false, context);
	}

	public Object evaluateAddMinutes(List<Object> parameters, IContext context) {
		Date date = (Date) parameters.get(0);
		int number = ((Number)parameters.get(1)).intValue();
		return evaluateAddTimeUnit(date, number, TimeUnit.Minute, false, context);
	}

	public Object evaluateAddHours(List<Object> parameters, IContext context) {
		Date date = (Date) parameters.get(0);
		int number = ((Number)parameters.get(1)).intValue();
		return evaluateAddTimeUnit(date, number, TimeUnit.Hour, false, context);
	}

	/**
	 * Day and larger units pass the caller's flag through, so they follow the calendar rules of
	 * the chosen zone.
	 */
	public Object evaluateAddDays(List<Object> parameters, boolean usesHelperFunctions, IContext context) {
		Date date = (Date) parameters.get(0);
		int number = ((Number)parameters.get(1)).intValue();
		return evaluateAddTimeUnit(date, number, TimeUnit.Day, usesHelperFunctions, context);
	}

	public Object evaluateAddWeeks(List<Object> parameters, boolean usesHelperFunctions, IContext context) {
		Date date = (Date) parameters.get(0);
		int number = ((Number)parameters.get(1)).intValue();
		return evaluateAddTimeUnit(date, number, TimeUnit.Week, usesHelperFunctions, context);
	}

	public Object evaluateAddMonths(List<Object> parameters, boolean usesHelperFunctions, IContext context) {
		Date date = (Date) parameters.get(0);
		int number = ((Number)parameters.get(1)).intValue();
		return evaluateAddTimeUnit(date, number, TimeUnit.Month, usesHelperFunctions, context);
	}

	public Object evaluateAddYears(List<Object> parameters, boolean usesHelperFunctions, IContext context) {
		Date date = (Date) parameters.get(0);
		int number = ((Number)parameters.get(1)).intValue();
		return evaluateAddTimeUnit(date, number, TimeUnit.Year, usesHelperFunctions, context);
	}
	
	private enum TimeUnit {Millisecond,Second,Minute,Hour,Day,Week,Month,Year};
	
	private Date evaluateAddTimeUnit(Date date, int number, TimeUnit timeUnit, boolean usesHelperFunctions, IContext context) {
		// A fresh calendar per call means no state is shared between evaluations.
		Calendar calendar = TimeZoneUtil.getNewCalendarWithCorrectTimeZone(usesHelperFunctions, context);
		calendar.setTime(date);
		
		switch (timeUnit) {
		case Millisecond:
			calendar.add(Calendar.MILLISECOND, number);
			break;
		case Second:
			calendar.add(Calendar.SECOND, number);
			break;
		case Minute:
			calendar.add(Calendar.MINUTE, number);
			break;
		case Hour:
			calendar.add(Calendar.HOUR_OF_DAY, number);
			break;
		case Day:
			// Calendar.add keeps the wall-clock time across a daylight-saving change, so adding
			// one day can move the instant by 23 or 25 hours.
			calendar.add(Calendar.DAY_OF_MONTH, number);
			break;
		case Week:
			calendar.add(Calendar.WEEK_OF_YEAR, number);
			break;
		case Month:
			// Calendar.add pins the day to the target month's length, so day 31 plus one month in
			// a 30-day month gives day 30.
			calendar.add(Calendar.MONTH, number);
			break;
		case Year:
			calendar.add(Calendar.YEAR, number);
			break;
		default:
			// Every constant has a case, so this branch runs only if a constant is added to the
			// enum without one.
			throw new DravivoRuntimeException("Unknown time unit '" + timeUnit + "'");
		}
		
		return calendar.getTime();
	}

	/**
	 * Returns the Calendar rather than a Date; callers read the instant with getTime.
	 */
	public Calendar evaluateTrimToSeconds(Date date, boolean usesHelperFunctions, IContext context) {
		Calendar calendar = TimeZoneUtil.getNewCalendarWithCorrectTimeZone(usesHelperFunctions, context);
		calendar.setTime(date);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	public Calendar evaluateTrimToMinutes(Date date, boolean usesHelperFunctions, IContext context) {
		// Each trim builds on the previous one, so trimming to minutes also clears the
		// milliseconds.
		Calendar calendar = evaluateTrimToSeconds(date, usesHelperFunctions, context);
		calendar.set(Calendar.SECOND, 0);
		return calendar;
	}

	public Calendar evaluateTrimToHours(Date date, boolean usesHelperFunctions, IContext context) {
		Calendar calendar = evaluateTrimToMinutes(date, usesHelperFunctions, context);
		calendar.set(Calendar.MINUTE, 0);
		return calendar;
	}

	public Calendar evaluateTrimToDays(Date date, boolean usesHelperFunctions, IContext context) {
		Calendar calendar = evaluateTrimToHours(date, usesHelperFunctions, context);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		return calendar;
	}

	public Calendar evaluateTrimToMonths(Date date, boolean usesHelperFunctions, IContext context) {
		Calendar calendar = evaluateTrimToDays(date, usesHelperFunctions, context);
		// DATE and DAY_OF_MONTH are the same Calendar field, so this moves to the first day of the
		// month.
		calendar.set(Calendar.DATE, 1);
		return calendar;
	}

	public Calendar evaluateTrimToYears(Date date, boolean usesHelperFunctions, IContext context) {
		Calendar calendar = evaluateTrimToMonths(date, usesHelperFunctions, context);
		// The result is midnight on the first of January of the same year, in the chosen zone.
		calendar.set(Calendar.MONTH, Calendar.JANUARY);
		return calendar;
	}
	
}
