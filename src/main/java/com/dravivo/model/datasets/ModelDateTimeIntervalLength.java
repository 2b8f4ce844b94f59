/*
 * Names the possible lengths of a date-time interval; each constant keeps a mixed-case string that
 * upper-cases to its own name.
 */
package com.dravivo.model.datasets;

public enum ModelDateTimeIntervalLength {
    DAY( "Day" ),
    WEEK( "Week" ),
    PERIOD( "Period" ),
    MONTH( "Month" ),
    QUARTER( "Quarter" ),
    YEAR( "Year" );

    private String stringValue;

    private ModelDateTimeIntervalLength( String stringValue ) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return this.stringValue;
    }
}
