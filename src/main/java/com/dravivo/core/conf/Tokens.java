/*
 * Turns placeholder strings such as [%CurrentDateTime%] or [%EndOfCurrentDayUTC%] into values.
 * resolveTokens splits the input on whitespace: one word goes to resolveSingleToken, three or five
 * words go to resolveExpression, and any other input is returned unchanged. Both resolvers match
 * the first word against the constants and build a Calendar through getCurrentDateTimeCalendar,
 * which the begin-of/end-of helpers then truncate or shift. Local tokens pass the context so the
 * session time zone applies, while UTC tokens pass a null context. resolveExpression then hands
 * that calendar and a length token to resolveLength, which shifts it in place; single tokens can
 * also yield the current user or a named user role.
 */
package com.dravivo.core.conf;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.ISession;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.util.Calendar;
import java.util.StringTokenizer;

public final class Tokens
{
	/**
	 * Private constructor to prevent class usage
	 */
	private Tokens()
	{}

	// Tokens of just current date/time/user (no length / begin of / end of)
	public static final String CURRENT_DATE_TIME = "[%CurrentDateTime%]";
	/**
	 * Only resolveSingleToken recognises this token; inside an expression it falls to the
	 * unrecognised branch and the input string is returned as is.
	 */
	public static final String CURRENT_USER = "[%CurrentUser%]";

	// Lengths that can be used in expressions
	public static final String SECOND_LENGTH = "[%SecondLength%]";
	/**
	 * Length tokens are matched only by resolveLength, as the last word of an expression; given
	 * alone they match nothing in resolveSingleToken and come back as the unchanged string.
	 */
	public static final String MINUTE_LENGTH = "[%MinuteLength%]";
	public static final String HOUR_LENGTH = "[%HourLength%]";
	public static final String DAY_LENGTH = "[%DayLength%]";
	public static final String WEEK_LENGTH = "[%WeekLength%]";
	public static final String MONTH_LENGTH = "[%MonthLength%]";
	public static final String YEAR_LENGTH = "[%YearLength%]";

	/* These tokens are in local timezone */
	// Begin of / end of
	public static final String BEGIN_OF_CURRENT_MINUTE = "[%BeginOfCurrentMinute%]";
	/**
	 * Each END_OF token resolves to 2 ms before the next boundary rather than to the boundary
	 * itself, e.g. 10:15:59.998 for the minute containing 10:15:37.
	 */
	public static final String END_OF_CURRENT_MINUTE = "[%EndOfCurrentMinute%]";
	public static final String BEGIN_OF_CURRENT_HOUR = "[%BeginOfCurrentHour%]";
	public static final String END_OF_CURRENT_HOUR = "[%EndOfCurrentHour%]";
	public static final String BEGIN_OF_CURRENT_DAY = "[%BeginOfCurrentDay%]";
	public static final String END_OF_CURRENT_DAY = "[%EndOfCurrentDay%]";
	public static final String BEGIN_OF_CURRENT_WEEK = "[%BeginOfCurrentWeek%]";
	public static final String END_OF_CURRENT_WEEK = "[%EndOfCurrentWeek%]";
	public static final String BEGIN_OF_CURRENT_MONTH = "[%BeginOfCurrentMonth%]";
	public static final String END_OF_CURRENT_MONTH = "[%EndOfCurrentMonth%]";
	public static final String BEGIN_OF_CURRENT_YEAR = "[%BeginOfCurrentYear%]";
	public static final String END_OF_CURRENT_YEAR = "[%EndOfCurrentYear%]";

