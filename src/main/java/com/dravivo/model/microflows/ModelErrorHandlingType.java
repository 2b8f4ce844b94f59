/*
 * Four error handling choices whose strings differ in casing: "Rollback" for ROLLBACK, but
 * "RollBack" inside the string of CUSTOMWITHOUTROLLBACK.
 */
package com.dravivo.model.microflows;

public enum ModelErrorHandlingType {
    ROLLBACK( "Rollback" ),
    CUSTOM( "Custom" ),
    CUSTOMWITHOUTROLLBACK( "CustomWithoutRollBack" ),
    CONTINUE( "Continue" );

    private String stringValue;

    private ModelErrorHandlingType( String stringValue ) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return this.stringValue;
    }
}
