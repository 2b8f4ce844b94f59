/*
 * Hash algorithm choices, each keeping a string spelled like its constant name, with "BCrypt" the
 * only one in mixed case.
 */
package com.dravivo.model.projects;

public enum ModelHashAlgorithmType {
    BCRYPT( "BCrypt" ),
    SSHA256( "SSHA256" ),
    SHA256( "SHA256" ),
    MD5( "MD5" );

    private String stringValue;

    private ModelHashAlgorithmType( String stringValue ) {
        this.stringValue = stringValue;
    }

    public String stringValue() {
        return this.stringValue;
    }
}
