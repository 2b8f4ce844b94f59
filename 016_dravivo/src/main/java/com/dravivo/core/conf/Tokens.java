/*
 * Turns placeholder strings in bracket-percent form into runtime values: whole-string tokens for
 * the current user, a user role, or a calendar at the start or end of the current minute, hour,
 * day, week, month or year, plus short expressions that shift such a calendar by some seconds,
 * minutes, hours, days, weeks, months or years. resolveTokens splits the input on whitespace and
 * picks the single-token or the expression path by token count. Both paths share the same calendar
 * builders, each of which gets a calendar from TimeZoneUtil and then truncates it and, for end
 * tokens, rolls it forward. Input that matches nothing comes back as the original string.
 */
package com.dravivo.core.conf;

import com.dravivo.core.action.Context;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.util.Calendar;
import java.util.StringTokenizer;

public final class Tokens {

	/**
	 * Each constant is compared with equals against one whitespace-separated token, so case,
	 * brackets and percent signs must match exactly.
	 */
	public static final String CURRENT_DATE_TIME = "[%CurrentDateTime%]";
	public static final String CURRENT_USER = "[%CurrentUser%]";

	/**
	 * Length tokens only count as the last token of an expression, where they name the Calendar
	 * field that resolveLength adds to.
	 */
	public static final String SECOND_LENGTH = "[%SecondLength%]";
	public static final String MINUTE_LENGTH = "[%MinuteLength%]";
	public static final String HOUR_LENGTH = "[%HourLength%]";
	public static final String DAY_LENGTH = "[%DayLength%]";
	public static final String WEEK_LENGTH = "[%WeekLength%]";
	public static final String MONTH_LENGTH = "[%MonthLength%]";
	public static final String YEAR_LENGTH = "[%YearLength%]";

	/**
	 * The non-UTC variants pass false to TimeZoneUtil, and the UTC variants below pass true.
	 */
	public static final String BEGIN_OF_CURRENT_MINUTE = "[%BeginOfCurrentMinute%]";
	public static final String END_OF_CURRENT_MINUTE = "[%EndOfCurrentMinute%]";
	public static final String BEGIN_OF_CURRENT_HOUR = "[%BeginOfCurrentHour%]";
	public static final String END_OF_CURRENT_HOUR = "[%EndOfCurrentHour%]";
	public static final String BEGIN_OF_CURRENT_DAY = "[%BeginOfCurrentDay%]";
	public static final String END_OF_CURRENT_DAY = "[%EndOfCurrentDay%]";
	public static final String BEGIN_OF_CURRENT_WEEK = "[%BeginOfCurrentWeek%]"; // Monday
	public static final String END_OF_CURRENT_WEEK = "[%EndOfCurrentWeek%]";
	public static final String BEGIN_OF_CURRENT_MONTH = "[%BeginOfCurrentMonth%]";
	public static final String END_OF_CURRENT_MONTH = "[%EndOfCurrentMonth%]";
	public static final String BEGIN_OF_CURRENT_YEAR = "[%BeginOfCurrentYear%]";
	public static final String END_OF_CURRENT_YEAR = "[%EndOfCurrentYear%]";

	public static final String BEGIN_OF_CURRENT_MINUTE_UTC = "[%BeginOfCurrentMinuteUTC%]";
	public static final String END_OF_CURRENT_MINUTE_UTC = "[%EndOfCurrentMinuteUTC%]";
	public static final String BEGIN_OF_CURRENT_HOUR_UTC = "[%BeginOfCurrentHourUTC%]";
	public static final String END_OF_CURRENT_HOUR_UTC = "[%EndOfCurrentHourUTC%]";
	public static final String BEGIN_OF_CURRENT_DAY_UTC = "[%BeginOfCurrentDayUTC%]";
	public static final String END_OF_CURRENT_DAY_UTC = "[%EndOfCurrentDayUTC%]";
	public static final String BEGIN_OF_CURRENT_WEEK_UTC = "[%BeginOfCurrentWeekUTC%]"; // Monday
	public static final String END_OF_CURRENT_WEEK_UTC = "[%EndOfCurrentWeekUTC%]";
	public static final String BEGIN_OF_CURRENT_MONTH_UTC = "[%BeginOfCurrentMonthUTC%]";
	public static final String END_OF_CURRENT_MONTH_UTC = "[%EndOfCurrentMonthUTC%]";
	public static final String BEGIN_OF_CURRENT_YEAR_UTC = "[%BeginOfCurrentYearUTC%]";
	public static final String END_OF_CURRENT_YEAR_UTC = "[%EndOfCurrentYearUTC%]";

