package com.dravivo.model.scheduledevents;

/**
 * The unit of the interval of a scheduled event.
 */
public enum ModelIntervalType {
    SECOND( "Second" ),
    MINUTE( "Minute" ),
    HOUR( "Hour" ),
    DAY( "Day" ),
    WEEK( "Week" ),
    MONTH( "Month" ),
    YEAR( "Year" );

    private String stringValue;

    private ModelIntervalType( String stringValue ) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return this.stringValue;
    }
}
