/*
 * Turns the arguments of expression date functions into dates, strings, numbers or calendars. It
 * builds dates from parts, parses and formats dates, measures the distance between two dates, adds
 * amounts of time units, and clears the smaller fields of a date. Calendars and formatters come
 * from TimeZoneUtil with a flag that picks the server time zone or the context's zone. Locale and
 * custom format patterns are read from the session, so the same date can give different text per
 * user. No state is kept between calls.
 */
package com.dravivo.languages.expressions;

import com.dravivo.core.impl.MxRuntimeImpl;
import com.dravivo.model.forms.ModelDateFormat;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DateTimeFunctionCallEvaluator {

	/**
	 * Builds a date from up to seven numbers in the order year, month, day, hour, minute, second,
	 * millisecond; any missing trailing part falls back to year 1, month 1, day 1 or zero. For
	 * example [y, 3] gives midnight on the first day of month 3 of year y.
	 */
	public Object evaluateDateTime(List<Object> parameterValues, boolean useServerTimezone, IContext context) {
		// Every field from year down to millisecond is overwritten below, so the time this
		// calendar starts with does not reach the result; only its time zone does.
		Calendar c = TimeZoneUtil.getNewCalendarWithCorrectTimeZone(useServerTimezone, context);
		int parameterCt = parameterValues.size();
		c.set(Calendar.YEAR, parameterCt > 0 ? ((Number) parameterValues.get(0)).intValue() : 1);
		// The caller's month is one-based and Calendar months are zero-based, so 3 becomes 2,
		// which is MARCH.
		c.set(Calendar.MONTH, (parameterCt > 1 ? ((Number) parameterValues.get(1)).intValue() : 1) - 1);
		c.set(Calendar.DATE, parameterCt > 2 ? ((Number) parameterValues.get(2)).intValue() : 1);
		c.set(Calendar.HOUR_OF_DAY, parameterCt > 3 ? ((Number) parameterValues.get(3)).intValue() : 0);
		c.set(Calendar.MINUTE, parameterCt > 4 ? ((Number) parameterValues.get(4)).intValue() : 0);
		c.set(Calendar.SECOND, parameterCt > 5 ? ((Number) parameterValues.get(5)).intValue() : 0);
		c.set(Calendar.MILLISECOND, parameterCt > 6 ? ((Number) parameterValues.get(6)).intValue() : 0);
		return c.getTime();
	}
	
	/**
	 * Needs at least the text and the pattern; a third argument is a Date returned when parsing
	 * fails. With any count other than 2 or 3 the result stays null.
	 */
	public Object evaluateParseDateTime(List<Object> parameterValues, boolean useServerTimezone, IContext context) throws ParseException {
		Date result = null;
		// String.valueOf turns a null argument into the text "null" rather than failing here.
		String formattedDate = String.valueOf(parameterValues.get(0));
		String pattern = String.valueOf(parameterValues.get(1));
		DateFormat simpleDateFormat = new SimpleDateFormat(pattern, context.getSession().getComponent().core().getLocale(context));
		TimeZoneUtil.setTimeZone(simpleDateFormat, useServerTimezone, context);
		if (parameterValues.size() == 2) {
			// With two arguments a ParseException reaches the caller.
			result = simpleDateFormat.parse(formattedDate);
		} else if (parameterValues.size() == 3) {
			Date defaultValue = (Date) parameterValues.get(2);
			try {
				result = simpleDateFormat.parse(formattedDate);
			} catch (ParseException e) {
				result = defaultValue;
			}
		}		
		return result;		
	}
	
	/**
	 * Formats the first argument with the session's default date-time format, or with an explicit
	 * pattern given as the second argument; three or more arguments throw.
	 */
	public Object evaluateFormatDateTime(IContext context, List<Object> parameterValues, boolean useServerTimezone){
		DateFormat simpleDateFormat = null;
		Date date = (Date) parameterValues.get(0);
		Locale locale = context.getSession().getComponent().core().getLocale(context);
		Object variableValue;
		if (parameterValues.size() == 1){
			simpleDateFormat = getDateFormat(context, ModelDateFormat.DATETIME);
		}
		else if (parameterValues.size() == 2) {
			simpleDateFormat = new SimpleDateFormat((String)parameterValues.get(1), locale);
		}else{
			throw new DravivoRuntimeException("Unsupported number of parameters: " + parameterValues.size());
		}
		
		// The zone is set after the formatter is chosen so that both the custom and the default
		// formatter use it.
		TimeZoneUtil.setTimeZone(simpleDateFormat, useServerTimezone, context);
		variableValue = simpleDateFormat.format(date);
		
		return variableValue;
	}
	
	/**
	 * Same as the one-argument form above, but takes the Date directly.
	 */
	public Object evaluateFormatDateTime(IContext context, Date date, boolean useServerTimezone){
		DateFormat simpleDateFormat = null;

		Object variableValue;
		
		simpleDateFormat = getDateFormat(context, ModelDateFormat.DATETIME);
		
		TimeZoneUtil.setTimeZone(simpleDateFormat, useServerTimezone, context);
		variableValue = simpleDateFormat.format(date);
		
		return variableValue;
	}
	
	/**
	 * Uses the date-only format, so hour and minute are left out of the text.
	 */
	public Object evaluateFormatDate(IContext context, Date date, boolean useServerTimezone){
		DateFormat simpleDateFormat = null;
		Object variableValue;
		
		simpleDateFormat = getDateFormat(context, ModelDateFormat.DATE);
		
		TimeZoneUtil.setTimeZone(simpleDateFormat, useServerTimezone, context);
		variableValue = simpleDateFormat.format(date);
		
		return variableValue;
	}
	
	/**
	 * Uses the time-only format, so the calendar date is left out of the text.
	 */
	public Object evaluateFormatTime(IContext context, Date date, boolean useServerTimezone){
		DateFormat simpleDateFormat = null;
		Object variableValue;
		
		simpleDateFormat = getDateFormat(context, ModelDateFormat.TIME);
		
		TimeZoneUtil.setTimeZone(simpleDateFormat, useServerTimezone, context);
		variableValue = simpleDateFormat.format(date);
		
		return variableValue;
	}

	/**
	 * The project store is asked for a pattern for the session's language code and this format
	 * kind, with an empty fallback. A non-empty answer is used as a SimpleDateFormat pattern;
	 * otherwise the locale's SHORT style for the kind is used.
	 */
	private DateFormat getDateFormat(IContext context, ModelDateFormat date) {
		String customDateFormatPattern = MxRuntimeImpl.getInstance().getModelProjectStore().getCustomDateFormatPattern(context.getSession().getLanguage().getCode(), date, "");
		if (!customDateFormatPattern.isEmpty()){
			return new SimpleDateFormat(customDateFormatPattern, context.getSession().getComponent().core().getLocale(context));
		}
		else{
			if(date == ModelDateFormat.DATETIME){
				return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, context.getSession().getComponent().core().getLocale(context));
			}else if(date == ModelDateFormat.DATE){
				return DateFormat.getDateInstance(DateFormat.SHORT, context.getSession().getComponent().core().getLocale(context));
			}else if (date== ModelDateFormat.TIME){
				return DateFormat.getTimeInstance(DateFormat.SHORT, context.getSession().getComponent().core().getLocale(context));
			}
			// Reached only for a kind other than the three above; the callers here pass only those
			// three.
			return null;
		}	
	}
	
	/**
	 * The difference is absolute, so the order of the two dates does not change the result.
	 */
	public Object evaluateMilliSecondsBetween(List<Object> parameterValues){
		return this.absoluteDateDifference(parameterValues);
	}
	
	public Object evaluateSecondsBetween(List<Object> parameterValues){
		// Division is on a double, so results keep fractions: 5,400,000 ms apart gives 5400.0
		// seconds, 90.0 minutes and 1.5 hours.
		return this.absoluteDateDifference(parameterValues) / 1000;
	}
	
	public Object evaluateMinutesBetween(List<Object> parameterValues){
		return this.absoluteDateDifference(parameterValues) / (1000 * 60);
	}
	
	public Object evaluateHoursBetween(List<Object> parameterValues){
		return this.absoluteDateDifference(parameterValues) / (1000 * 60 * 60);
	}
	
	public Object evaluateDaysBetween(List<Object> parameterValues){
		// A day is counted as 86,400,000 ms, so a day that is longer or shorter around a
		// daylight-saving change gives a fractional count.
		return this.absoluteDateDifference(parameterValues) / (1000 * 60 * 60 * 24);
	}
	
	public Object evaluateWeeksBetween(List<Object> parameterValues){
		// The int product 604,800,000 fits in an int before it is widened for the division.
		return this.absoluteDateDifference(parameterValues) / (1000 * 60 * 60 * 24 * 7);
	}
	
	/**
	 * Subtracts in long milliseconds and takes the absolute value; both arguments must be Dates.
	 */
	private double absoluteDateDifference(List<Object> parameterValues) {
		Date d1 = (Date) parameterValues.get(0);
		Date d2 = (Date) parameterValues.get(1);
		return Math.abs(d1.getTime() - d2.getTime());
	}
	
	public Object evaluateAddMilliseconds(List<Object> parameterValues, IContext context){
		// The amount goes through intValue, so 2.7 adds 2. Units up to hours always pass false for
		// the server-timezone flag.
		return this.evaluateAddTimeUnit((Date) parameterValues.get(0), ((Number) parameterValues.get(1)).intValue(), TimeUnit2.Millisecond, false, context);
	}
	public Object evaluateAddSeconds(List<Object> parameterValues, IContext context){
		return this.evaluateAddTimeUnit((Date) parameterValues.get(0), ((Number) parameterValues.get(1)).intValue(), TimeUnit2.Second, false, context);
	}

	public Object evaluateAddMinutes(List<Object> parameterValues, IContext context) {
		return this.evaluateAddTimeUnit((Date) parameterValues.get(0), ((Number) parameterValues.get(1)).intValue(), TimeUnit2.Minute, false, context);
	}

	public Object evaluateAddHours(List<Object> parameterValues, IContext context){
		return this.evaluateAddTimeUnit((Date) parameterValues.get(0), ((Number) parameterValues.get(1)).intValue(), TimeUnit2.Hour, false, context);
	}

	/**
	 * Day and larger units take the flag from the caller, because day, month and year arithmetic
	 * depends on the calendar's zone.
	 */
	public Object evaluateAddDays(List<Object> parameterValues, boolean useServerTimezone, IContext context){
		return this.evaluateAddTimeUnit((Date) parameterValues.get(0), ((Number) parameterValues.get(1)).intValue(), TimeUnit2.Day, useServerTimezone, context);
	}
	
	public Object evaluateAddWeeks(List<Object> parameterValues, boolean useServerTimezone, IContext context){
		return this.evaluateAddTimeUnit((Date) parameterValues.get(0), ((Number) parameterValues.get(1)).intValue(), TimeUnit2.Week, useServerTimezone, context);
	}
	
	public Object evaluateAddMonths(List<Object> parameterValues, boolean useServerTimezone, IContext context){
		return this.evaluateAddTimeUnit((Date) parameterValues.get(0), ((Number) parameterValues.get(1)).intValue(), TimeUnit2.Month, useServerTimezone, context);
	}
	
	public Object evaluateAddYears(List<Object> parameterValues, boolean useServerTimezone, IContext context){
		return this.evaluateAddTimeUnit((Date) parameterValues.get(0), ((Number) parameterValues.get(1)).intValue(), TimeUnit2.Year, useServerTimezone, context);
	}

	enum TimeUnit2 {
		Millisecond, Second, Minute, Hour, Day, Week, Month, Year
	}
	
	/**
	 * Calendar.add carries into larger fields and clamps the day of month, so adding one month to
	 * day 31 lands on the last day of a shorter month. A negative amount subtracts.
	 */
	private Date evaluateAddTimeUnit(Date originalDate, int time,
			TimeUnit2 unit, boolean useServerTimezone, IContext context) {
		Calendar calendar = TimeZoneUtil.getNewCalendarWithCorrectTimeZone(useServerTimezone, context);
		calendar.setTime(originalDate);
		switch (unit) {
		case Millisecond:
			calendar.add(Calendar.MILLISECOND, time);
			break;
		case Second:
			calendar.add(Calendar.SECOND, time);
			break;
		case Minute:
			calendar.add(Calendar.MINUTE, time);
			break;
		case Hour:
			calendar.add(Calendar.HOUR_OF_DAY, time);
			break;
		case Day:
			calendar.add(Calendar.DAY_OF_MONTH, time);
			break;
		case Week:
			calendar.add(Calendar.WEEK_OF_YEAR, time);
			break;
		case Month:
			calendar.add(Calendar.MONTH, time);
			break;
		case Year:
			calendar.add(Calendar.YEAR, time);
			break;
		default:
			// Only reached if a value is added to TimeUnit2 without a case here.
			throw new DravivoRuntimeException("Unknown time unit '" + unit + "'");
		}
		return calendar.getTime();
	}
	
	/**
	 * Each trim method builds on the next smaller one and returns the Calendar, not a Date.
	 * Trimming to years clears milliseconds, seconds, minutes and hours, sets day 1 and month 0,
	 * which is January.
	 */
	public Calendar evaluateTrimToSeconds(Date originalDate, boolean useServerTimezone, IContext context) {
		Calendar cal = TimeZoneUtil.getNewCalendarWithCorrectTimeZone(useServerTimezone, context);
		cal.setTime(originalDate);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}
	public Calendar evaluateTrimToMinutes(Date originalDate, boolean useServerTimezone, IContext context){
		Calendar cal = this.evaluateTrimToSeconds(originalDate, useServerTimezone, context); 
		cal.set(Calendar.SECOND,0);
		return cal;
	}
	public Calendar evaluateTrimToHours(Date originalDate, boolean useServerTimezone, IContext context){
		Calendar cal = this.evaluateTrimToMinutes(originalDate, useServerTimezone, context);
		cal.set(Calendar.MINUTE,0);
		return cal;
	}
	public Calendar evaluateTrimToDays(Date originalDate, boolean useServerTimezone, IContext context){
		Calendar cal = this.evaluateTrimToHours(originalDate, useServerTimezone, context);
		// Midnight is taken in the calendar's zone, so the chosen zone decides which instant the
		// trimmed day starts at.
		cal.set(Calendar.HOUR_OF_DAY,0);
		return cal;
	}
	public Calendar evaluateTrimToMonths(Date originalDate, boolean useServerTimeZone, IContext context) {
		Calendar cal = this.evaluateTrimToDays(originalDate, useServerTimeZone, context);
		cal.set(Calendar.DAY_OF_MONTH,1);
		return cal;
	}
	public Calendar evaluateTrimToYears(Date originalDate, boolean useServerTimeZone, IContext context) {
		Calendar cal = this.evaluateTrimToMonths(originalDate, useServerTimeZone, context);
		cal.set(Calendar.MONTH,0);
		return cal;
	}
}