	/* These tokens are in UTC timezone */
	// Begin of / end of
	public static final String BEGIN_OF_CURRENT_MINUTE_UTC = "[%BeginOfCurrentMinuteUTC%]";
	/**
	 * The UTC variants build their calendar with TimeZoneUtil.getNewUTCCalendar and never read the
	 * session, so they resolve the same for every user.
	 */
	public static final String END_OF_CURRENT_MINUTE_UTC = "[%EndOfCurrentMinuteUTC%]";
	public static final String BEGIN_OF_CURRENT_HOUR_UTC = "[%BeginOfCurrentHourUTC%]";
	public static final String END_OF_CURRENT_HOUR_UTC = "[%EndOfCurrentHourUTC%]";
	public static final String BEGIN_OF_CURRENT_DAY_UTC = "[%BeginOfCurrentDayUTC%]";
	public static final String END_OF_CURRENT_DAY_UTC = "[%EndOfCurrentDayUTC%]";
	public static final String BEGIN_OF_CURRENT_WEEK_UTC = "[%BeginOfCurrentWeekUTC%]";
	public static final String END_OF_CURRENT_WEEK_UTC = "[%EndOfCurrentWeekUTC%]";
	public static final String BEGIN_OF_CURRENT_MONTH_UTC = "[%BeginOfCurrentMonthUTC%]";
	public static final String END_OF_CURRENT_MONTH_UTC = "[%EndOfCurrentMonthUTC%]";
	public static final String BEGIN_OF_CURRENT_YEAR_UTC = "[%BeginOfCurrentYearUTC%]";
	public static final String END_OF_CURRENT_YEAR_UTC = "[%EndOfCurrentYearUTC%]";

	/**
	 * Resolve tokens into objects.
	 * <br>Supported tokens are :
	 * <blockquote><ul>
	 * <li>{@link #CURRENT_DATE_TIME}
	 * <li>{@link #CURRENT_USER}
	 * <li>Tokens for expressions
	 * </ul></blockquote>
	 */
	public static Object resolveTokens(LocalComponent component, IContext context, String tokenString)
	{
		Object temp = null;
		// Splits on the default delimiters (space, tab, newline, carriage return, form feed), so
		// words in an expression must be separated by whitespace; "[%CurrentDateTime%] - 4 *
		// [%DayLength%]" counts 5 tokens, while "[%CurrentDateTime%]-4" counts 1 and goes down the
		// single-token path. An empty or all-blank string counts 0 and is returned unchanged.
		StringTokenizer s = new StringTokenizer(tokenString);

		// Anything that is not a token or expression is returned unchanged
		if (s.countTokens() == 1)
			temp = resolveSingleToken(component, tokenString, s, context);
		else if ((s.countTokens() == 3) || (s.countTokens() == 5))
			temp = resolveExpression(tokenString, s, context);
		else
			temp = tokenString;

		return temp;
	}

