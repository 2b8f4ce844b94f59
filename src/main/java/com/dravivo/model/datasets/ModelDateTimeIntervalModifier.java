/*
 * Names the modifiers of a date-time interval, such as last, next or always, each paired with a
 * mixed-case string that stringValue returns.
 */
package com.dravivo.model.datasets;

public enum ModelDateTimeIntervalModifier {
    LAST( "Last" ),
    THIS( "This" ),
    NEXT( "Next" ),
    PAST( "Past" ),
    FUTURE( "Future" ),
    ALWAYS( "Always" );

    private String stringValue;

    private ModelDateTimeIntervalModifier( String stringValue ) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return this.stringValue;
    }
}