	private Tokens() {
	}

	/**
	 * Splits on StringTokenizer's default whitespace delimiters and dispatches on the count. One
	 * token goes to resolveSingleToken, three or five go to resolveExpression, and any other count
	 * returns the input unchanged, including zero for an empty or blank string. The tokenizer is
	 * handed on with nothing consumed, so each callee reads from the first token. The result is a
	 * Calendar, an IDravivoObject or the original String.
	 */
	public static Object resolveTokens(LocalComponent comp, Context ctx, String token) {
		Object result = null;
		StringTokenizer st = new StringTokenizer(token);
		if (st.countTokens() == 1)
			result = resolveSingleToken(comp, token, st, ctx);
		else if (st.countTokens() == 3 || st.countTokens() == 5)
			result = resolveExpression(token, st, ctx);
		else
			result = token;
		return result;
	}

	/**
	 * CURRENT_DATE_TIME is requested with the flag set to true, the same value the UTC variants
	 * pass, while the other non-UTC tokens pass false. Any token starting with the UserRole prefix
	 * is looked up by name. Anything else returns the untouched original string, so surrounding
	 * whitespace is kept.
	 */
	private static Object resolveSingleToken(LocalComponent comp, String token, StringTokenizer st, Context ctx) {
		Object result = null;
		String currToken = st.nextToken();
		if (currToken.equals(CURRENT_DATE_TIME)) {
			result = getCurrentDateTimeCalendar(true, ctx);
		} else if (currToken.equals(CURRENT_USER)) {
			result = getCurrentUser(ctx);
		} else if (currToken.equals(BEGIN_OF_CURRENT_MINUTE)) {
			result = getBeginOfCurrentMinute(false, ctx);
		} else if (currToken.equals(BEGIN_OF_CURRENT_HOUR)) {
			result = getBeginOfCurrentHour(false, ctx);
		} else if (currToken.equals(BEGIN_OF_CURRENT_DAY)) {
			result = getBeginOfCurrentDay(false, ctx);
		} else if (currToken.equals(BEGIN_OF_CURRENT_WEEK)) {
			result = getBeginOfCurrentWeek(false, ctx);
		} else if (currToken.equals(BEGIN_OF_CURRENT_MONTH)) {
			result = getBeginOfCurrentMonth(false, ctx);
		} else if (currToken.equals(BEGIN_OF_CURRENT_YEAR)) {
			result = getBeginOfCurrentYear(false, ctx);
		} else if (currToken.equals(END_OF_CURRENT_MINUTE)) {
			result = getEndOfCurrentMinute(false, ctx);
		} else if (currToken.equals(END_OF_CURRENT_HOUR)) {
			result = getEndOfCurrentHour(false, ctx);
		} else if (currToken.equals(END_OF_CURRENT_DAY)) {
			result = getEndOfCurrentDay(false, ctx);
		} else if (currToken.equals(END_OF_CURRENT_WEEK)) {
			result = getEndOfCurrentWeek(false, ctx);
		} else if (currToken.equals(END_OF_CURRENT_MONTH)) {
			result = getEndOfCurrentMonth(false, ctx);
		} else if (currToken.equals(END_OF_CURRENT_YEAR)) {
			result = getEndOfCurrentYear(false, ctx);
		} else if (currToken.equals(BEGIN_OF_CURRENT_MINUTE_UTC)) {
			result = getBeginOfCurrentMinute(true, ctx);
		} else if (currToken.equals(BEGIN_OF_CURRENT_HOUR_UTC)) {
			result = getBeginOfCurrentHour(true, ctx);
		} else if (currToken.equals(BEGIN_OF_CURRENT_DAY_UTC)) {
			result = getBeginOfCurrentDay(true, ctx);
		} else if (currToken.equals(BEGIN_OF_CURRENT_WEEK_UTC)) {
			result = getBeginOfCurrentWeek(true, ctx);
		} else if (currToken.equals(BEGIN_OF_CURRENT_MONTH_UTC)) {
			result = getBeginOfCurrentMonth(true, ctx);
		} else if (currToken.equals(BEGIN_OF_CURRENT_YEAR_UTC)) {
			result = getBeginOfCurrentYear(true, ctx);
		} else if (currToken.equals(END_OF_CURRENT_MINUTE_UTC)) {
			result = getEndOfCurrentMinute(true, ctx);
		} else if (currToken.equals(END_OF_CURRENT_HOUR_UTC)) {
			result = getEndOfCurrentHour(true, ctx);
		} else if (currToken.equals(END_OF_CURRENT_DAY_UTC)) {
			result = getEndOfCurrentDay(true, ctx);
		} else if (currToken.equals(END_OF_CURRENT_WEEK_UTC)) {
			result = getEndOfCurrentWeek(true, ctx);
		} else if (currToken.equals(END_OF_CURRENT_MONTH_UTC)) {
			result = getEndOfCurrentMonth(true, ctx);
		} else if (currToken.equals(END_OF_CURRENT_YEAR_UTC)) {
			result = getEndOfCurrentYear(true, ctx);
		} else if (currToken.startsWith("[%UserRole_")) {
			result = getUserRole(comp, currToken);
		} else {
			result = token;
		}
		return result;
	}

