/*
 * Three security levels declared from checking nothing to checking everything, each storing a
 * camel-case string such as "CheckFormsAndMicroflows".
 */
package com.dravivo.model.projects;

public enum ModelSecurityLevel {
    CHECKNOTHING( "CheckNothing" ),
    CHECKFORMSANDMICROFLOWS( "CheckFormsAndMicroflows" ),
    CHECKEVERYTHING( "CheckEverything" );

    private String stringValue;

    private ModelSecurityLevel( String stringValue ) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return this.stringValue;
    }
}
