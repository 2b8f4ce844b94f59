/*
 * Lists selectable hash algorithms; stringValue() returns each one's spelling, which for BCRYPT is
 * "BCrypt".
 */
package com.dravivo.core.conf;

public enum HashAlgorithmType {
	NONE("NONE"), MD5("MD5"), SHA("SHA"), SHA256("SHA256"), SSHA256("SSHA256"), BCRYPT("BCrypt");

	private String stringValue;

	private HashAlgorithmType(String stringValue) {
		this.stringValue = stringValue;
	}

	public String stringValue() {
		return stringValue;
	}
}