	/**
	 * Resolve single token.
	 * @see #resolveTokens(LocalComponent, IContext, String)
	 * @return a Calendar or an IDravivoObject if the token is valid.<br>
	 * If the token is not valid the given String is returned.
	 */
	private static Object resolveSingleToken(LocalComponent component, String tokenString, StringTokenizer s, IContext context)
	{
		Object temp = null;

		// The tokenizer holds exactly one word here, so surrounding whitespace is dropped for
		// matching; when nothing matches, the original tokenString, whitespace included, is
		// returned.
		String firstToken = s.nextToken();
		// Resolve token to first possible return object
		if (firstToken.equals(CURRENT_DATE_TIME))
			temp = getCurrentDateTimeCalendar(true, null);
		else if (firstToken.equals(CURRENT_USER))
			temp = getCurrentUser(context);
		else if (firstToken.equals(BEGIN_OF_CURRENT_MINUTE))
			temp = getBeginOfCurrentMinute(false, context);
		else if (firstToken.equals(BEGIN_OF_CURRENT_HOUR))
			temp = getBeginOfCurrentHour(false, context);
		else if (firstToken.equals(BEGIN_OF_CURRENT_DAY))
			temp = getBeginOfCurrentDay(false, context);
		else if (firstToken.equals(BEGIN_OF_CURRENT_WEEK))
			temp = getBeginOfCurrentWeek(false, context);
		else if (firstToken.equals(BEGIN_OF_CURRENT_MONTH))
			temp = getBeginOfCurrentMonth(false, context);
		else if (firstToken.equals(BEGIN_OF_CURRENT_YEAR))
			temp = getBeginOfCurrentYear(false, context);
		else if (firstToken.equals(END_OF_CURRENT_MINUTE))
			temp = getEndOfCurrentMinute(false, context);
		else if (firstToken.equals(END_OF_CURRENT_HOUR))
			temp = getEndOfCurrentHour(false, context);
		else if (firstToken.equals(END_OF_CURRENT_DAY))
			temp = getEndOfCurrentDay(false, context);
		else if (firstToken.equals(END_OF_CURRENT_WEEK))
			temp = getEndOfCurrentWeek(false, context);
		else if (firstToken.equals(END_OF_CURRENT_MONTH))
			temp = getEndOfCurrentMonth(false, context);
		else if (firstToken.equals(END_OF_CURRENT_YEAR))
			temp = getEndOfCurrentYear(false, context);
		// UTC
		else if (firstToken.equals(BEGIN_OF_CURRENT_MINUTE_UTC))
			temp = getBeginOfCurrentMinute(true, null);
		else if (firstToken.equals(BEGIN_OF_CURRENT_HOUR_UTC))
			temp = getBeginOfCurrentHour(true, null);
		else if (firstToken.equals(BEGIN_OF_CURRENT_DAY_UTC))
			temp = getBeginOfCurrentDay(true, null);
		else if (firstToken.equals(BEGIN_OF_CURRENT_WEEK_UTC))
			temp = getBeginOfCurrentWeek(true, null);
		else if (firstToken.equals(BEGIN_OF_CURRENT_MONTH_UTC))
			temp = getBeginOfCurrentMonth(true, null);
		else if (firstToken.equals(BEGIN_OF_CURRENT_YEAR_UTC))
			temp = getBeginOfCurrentYear(true, null);
		else if (firstToken.equals(END_OF_CURRENT_MINUTE_UTC))
			temp = getEndOfCurrentMinute(true, null);
		else if (firstToken.equals(END_OF_CURRENT_HOUR_UTC))
			temp = getEndOfCurrentHour(true, null);
		else if (firstToken.equals(END_OF_CURRENT_DAY_UTC))
			temp = getEndOfCurrentDay(true, null);
		else if (firstToken.equals(END_OF_CURRENT_WEEK_UTC))
			temp = getEndOfCurrentWeek(true, null);
		else if (firstToken.equals(END_OF_CURRENT_MONTH_UTC))
			temp = getEndOfCurrentMonth(true, null);
		else if (firstToken.equals(END_OF_CURRENT_YEAR_UTC))
			temp = getEndOfCurrentYear(true, null);
		else if (firstToken.startsWith("[%UserRole_"))
			temp = getUserRole(component, firstToken);
		// didnt find a matching token, return the string itself
		else
			temp = tokenString;

		return temp;
	}

