/*
 * Two rounding modes, half-up and half-even, each keeping a camel-case string such as "HalfEven".
 */
package com.dravivo.model.settings;

public enum ModelRoundingMode {
    HALFUP( "HalfUp" ),
    HALFEVEN( "HalfEven" );

    private String stringValue;

    private ModelRoundingMode( String stringValue ) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return this.stringValue;
    }
}