	/**
	 * Only calendar tokens are accepted as the first operand; CURRENT_USER and role tokens reach
	 * the else branch, and the original string is returned. The three-token form is operand,
	 * operator, length: "+" adds one unit and any other operator subtracts one. The five-token
	 * form is operand, sign, number, a fourth token that is read and ignored, then length. For
	 * example, "[%BeginOfCurrentDay%] - 2 * [%DayLength%]" moves the calendar back two days.
	 */
	private static Object resolveExpression(String token, StringTokenizer st, Context ctx) {
		String currToken = st.nextToken();
		Calendar result = null;

		if (currToken.equals(CURRENT_DATE_TIME)) {
			result = getCurrentDateTimeCalendar(true, ctx);
		} else if (currToken.equals(BEGIN_OF_CURRENT_MINUTE)) {
			result = getBeginOfCurrentMinute(false, ctx);
		} else if (currToken.equals(BEGIN_OF_CURRENT_HOUR)) {
			result = getBeginOfCurrentHour(false, ctx);
		} else if (currToken.equals(BEGIN_OF_CURRENT_DAY)) {
			result = getBeginOfCurrentDay(false, ctx);
		} else if (currToken.equals(BEGIN_OF_CURRENT_WEEK)) {
			result = getBeginOfCurrentWeek(false, ctx);
		} else if (currToken.equals(BEGIN_OF_CURRENT_MONTH)) {
			result = getBeginOfCurrentMonth(false, ctx);
		} else if (currToken.equals(BEGIN_OF_CURRENT_YEAR)) {
			result = getBeginOfCurrentYear(false, ctx);
		} else if (currToken.equals(END_OF_CURRENT_MINUTE)) {
			result = getEndOfCurrentMinute(false, ctx);
		} else if (currToken.equals(END_OF_CURRENT_HOUR)) {
			result = getEndOfCurrentHour(false, ctx);
		} else if (currToken.equals(END_OF_CURRENT_DAY)) {
			result = getEndOfCurrentDay(false, ctx);
		} else if (currToken.equals(END_OF_CURRENT_WEEK)) {
			result = getEndOfCurrentWeek(false, ctx);
		} else if (currToken.equals(END_OF_CURRENT_MONTH)) {
			result = getEndOfCurrentMonth(false, ctx);
		} else if (currToken.equals(END_OF_CURRENT_YEAR)) {
			result = getEndOfCurrentYear(false, ctx);
		} else if (currToken.equals(BEGIN_OF_CURRENT_MINUTE_UTC)) {
			result = getBeginOfCurrentMinute(true, ctx);
		} else if (currToken.equals(BEGIN_OF_CURRENT_HOUR_UTC)) {
			result = getBeginOfCurrentHour(true, ctx);
		} else if (currToken.equals(BEGIN_OF_CURRENT_DAY_UTC)) {
			result = getBeginOfCurrentDay(true, ctx);
		} else if (currToken.equals(BEGIN_OF_CURRENT_WEEK_UTC)) {
			result = getBeginOfCurrentWeek(true, ctx);
		} else if (currToken.equals(BEGIN_OF_CURRENT_MONTH_UTC)) {
			result = getBeginOfCurrentMonth(true, ctx);
		} else if (currToken.equals(BEGIN_OF_CURRENT_YEAR_UTC)) {
			result = getBeginOfCurrentYear(true, ctx);
		} else if (currToken.equals(END_OF_CURRENT_MINUTE_UTC)) {
			result = getEndOfCurrentMinute(true, ctx);
		} else if (currToken.equals(END_OF_CURRENT_HOUR_UTC)) {
			result = getEndOfCurrentHour(true, ctx);
		} else if (currToken.equals(END_OF_CURRENT_DAY_UTC)) {
			result = getEndOfCurrentDay(true, ctx);
		} else if (currToken.equals(END_OF_CURRENT_WEEK_UTC)) {
			result = getEndOfCurrentWeek(true, ctx);
		} else if (currToken.equals(END_OF_CURRENT_MONTH_UTC)) {
			result = getEndOfCurrentMonth(true, ctx);
		} else if (currToken.equals(END_OF_CURRENT_YEAR_UTC)) {
			result = getEndOfCurrentYear(true, ctx);
		} else {
			return token;
		}

		// After this read, countTokens reports what remains: 1 for the three-token form and 3 for
		// the five-token form.
		currToken = st.nextToken();
		if (st.countTokens() == 1) {
			int modifier = currToken.equals("+") ? 1 : -1;
			currToken = st.nextToken();
			result = resolveLength(result, currToken, 1 * modifier);
		} else {
			if (st.countTokens() == 3) {
				// With "+" the number is parsed alone; otherwise the operator text is glued in
				// front, so "-" and "3" parse as -3. A non-numeric number makes parseInt throw
				// NumberFormatException.
				int amount = currToken.equals("+") ? Integer.parseInt(st.nextToken()) : Integer
						.parseInt(currToken + st.nextToken());
				// The fourth token plays no part in the arithmetic and is only consumed so the
				// next read reaches the length.
				st.nextToken();
				currToken = st.nextToken();
				result = resolveLength(result, currToken, amount);
			}
		}

		return result;
	}