	/**
	 * Resolve tokens in form of an expression, for example : [%CurrentDateTime%] - 4 * [%DayLength%]
	 * @return the resulting Calendar, or the given String if the first token is not recognized.
	 */
	private static Object resolveExpression(String tokenString, StringTokenizer tokens, IContext context)
	{
		String firstToken = tokens.nextToken();
		Calendar resultCal = null;
		
		// CURRENT_DATE_TIME always yields a UTC calendar, here and in resolveSingleToken, whereas
		// the BEGIN_OF/END_OF tokens without the UTC suffix use the session time zone.
		if (firstToken.equals(CURRENT_DATE_TIME))
			resultCal = getCurrentDateTimeCalendar(true, null);
		else if (firstToken.equals(BEGIN_OF_CURRENT_MINUTE))
			resultCal = getBeginOfCurrentMinute(false, context);
		else if (firstToken.equals(BEGIN_OF_CURRENT_HOUR))
			resultCal = getBeginOfCurrentHour(false, context);
		else if (firstToken.equals(BEGIN_OF_CURRENT_DAY))
			resultCal = getBeginOfCurrentDay(false, context);
		else if (firstToken.equals(BEGIN_OF_CURRENT_WEEK))
			resultCal = getBeginOfCurrentWeek(false, context);
		else if (firstToken.equals(BEGIN_OF_CURRENT_MONTH))
			resultCal = getBeginOfCurrentMonth(false, context);
		else if (firstToken.equals(BEGIN_OF_CURRENT_YEAR))
			resultCal = getBeginOfCurrentYear(false, context);
		else if (firstToken.equals(END_OF_CURRENT_MINUTE))
			resultCal = getEndOfCurrentMinute(false, context);
		else if (firstToken.equals(END_OF_CURRENT_HOUR))
			resultCal = getEndOfCurrentHour(false, context);
		else if (firstToken.equals(END_OF_CURRENT_DAY))
			resultCal = getEndOfCurrentDay(false, context);
		else if (firstToken.equals(END_OF_CURRENT_WEEK))
			resultCal = getEndOfCurrentWeek(false, context);
		else if (firstToken.equals(END_OF_CURRENT_MONTH))
			resultCal = getEndOfCurrentMonth(false, context);
		else if (firstToken.equals(END_OF_CURRENT_YEAR))
			resultCal = getEndOfCurrentYear(false, context);
		// UTC
		else if (firstToken.equals(BEGIN_OF_CURRENT_MINUTE_UTC))
			resultCal = getBeginOfCurrentMinute(true, null);
		else if (firstToken.equals(BEGIN_OF_CURRENT_HOUR_UTC))
			resultCal = getBeginOfCurrentHour(true, null);
		else if (firstToken.equals(BEGIN_OF_CURRENT_DAY_UTC))
			resultCal = getBeginOfCurrentDay(true, null);
		else if (firstToken.equals(BEGIN_OF_CURRENT_WEEK_UTC))
			resultCal = getBeginOfCurrentWeek(true, null);
		else if (firstToken.equals(BEGIN_OF_CURRENT_MONTH_UTC))
			resultCal = getBeginOfCurrentMonth(true, null);
		else if (firstToken.equals(BEGIN_OF_CURRENT_YEAR_UTC))
			resultCal = getBeginOfCurrentYear(true, null);
		else if (firstToken.equals(END_OF_CURRENT_MINUTE_UTC))
			resultCal = getEndOfCurrentMinute(true, null);
		else if (firstToken.equals(END_OF_CURRENT_HOUR_UTC))
			resultCal = getEndOfCurrentHour(true, null);
		else if (firstToken.equals(END_OF_CURRENT_DAY_UTC))
			resultCal = getEndOfCurrentDay(true, null);
		else if (firstToken.equals(END_OF_CURRENT_WEEK_UTC))
			resultCal = getEndOfCurrentWeek(true, null);
		else if (firstToken.equals(END_OF_CURRENT_MONTH_UTC))
			resultCal = getEndOfCurrentMonth(true, null);
		else if (firstToken.equals(END_OF_CURRENT_YEAR_UTC))
			resultCal = getEndOfCurrentYear(true, null);
		else 
			return tokenString; //unrecognized
		
		//resolve lengths

		String operation = tokens.nextToken();
		// The first word and the operation are already consumed, so one word left means the
		// three-word form "base op length", and three left means "base op count * length".
		if (tokens.countTokens() == 1)
		{
			// Any operation other than "+" subtracts, e.g. "[%BeginOfCurrentDay%] -
			// [%HourLength%]" gives multiplier -1 and resolves to 23:00 of the previous day.
			int multiplier = operation.equals("+") ? 1 : -1; // no multiplier means
																																			// either add or subtract

			resultCal = resolveLength(resultCal, tokens.nextToken(), multiplier);
		}
		else if (tokens.countTokens() == 3)
		{
			// Example "- 4 * [%DayLength%]": "-" is glued to "4" and parseInt("-4") gives -4,
			// while "+ 4" parses "4" alone. A count that is not an integer, or an operation such
			// as "x" that makes "x4", throws NumberFormatException to the caller.
			int multiplier = operation.equals("+") ? Integer.parseInt(tokens.nextToken()) : Integer
					.parseInt(operation + tokens.nextToken());
			// Discards the fourth word (the "*" in the example) without checking what it is.
			tokens.nextToken();
			resultCal = resolveLength(resultCal, tokens.nextToken(), multiplier);
			
		}

		// Returns the shifted calendar; a length token that resolveLength does not know leaves the
		// base calendar unshifted rather than falling back to the string.
		return resultCal;
	}

