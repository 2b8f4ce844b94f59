/*
 * Gives callers Calendars and DateFormat time zones in either UTC or the session's time zone,
 * falling back to UTC when there is no session or the session has no zone. It also looks up
 * objects of the System.TimeZone entity by code. Lookups and the first-day-of-week setting live in
 * static fields shared by all callers and are filled lazily under the class lock. Calendars built
 * before getDefaultTimeZoneObject first runs keep the locale's own first day of week, because only
 * that method sets defaultFirstDayOfWeek.
 */
package com.dravivo.util.timezone;

import com.dravivo.core.action.Context;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.CoreException;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.ISession;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public final class TimeZoneUtil {

    /**
     * Cached lookup results. A null result, from an empty code, is never kept, so the next call
     * queries again.
     */
    private static IDravivoObject defaultTimezoneObject;
    private static IDravivoObject scheduledEventTimezoneObject;

    /**
     * Used as a Calendar day value, taken from the configured first day of week. A value of 0
     * means unset, and calendars then keep the locale default.
     */
    private static int defaultFirstDayOfWeek = 0;

    public static Calendar getNewUTCCalendar(Locale locale) {
        Calendar calendar = Calendar.getInstance(getUTCTimeZone(), locale);
        if (defaultFirstDayOfWeek > 0) {
            calendar.setFirstDayOfWeek(defaultFirstDayOfWeek);
        }
        return calendar;
    }

    public static Calendar getNewCalendarWithSessionTimeZone(Context context) {
        Calendar calendar = Calendar.getInstance(context.getSession().getComponent().core()
                .getLocale(context));
        setLocalizedTimeZone(calendar, context);
        if (defaultFirstDayOfWeek > 0) {
            calendar.setFirstDayOfWeek(defaultFirstDayOfWeek);
        }
        return calendar;
    }

    public static Calendar getNewCalendarWithCorrectTimeZone(boolean storeInUtc, Context context) {
        if (storeInUtc) {
            return getNewUTCCalendar(context.getSession().getComponent().core().getLocale(context));
        } else {
            return getNewCalendarWithSessionTimeZone(context);
        }
    }

    public static void setLocalizedTimeZone(Calendar calendar, IContext context) {
        calendar.setTimeZone(getSessionTimeZone(context));
    }

    public static TimeZone getUTCTimeZone() {
        return TimeZone.getTimeZone("UTC");
    }

    /**
     * Return the time zone of the session of the given context, or UTC when there is no session or the session has
     * no time zone.
     * 
     * @param context
     * @return
     */
    public static TimeZone getSessionTimeZone(IContext context) {
        ISession session = context.getSession();
        if (session != null) {
            TimeZone timeZone = session.getTimeZone();
            return (timeZone != null ? timeZone : getUTCTimeZone());
        } else {
            return getUTCTimeZone();
        }
    }

    /**
     * Sets the timezone of the DateFormat object, either (when storeInUtc == false) using the time zone of the
     * session or (when storeInUtc == true) in UTC.
     * 
     * @param dateFormat
     * @param storeInUtc
     * @param context
     */
    public static void setTimeZone(DateFormat dateFormat, boolean storeInUtc, IContext context) {
        if (storeInUtc) {
            dateFormat.setTimeZone(getUTCTimeZone());
        } else {
            dateFormat.setTimeZone(getSessionTimeZone(context));
        }
    }

    /**
     * Settings are read only by a call that finds no cached object. Later calls ignore their ctx
     * and component.
     */
    public static synchronized IDravivoObject getDefaultTimeZoneObject(IContext ctx, LocalComponent component) {
        if (null == defaultTimezoneObject) {
            String defaultTimeZoneCode = component.runtime().getModelProjectStore().getProjectSettings()
                    .getModelSettings()
                    .getDefaultTimeZoneCode();

            // The enum ordinal is used directly as the Calendar day value. It is written even when
            // the time zone code is empty.
            defaultFirstDayOfWeek = component.runtime().getModelProjectStore().getProjectSettings().getModelSettings()
                    .getFirstDayOfWeek().ordinal();

            defaultTimezoneObject = retrieveTimeZoneObject(ctx, component, defaultTimeZoneCode);
        }

        return defaultTimezoneObject;
    }

    /**
     * The first non-null result is returned to every later call, whatever timeZoneCode that call
     * passes.
     */
    public static synchronized IDravivoObject getScheduledEventTimeZoneObject(IContext ctx, LocalComponent component,
            String timeZoneCode) {
        if (scheduledEventTimezoneObject == null) {
            scheduledEventTimezoneObject = retrieveTimeZoneObject(ctx, component, timeZoneCode);
        }

        return scheduledEventTimezoneObject;
    }

    private static IDravivoObject retrieveTimeZoneObject(IContext ctx, LocalComponent component,
            String timeZoneCode) {

        if (StringUtils.isEmpty(timeZoneCode)) {
            return null;
        }

        try {
            // The query runs on a sudo clone of the context and matches on the Code attribute. The
            // code goes to the escaping query method instead of being joined into the string.
            List<IDravivoObject> result = component.core().retrieveXPathQueryEscaped(ctx.createSudoClone(),
                    "//%s[%s='%s']", "System.TimeZone", "Code", timeZoneCode);

            // No match is an error, while duplicates only log a warning and the first result is
            // used.
            if (result.size() == 0) {
                throw new DravivoRuntimeException("Error while retrieving timezone object with code " + timeZoneCode);
            }

            if (result.size() > 1) {
                component.core().getLogger("Core")
                        .warn("Found more than one timezone object with code " + timeZoneCode);
            }
            return result.get(0);
        } catch (CoreException e) {
            // Checked core failures are wrapped in an unchecked exception that keeps the cause.
            throw new DravivoRuntimeException("Error while retrieving timezone object.", e);
        }
    }

}
