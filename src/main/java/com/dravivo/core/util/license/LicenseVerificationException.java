package com.dravivo.core.util.license;

/**
 * A license key or license ID could not be read, verified or stored.
 */
public class LicenseVerificationException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseVerificationException(String message) {
		super(message);
	}

	public LicenseVerificationException(String message, Throwable cause) {
		super(message, cause);
	}
}