	private static Calendar resolveLength(Calendar resultCal, String length, int multiplier)
	{
		// Mutates and returns the same Calendar it is given; the sign of multiplier chooses the
		// direction, since Calendar.add with a negative amount moves backwards. Calendar.add
		// carries into larger fields and keeps day-of-month valid, so 31 January plus one month
		// lands on the last day of February.
		if (length.equals(SECOND_LENGTH))
			resultCal.add(Calendar.SECOND, multiplier); // if multiplier == -1 ,
																									// then add means subtract
		else if (length.equals(MINUTE_LENGTH))
			resultCal.add(Calendar.MINUTE, multiplier);
		else if (length.equals(HOUR_LENGTH))
			resultCal.add(Calendar.HOUR, multiplier);
		else if (length.equals(DAY_LENGTH))
			resultCal.add(Calendar.DAY_OF_MONTH, multiplier);
		else if (length.equals(WEEK_LENGTH))
			resultCal.add(Calendar.WEEK_OF_YEAR, multiplier);
		else if (length.equals(MONTH_LENGTH))
			resultCal.add(Calendar.MONTH, multiplier);
		else if (length.equals(YEAR_LENGTH))
			resultCal.add(Calendar.YEAR, multiplier);

		return resultCal;
	}

	/**
	 * Throws DravivoRuntimeException when the context holds a system session, because that session
	 * has no user to return.
	 */
	private static IDravivoObject getCurrentUser(IContext context)
	{
		// Needs a non-null context with a session; only resolveSingleToken reaches this method,
		// and the caller's context is passed straight through.
		ISession session = context.getSession();
		if (session.isSystemSession())
		{
			throw new DravivoRuntimeException("[%CurrentUser%] token cannot be used in a system session.");
		}
		// The user's IDravivoObject is returned, not a Calendar, so resolveSingleToken's result
		// type depends on which token matched.
		return session.getUser().getDravivoObject();
	}

	private static Calendar getBeginOfCurrentMinute(boolean isUTC, IContext context)
	{
		Calendar beginOfCurrentMinute = getCurrentDateTimeCalendar(isUTC, context);
		// Truncates below the minute, e.g. 10:15:37.420 becomes 10:15:00.000.
		beginOfCurrentMinute.set(Calendar.SECOND, 0);
		beginOfCurrentMinute.set(Calendar.MILLISECOND, 0);

		return beginOfCurrentMinute;
	}

	private static Calendar getEndOfCurrentMinute(boolean isUTC, IContext context)
	{
		Calendar endOfCurrentMinute = getCurrentDateTimeCalendar(isUTC, context);
		endOfCurrentMinute.set(Calendar.SECOND, 0);
		endOfCurrentMinute.set(Calendar.MILLISECOND, 0);
		// Truncate first, then step forward one minute and back 2 ms: 10:15:37 gives 10:15:00.000,
		// then 10:16:00.000, then 10:15:59.998.
		endOfCurrentMinute.add(Calendar.MINUTE, 1);
		endOfCurrentMinute.add(Calendar.MILLISECOND, -2);

		return endOfCurrentMinute;
	}

	private static Calendar getBeginOfCurrentHour(boolean isUTC, IContext context)
	{
		Calendar beginOfCurrentHour = getCurrentDateTimeCalendar(isUTC, context);
		beginOfCurrentHour.set(Calendar.MINUTE, 0);
		beginOfCurrentHour.set(Calendar.SECOND, 0);
		beginOfCurrentHour.set(Calendar.MILLISECOND, 0);

		return beginOfCurrentHour;
	}

