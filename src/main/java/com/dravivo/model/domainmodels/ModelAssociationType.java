/*
 * Association kinds, single reference or reference set; stringValue gives the mixed-case spelling,
 * such as "ReferenceSet" for REFERENCESET.
 */
package com.dravivo.model.domainmodels;

public enum ModelAssociationType {
    REFERENCE( "Reference" ),
    REFERENCESET( "ReferenceSet" );

    private String stringValue;

    private ModelAssociationType( String stringValue ) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return this.stringValue;
    }
}
