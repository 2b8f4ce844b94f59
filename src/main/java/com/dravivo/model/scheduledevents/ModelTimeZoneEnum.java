/*
 * Two time zone choices, UTC or server, each holding the string that stringValue returns.
 */
package com.dravivo.model.scheduledevents;

public enum ModelTimeZoneEnum {
    UTC( "UTC" ),
    SERVER( "Server" );

    private String stringValue;

    private ModelTimeZoneEnum( String stringValue ) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return this.stringValue;
    }
}
