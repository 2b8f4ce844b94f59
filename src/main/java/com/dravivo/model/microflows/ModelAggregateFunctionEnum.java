/*
 * Five aggregate functions, each paired with a mixed-case string that upper-cases, in English,
 * back to the constant's own name.
 */
package com.dravivo.model.microflows;

public enum ModelAggregateFunctionEnum {
    SUM( "Sum" ),
    AVERAGE( "Average" ),
    COUNT( "Count" ),
    MINIMUM( "Minimum" ),
    MAXIMUM( "Maximum" );

    private String stringValue;

    private ModelAggregateFunctionEnum( String stringValue ) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return this.stringValue;
    }
}
