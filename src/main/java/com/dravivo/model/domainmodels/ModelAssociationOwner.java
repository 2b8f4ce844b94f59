/*
 * Two association owner settings, default and both, each storing a mixed-case string form of its
 * name.
 */
package com.dravivo.model.domainmodels;

public enum ModelAssociationOwner {
    DEFAULT( "Default" ),
    BOTH( "Both" );

    private String stringValue;

    private ModelAssociationOwner( String stringValue ) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return this.stringValue;
    }
}