	/**
	 * Shifts cal in place by amount units of the named field and returns the same instance. An
	 * unrecognised length leaves the calendar unchanged instead of failing. Calendar.add carries
	 * overflow into larger fields, and adding to HOUR, the 12-hour field, still moves by whole
	 * hours.
	 */
	private static Calendar resolveLength(Calendar cal, String length, int amount) {
		if (length.equals(SECOND_LENGTH)) {
			cal.add(Calendar.SECOND, amount);
		} else if (length.equals(MINUTE_LENGTH)) {
			cal.add(Calendar.MINUTE, amount);
		} else if (length.equals(HOUR_LENGTH)) {
			cal.add(Calendar.HOUR, amount);
		} else if (length.equals(DAY_LENGTH)) {
			cal.add(Calendar.DATE, amount);
		} else if (length.equals(WEEK_LENGTH)) {
			cal.add(Calendar.WEEK_OF_YEAR, amount);
		} else if (length.equals(MONTH_LENGTH)) {
			cal.add(Calendar.MONTH, amount);
		} else if (length.equals(YEAR_LENGTH)) {
			cal.add(Calendar.YEAR, amount);
		}
		return cal;
	}

	/**
	 * Throws for a system session, so [%CurrentUser%] resolves only inside a user session.
	 */
	private static IDravivoObject getCurrentUser(IContext context) {
		if (context.getSession().isSystemSession())
			throw new DravivoRuntimeException(
					"[%CurrentUser%] token cannot be used in a system session.");
		return context.getCurrentUserObject();
	}

	/**
	 * Zeroes seconds and milliseconds, so 10:37:42.512 becomes 10:37:00.000.
	 */
	private static Calendar getBeginOfCurrentMinute(boolean acceptUTC, Context ctx) {
		Calendar calendar = getCurrentDateTimeCalendar(acceptUTC, ctx);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar;
	}

	/**
	 * Truncates to the minute, adds one minute and steps back one millisecond, so 10:37:42.512
	 * becomes 10:37:59.999, the last instant still inside that minute.
	 */
	private static Calendar getEndOfCurrentMinute(boolean acceptUTC, Context ctx) {
		Calendar calendar = getCurrentDateTimeCalendar(acceptUTC, ctx);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.MINUTE, 1);
		calendar.add(Calendar.MILLISECOND, -1);

