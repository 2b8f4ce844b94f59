package com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb;

import java.sql.Timestamp;
import java.util.TimeZone;

/**
 * Util class for Date Time Localization conversion for HSQLDB database:
 * shifts a timestamp by the offset of the given time zone at that instant.
 */
public class DateTimeLocalizationConverter {
    /**
     * Adds the zone offset at that instant, so daylight saving is taken into account. An unknown
     * zone id falls back to GMT, giving a zero shift; for example +01:00 adds 3,600,000 ms.
     */
    public static Timestamp convertToLocalDateTime(Timestamp date, String locale)
    {
        if(date == null){
            return date;
        }

        TimeZone timeZone = java.util.TimeZone.getTimeZone(locale);
        int timeZoneOffset = timeZone.getOffset(date.getTime());

        return new Timestamp(date.getTime() + timeZoneOffset);
    }
}
