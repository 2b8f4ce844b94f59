/*
 * Lists hash algorithm choices, each paired with a fixed string label.
 */
package com.dravivo.core.conf;

public enum HashAlgorithmType {
    /**
     * Each label matches its constant name except BCRYPT's.
     */
    NONE("NONE"), MD5("MD5"), SHA("SHA"), SHA256("SHA256"), SSHA256("SSHA256"), BCRYPT("BCrypt");

    private String stringValue;

    private HashAlgorithmType(String s) {
        stringValue = s;
    }

    public String stringValue() {
        return stringValue;
    }
}
