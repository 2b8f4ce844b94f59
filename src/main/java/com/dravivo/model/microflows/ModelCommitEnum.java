/*
 * Commit choices, commit, commit without events, or no commit; stringValue returns the camel-case
 * spelling such as "YesWithoutEvents".
 */
package com.dravivo.model.microflows;

public enum ModelCommitEnum {
    YES( "Yes" ),
    YESWITHOUTEVENTS( "YesWithoutEvents" ),
    NO( "No" );

    private String stringValue;

    private ModelCommitEnum( String stringValue ) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return this.stringValue;
    }
}
