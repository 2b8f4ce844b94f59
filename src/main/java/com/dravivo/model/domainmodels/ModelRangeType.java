/*
 * Range kinds, lower-bounded, upper-bounded or between two bounds; stringValue returns the
 * camel-case spelling, for example "GreaterThanOrEqualTo".
 */
package com.dravivo.model.domainmodels;

public enum ModelRangeType {
    GREATERTHANOREQUALTO( "GreaterThanOrEqualTo" ),
    SMALLERTHANOREQUALTO( "SmallerThanOrEqualTo" ),
    BETWEEN( "Between" );

    private String stringValue;

    private ModelRangeType( String stringValue ) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return this.stringValue;
    }
}