		return calendar;
	}

	/**
	 * Zeroes every field below the hour, so 10:37:42.512 becomes 10:00:00.000.
	 */
	private static Calendar getBeginOfCurrentHour(boolean acceptUTC, Context ctx) {
		Calendar calendar = getCurrentDateTimeCalendar(acceptUTC, ctx);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar;
	}

	/**
	 * Uses the same pattern as the minute end, one level up, so 10:37 becomes 10:59:59.999.
	 */
	private static Calendar getEndOfCurrentHour(boolean acceptUTC, Context ctx) {
		Calendar calendar = getCurrentDateTimeCalendar(acceptUTC, ctx);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.HOUR, 1);
		calendar.add(Calendar.MILLISECOND, -1);

		return calendar;
	}

	/**
	 * HOUR_OF_DAY is the 24-hour field, so setting it to 0 gives midnight whether the current time
	 * is before or after noon.
	 */
	private static Calendar getBeginOfCurrentDay(boolean acceptUTC, Context ctx) {
		Calendar calendar = getCurrentDateTimeCalendar(acceptUTC, ctx);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar;
	}

	/**
	 * Midnight of the next day minus one millisecond is 23:59:59.999 today; adding to DAY_OF_YEAR
	 * also carries across a year end.
	 */
	private static Calendar getEndOfCurrentDay(boolean acceptUTC, Context ctx) {
		Calendar calendar = getCurrentDateTimeCalendar(acceptUTC, ctx);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.DAY_OF_YEAR, 1);
		calendar.add(Calendar.MILLISECOND, -1);

		return calendar;
	}

	/**
	 * Setting DAY_OF_WEEK to MONDAY picks the Monday inside the calendar's current week, whose
	 * bounds follow the calendar's first-day-of-week setting, and the time is then zeroed to
	 * midnight.
	 */
	private static Calendar getBeginOfCurrentWeek(boolean acceptUTC, Context ctx) {
		Calendar calendar = getCurrentDateTimeCalendar(acceptUTC, ctx);
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar;
	}

	private static Calendar getEndOfCurrentWeek(boolean acceptUTC, Context ctx) {
		Calendar calendar = getCurrentDateTimeCalendar(acceptUTC, ctx);
		// Steps one week ahead first, so the Monday picked next belongs to the following week.
		// Midnight of that Monday minus one millisecond gives 23:59:59.999 on the day before it.
		calendar.add(Calendar.WEEK_OF_MONTH, 1);
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.MILLISECOND, -1);

		return calendar;
	}

	/**
	 * Day 1 with the time zeroed gives midnight on the first of the current month.
	 */
	private static Calendar getBeginOfCurrentMonth(boolean acceptUTC, Context ctx) {
		Calendar calendar = getCurrentDateTimeCalendar(acceptUTC, ctx);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar;
	}

	/**
	 * The first of this month, plus one month, minus one millisecond gives 23:59:59.999 on the
	 * month's last day, whatever the month's length.
	 */
	private static Calendar getEndOfCurrentMonth(boolean acceptUTC, Context ctx) {
		Calendar calendar = getCurrentDateTimeCalendar(acceptUTC, ctx);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.MONTH, 1);
		calendar.add(Calendar.MILLISECOND, -1);

		return calendar;
	}

	/**
	 * DAY_OF_YEAR 1 with the time zeroed gives midnight on the first day of the current year.
	 */
	private static Calendar getBeginOfCurrentYear(boolean acceptUTC, Context ctx) {
		Calendar calendar = getCurrentDateTimeCalendar(acceptUTC, ctx);
		calendar.set(Calendar.DAY_OF_YEAR, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar;
	}

	/**
	 * Follows the month-end pattern at year scale, giving 23:59:59.999 on the last day of the
	 * current year.
	 */
	private static Calendar getEndOfCurrentYear(boolean acceptUTC, Context ctx) {
		Calendar calendar = getCurrentDateTimeCalendar(acceptUTC, ctx);
		calendar.set(Calendar.DAY_OF_YEAR, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.YEAR, 1);
		calendar.add(Calendar.MILLISECOND, -1);

		return calendar;
	}

	/**
	 * This is the only source of calendars for every token here. The flag is passed through as is,
	 * and the callers mutate the returned calendar directly.
	 */
	private static Calendar getCurrentDateTimeCalendar(boolean acceptUTC, Context ctx) {
		return TimeZoneUtil.getNewCalendarWithCorrectTimeZone(acceptUTC, ctx);
	}

	/**
	 * Index 11 is the length of the prefix, so "[%UserRole_Editor%]" yields the name "Editor". If
	 * no "%" follows the prefix, lastIndexOf returns an index below 11 and substring throws
	 * StringIndexOutOfBoundsException.
	 */
	private static IDravivoObject getUserRole(LocalComponent comp, String token) {
		// skip the "[%UserRole_" prefix and drop the trailing "%]"
		String name = token.substring(11, token.lastIndexOf("%"));
		return comp.sessionManager().getUserRole(name);
	}
}