	private static Calendar getEndOfCurrentHour(boolean isUTC, IContext context)
	{
		Calendar endOfCurrentHour = getCurrentDateTimeCalendar(isUTC, context);
		endOfCurrentHour.set(Calendar.MINUTE, 0);
		endOfCurrentHour.set(Calendar.SECOND, 0);
		endOfCurrentHour.set(Calendar.MILLISECOND, 0);
		// Adding Calendar.HOUR moves one hour just as HOUR_OF_DAY would, so 10:15:37 gives
		// 10:00:00.000, then 11:00:00.000, then 10:59:59.998.
		endOfCurrentHour.add(Calendar.HOUR, 1);
		endOfCurrentHour.add(Calendar.MILLISECOND, -2);

		return endOfCurrentHour;
	}

	private static Calendar getBeginOfCurrentDay(boolean isUTC, IContext context)
	{
		Calendar beginOfCurrentDay = getCurrentDateTimeCalendar(isUTC, context);
		// HOUR_OF_DAY is used because it is the 24-hour field; setting it to 0 gives midnight
		// whatever the AM/PM state.
		beginOfCurrentDay.set(Calendar.HOUR_OF_DAY, 0);
		beginOfCurrentDay.set(Calendar.MINUTE, 0);
		beginOfCurrentDay.set(Calendar.SECOND, 0);
		beginOfCurrentDay.set(Calendar.MILLISECOND, 0);

		return beginOfCurrentDay;
	}

	private static Calendar getEndOfCurrentDay(boolean isUTC, IContext context)
	{
		Calendar endOfCurrentDay = getCurrentDateTimeCalendar(isUTC, context);
		endOfCurrentDay.set(Calendar.HOUR_OF_DAY, 0);
		endOfCurrentDay.set(Calendar.MINUTE, 0);
		endOfCurrentDay.set(Calendar.SECOND, 0);
		endOfCurrentDay.set(Calendar.MILLISECOND, 0);
		// Midnight of the next day minus 2 ms gives 23:59:59.998 of the current day in the chosen
		// time zone.
		endOfCurrentDay.add(Calendar.DAY_OF_YEAR, 1);
		endOfCurrentDay.add(Calendar.MILLISECOND, -2);

		return endOfCurrentDay;
	}

	private static Calendar getBeginOfCurrentWeek(boolean isUTC, IContext context)
	{
		Calendar beginOfCurrentWeek = getCurrentDateTimeCalendar(isUTC, context);
		// Setting DAY_OF_WEEK stays within the calendar's current week, so which Monday results
		// follows that calendar's first-day-of-week setting.
		beginOfCurrentWeek.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		beginOfCurrentWeek.set(Calendar.HOUR_OF_DAY, 0);
		beginOfCurrentWeek.set(Calendar.MINUTE, 0);
		beginOfCurrentWeek.set(Calendar.SECOND, 0);
		beginOfCurrentWeek.set(Calendar.MILLISECOND, 0);

		return beginOfCurrentWeek;
	}

	private static Calendar getEndOfCurrentWeek(boolean isUTC, IContext context)
	{
		Calendar endOfCurrentWeek = getCurrentDateTimeCalendar(isUTC, context);
		// Moves one week ahead, then to that week's Monday at midnight, then back 2 ms, giving the
		// instant just before that Monday starts.
		endOfCurrentWeek.add(Calendar.WEEK_OF_MONTH, 1);
		endOfCurrentWeek.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		endOfCurrentWeek.set(Calendar.HOUR_OF_DAY, 0);
		endOfCurrentWeek.set(Calendar.MINUTE, 0);
		endOfCurrentWeek.set(Calendar.SECOND, 0);
		endOfCurrentWeek.set(Calendar.MILLISECOND, 0);
		endOfCurrentWeek.add(Calendar.MILLISECOND, -2);

		return endOfCurrentWeek;
	}

