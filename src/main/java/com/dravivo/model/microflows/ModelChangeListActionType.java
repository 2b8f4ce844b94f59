/*
 * List change operations, the same set, add and remove as for items plus clear, each with a
 * mixed-case string.
 */
package com.dravivo.model.microflows;

public enum ModelChangeListActionType {
    SET( "Set" ),
    ADD( "Add" ),
    REMOVE( "Remove" ),
    CLEAR( "Clear" );

    private String stringValue;

    private ModelChangeListActionType( String stringValue ) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return this.stringValue;
    }
}
