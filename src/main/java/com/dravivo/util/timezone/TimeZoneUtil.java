/*
 * Builds calendars and date formats set either to UTC or to the session's time zone, and looks up
 * time zone objects by code, caching them in static fields. The calendar factories read the static
 * firstDayOfWeek. That value is written only by getDefaultTimeZoneObject from the model settings,
 * so it stays 0 until that method has run once. Both lookups run under the class lock, and any
 * later call reuses the cached object.
 */
package com.dravivo.util.timezone;

import com.dravivo.core.CoreException;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.ISession;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public final class TimeZoneUtil
{

	private static IDravivoObject defaultTimezoneObject;
	private static IDravivoObject scheduledEventTimezoneObject;
    /**
     * Ordinal of the model's first-day-of-week setting, read by both calendar factories.
     */
    private static int firstDayOfWeek;

	public static Calendar getNewUTCCalendar()
	{
		Calendar cal = Calendar.getInstance(getUTCTimeZone());
        cal.setFirstDayOfWeek(firstDayOfWeek);

        return cal;
	}

	public static Calendar getNewCalendarWithSessionTimeZone(IContext context)
	{
		Calendar cal = Calendar.getInstance();
		setLocalizedTimeZone(cal, context);
        cal.setFirstDayOfWeek(firstDayOfWeek);

		return cal;
	}

	public static Calendar getNewCalendarWithCorrectTimeZone(boolean utc, IContext context)
	{
		return utc ? getNewUTCCalendar() : getNewCalendarWithSessionTimeZone(context);
	}

	public static void setLocalizedTimeZone(Calendar calendar, IContext context)
	{
		calendar.setTimeZone(getSessionTimeZone(context));
	}

	public static TimeZone getUTCTimeZone()
	{
		return TimeZone.getTimeZone("UTC");
	}

	public static TimeZone getSessionTimeZone(IContext context)
	{
		// Falls back to UTC when the context has no session or the session has no zone set.
		ISession session = context.getSession();
		if( session != null )
		{
			TimeZone zone = session.getTimeZone();
			if( zone != null )
			{
				return zone;
			}
		}
		return getUTCTimeZone();
	}

	public static void setTimeZone(DateFormat df, boolean utc, IContext context)
	{
		if( utc )
		{
			df.setTimeZone(getUTCTimeZone());
		}
		else
		{
			df.setTimeZone(getSessionTimeZone(context));
		}
	}

	public static synchronized IDravivoObject getDefaultTimeZoneObject(IContext context, LocalComponent component)
	{
		// One-time load: later calls return the cached object whatever context or component they
		// pass. An empty code yields null, so the load is repeated on every call.
		if( null == defaultTimezoneObject )
		{
			String defaultTimezone = component.runtime().getModelProjectStore().getProjectSettings().getModelSettings().getDefaultTimeZoneCode();
            firstDayOfWeek = component.runtime().getModelProjectStore().getProjectSettings().getModelSettings().getFirstDayOfWeek().ordinal();
			defaultTimezoneObject = retrieveTimeZoneObject(context, component, defaultTimezone);
		}
		return defaultTimezoneObject;
	}

	public static synchronized IDravivoObject getScheduledEventTimeZoneObject(IContext context, LocalComponent component, String timezone)
	{
		// Only the first result is cached, so a later call with a different code still gets the
		// object for the first code.
		if( null == scheduledEventTimezoneObject )
		{
			scheduledEventTimezoneObject = retrieveTimeZoneObject(context, component, timezone);
		}
		return scheduledEventTimezoneObject;
	}

	private static IDravivoObject retrieveTimeZoneObject(IContext context, LocalComponent component, String timezone)
	{
		// A null or empty code gives null without running a query.
		if( StringUtils.isEmpty(timezone) )
		{
			return null;
		}
		try
		{
			// Runs with a sudo clone so the lookup has sudo rights; the placeholders fill to
			// //System.TimeZone[Code='<code>'].
			List<IDravivoObject> dravivoObjectList = component.core().retrieveXPathQueryEscaped(context.createSudoClone(), "//%s[%s=\'%s\']",
					"System.TimeZone", "Code",
					timezone);
			if( 0 == dravivoObjectList.size() )
			{
				throw new DravivoRuntimeException("Error while retrieving timezone object with code " + timezone);
			}
			// Duplicates only log a warning; the first match is returned.
			if (dravivoObjectList.size() > 1) {
				component.core().getLogger("Core").warn("Found more than one timezone object with code " + timezone);
			}

			return dravivoObjectList.get(0);
		}
		catch (CoreException e)
		{
			// Wraps the checked CoreException in the runtime exception, so callers need no throws
			// clause.
			throw new DravivoRuntimeException("Error while retrieving timezone object.", e);
		}
	}

}