	private static Calendar getBeginOfCurrentMonth(boolean isUTC, IContext context)
	{
		Calendar beginOfCurrentMonth = getCurrentDateTimeCalendar(isUTC, context);
		beginOfCurrentMonth.set(Calendar.DAY_OF_MONTH, 1);
		beginOfCurrentMonth.set(Calendar.HOUR_OF_DAY, 0);
		beginOfCurrentMonth.set(Calendar.MINUTE, 0);
		beginOfCurrentMonth.set(Calendar.SECOND, 0);
		beginOfCurrentMonth.set(Calendar.MILLISECOND, 0);

		return beginOfCurrentMonth;
	}

	private static Calendar getEndOfCurrentMonth(boolean isUTC, IContext context)
	{
		Calendar endOfCurrentMonth = getCurrentDateTimeCalendar(isUTC, context);
		// Setting the first day before adding the month means the add always starts from day 1, so
		// from any day in January the steps give 1 February 00:00, then 31 January 23:59:59.998.
		endOfCurrentMonth.set(Calendar.DAY_OF_MONTH, 1);
		endOfCurrentMonth.set(Calendar.HOUR_OF_DAY, 0);
		endOfCurrentMonth.set(Calendar.MINUTE, 0);
		endOfCurrentMonth.set(Calendar.SECOND, 0);
		endOfCurrentMonth.set(Calendar.MILLISECOND, 0);
		endOfCurrentMonth.add(Calendar.MONTH, 1);
		endOfCurrentMonth.add(Calendar.MILLISECOND, -2);

		return endOfCurrentMonth;
	}

	private static Calendar getBeginOfCurrentYear(boolean isUTC, IContext context)
	{
		Calendar beginOfCurrentYear = getCurrentDateTimeCalendar(isUTC, context);
		beginOfCurrentYear.set(Calendar.DAY_OF_YEAR, 1);
		beginOfCurrentYear.set(Calendar.HOUR_OF_DAY, 0);
		beginOfCurrentYear.set(Calendar.MINUTE, 0);
		beginOfCurrentYear.set(Calendar.SECOND, 0);
		beginOfCurrentYear.set(Calendar.MILLISECOND, 0);

		return beginOfCurrentYear;
	}

	private static Calendar getEndOfCurrentYear(boolean isUTC, IContext context)
	{
		Calendar endOfCurrentYear = getCurrentDateTimeCalendar(isUTC, context);
		// Same order as the month case: 1 January of this year, then 1 January of the next, then
		// 31 December 23:59:59.998.
		endOfCurrentYear.set(Calendar.DAY_OF_YEAR, 1);
		endOfCurrentYear.set(Calendar.HOUR_OF_DAY, 0);
		endOfCurrentYear.set(Calendar.MINUTE, 0);
		endOfCurrentYear.set(Calendar.SECOND, 0);
		endOfCurrentYear.set(Calendar.MILLISECOND, 0);
		endOfCurrentYear.add(Calendar.YEAR, 1);
		endOfCurrentYear.add(Calendar.MILLISECOND, -2);

		return endOfCurrentYear;
	}

	private static Calendar getCurrentDateTimeCalendar(boolean utc, IContext context)
	{
		// With utc set the context is ignored, which is why the UTC branches can pass null;
		// otherwise the context supplies the session time zone.
		if (utc)
			return TimeZoneUtil.getNewUTCCalendar();
		else
			return TimeZoneUtil.getNewCalendarWithSessionTimeZone(context);
	}

	/**
	 * Example "[%UserRole_Admin%]": index 11 is the length of the "[%UserRole_" prefix and the
	 * last '%' ends the name, giving "Admin", which is looked up through the component's session
	 * manager. A token with no '%' after the prefix puts lastIndexOf below 11, and substring then
	 * throws StringIndexOutOfBoundsException.
	 */
	private static IDravivoObject getUserRole(LocalComponent component, String firstToken)
	{
		// strip the "[%UserRole_" prefix and the trailing "%]"
		String roleName = firstToken.substring(11,firstToken.lastIndexOf("%"));
		return component.sessionManager().getUserRole(roleName);
	}
}
