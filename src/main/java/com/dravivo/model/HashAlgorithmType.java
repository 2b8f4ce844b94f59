/*
 * Lists hash algorithm kinds, each paired with a fixed string label.
 */
package com.dravivo.model;

public enum HashAlgorithmType {
    NONE("NONE"), MD5("MD5"), SHA("SHA"), SHA256("SHA256"), SSHA256("SSHA256"), BCRYPT("BCrypt");

    private String stringValue;

    private HashAlgorithmType(String stringValue) {
        this.stringValue = stringValue;
    }

    /**
     * Only BCRYPT's label, "BCrypt", differs from its constant name.
     */
    public String stringValue() {
        return stringValue;
    }
}
