/*
 * Builds calendars, date-format time zones and cached time zone records for the platform, choosing
 * between UTC and the time zone of the calling context's session. Session lookups fall back to UTC
 * when there is no session or the session has no time zone. The two synchronized getters share one
 * private query that fetches a System.TimeZone object by its code and keep the result in static
 * fields, so callers after the first get the same object.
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

	private static boolean defaultTimezoneInitialized;

	private static IDravivoObject scheduledEventTimezoneObject;

	public static Calendar getNewUTCCalendar()
	{

		return Calendar.getInstance(getUTCTimeZone());
	}

	public static Calendar getNewCalendarWithSessionTimeZone(IContext context)
	{
		Calendar calendar = Calendar.getInstance();
		setLocalizedTimeZone(calendar, context);
		return calendar;
	}

	public static Calendar getNewCalendarWithCorrectTimeZone(boolean bUTCTimeZone, IContext context) 
	{

	// True gives a UTC calendar; false gives a calendar in the session's zone, which is UTC when
	// no session zone is available.
	return bUTCTimeZone ? getNewUTCCalendar() : getNewCalendarWithSessionTimeZone(context);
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
		final ISession session = context.getSession();

		if (session != null)
		{
			TimeZone timeZone = session.getTimeZone();
			// fall back to UTC when the session has no timezone
			if (timeZone == null)
				return getUTCTimeZone();
			else
				return timeZone;
		}
		
		// A context without a session is treated like a session with no time zone.
		return getUTCTimeZone();
	}

	public static void setTimeZone(DateFormat dateFormat, boolean bUseGMTTimeZone, IContext context)
	{
		if (bUseGMTTimeZone)
			dateFormat.setTimeZone(getUTCTimeZone());
		else
			dateFormat.setTimeZone(getSessionTimeZone(context));
	}
	
	public static synchronized IDravivoObject getDefaultTimeZoneObject(LocalComponent component)
	{
		// A flag is used instead of a null check so that a null result from an empty default code
		// is also kept, and the project settings are read and queried at most once.
		if (defaultTimezoneInitialized == false)
		{
			defaultTimezoneObject = retrieveTimeZoneObject(component, 
					component.runtime().getModelProjectStore().getProjectSettings().getDefaultTimeZoneCode());
			defaultTimezoneInitialized = true;
		}
		
		return defaultTimezoneObject;
	}
	
	public static synchronized IDravivoObject getScheduledEventTimeZoneObject(LocalComponent component, String timeZoneCode)
	{
		// Only a found object is kept: an empty code returns null, and a later call runs the query
		// again.
		if (scheduledEventTimezoneObject == null)
		{
			scheduledEventTimezoneObject = retrieveTimeZoneObject(component, timeZoneCode);
		}
		
		return scheduledEventTimezoneObject;
	}
	
	private static IDravivoObject retrieveTimeZoneObject(LocalComponent component, String timeZoneCode)
	{
		// A null or empty code returns null without running a query.
		if (StringUtils.isEmpty(timeZoneCode))
			return null;
		
		try
		{
			// The three placeholders take the entity, attribute and code, so code ABC gives
			// //System.TimeZone[Code='ABC'], run under a system context.
			List<IDravivoObject> tzObjects = component.core()
					.retrieveXPathQueryEscaped(
							component.createSystemContext(),
							"//%s[%s='%s']",
							"System.TimeZone", "Code", timeZoneCode);

			// No match is an error, while duplicates are only logged and the first one is used.
			if (tzObjects.size() == 0)
				throw new DravivoRuntimeException("Error while retrieving timezone object with code " + timeZoneCode);

			if (tzObjects.size() > 1)
				component.core().getLogger("Core").warn(
						"Found more than one timezone object with code "
								+ timeZoneCode);
			return tzObjects.get(0);
		}
		catch (CoreException e)
		{
			// The checked CoreException is wrapped so the public getters declare no checked
			// exception.
			throw new DravivoRuntimeException("Error while retrieving timezone object.", e);
		}
	}
}
