/*
 * Two moments for an action, before and after, each holding a mixed-case string returned by
 * stringValue.
 */
package com.dravivo.model.domainmodels;

public enum ModelActionMoment {
    BEFORE( "Before" ),
    AFTER( "After" );

    private String stringValue;

    private ModelActionMoment( String stringValue ) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return this.stringValue;
    }
}
