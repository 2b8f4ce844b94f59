/*
 * Access levels for a member, none, read-only or read-write, each storing a mixed-case string such
 * as "ReadOnly".
 */
package com.dravivo.model.domainmodels;

public enum ModelMemberAccessRights {
    NONE( "None" ),
    READONLY( "ReadOnly" ),
    READWRITE( "ReadWrite" );

    private String stringValue;

    private ModelMemberAccessRights( String stringValue ) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return this.stringValue;
    }
}
