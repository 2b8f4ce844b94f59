/*
 * Ways a change item can alter a member, set, add or remove, each with its mixed-case string.
 */
package com.dravivo.model.microflows;

public enum ModelChangeActionItemType {
    SET( "Set" ),
    ADD( "Add" ),
    REMOVE( "Remove" );

    private String stringValue;

    private ModelChangeActionItemType( String stringValue ) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return this.stringValue;
    }
}
