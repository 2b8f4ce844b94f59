package com.dravivo.model.settings;

/**
 * The first day of the week. The ordinal of each day equals its java.util.Calendar number
 * (SUNDAY = 1 ... SATURDAY = 7); DEFAULT leaves it to the locale.
 */
public enum ModelFirstDayOfWeekEnum {
    DEFAULT( "Default" ),
    SUNDAY( "Sunday" ),
    MONDAY( "Monday" ),
    TUESDAY( "Tuesday" ),
    WEDNESDAY( "Wednesday" ),
    THURSDAY( "Thursday" ),
    FRIDAY( "Friday" ),
    SATURDAY( "Saturday" );

    private String stringValue;

    private ModelFirstDayOfWeekEnum( String stringValue ) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return this.stringValue;
    }
}
