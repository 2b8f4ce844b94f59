/*
 * Kinds of indexed attribute, a normal one or one of the two date attributes, each with a
 * mixed-case string name.
 */
package com.dravivo.model.domainmodels;

public enum ModelIndexedAttributeType {
    NORMAL( "Normal" ),
    CREATEDDATE( "CreatedDate" ),
    CHANGEDDATE( "ChangedDate" );

    private String stringValue;

    private ModelIndexedAttributeType( String stringValue ) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return this.stringValue;
    }
}
