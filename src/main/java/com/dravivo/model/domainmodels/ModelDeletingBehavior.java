/*
 * Three behaviors for deleting an object that has references; each stores its camel-case spelling,
 * which upper-cased in English equals the constant name.
 */
package com.dravivo.model.domainmodels;

public enum ModelDeletingBehavior {
    DELETEMEANDREFERENCES( "DeleteMeAndReferences" ),
    DELETEMEBUTKEEPREFERENCES( "DeleteMeButKeepReferences" ),
    DELETEMEIFNOREFERENCES( "DeleteMeIfNoReferences" );

    private String stringValue;

    private ModelDeletingBehavior( String stringValue ) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return this.stringValue;
    }
}
