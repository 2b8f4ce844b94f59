/*
 * Event types for create, commit, delete and rollback; the string stored for ROLLBACK is spelled
 * "RollBack" with a capital B.
 */
package com.dravivo.model.domainmodels;

public enum ModelEventType {
    CREATE( "Create" ),
    COMMIT( "Commit" ),
    DELETE( "Delete" ),
    ROLLBACK( "RollBack" );
    private String stringValue;

    private ModelEventType( String stringValue ) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return this.stringValue;
    }
}
