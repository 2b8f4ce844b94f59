package com.dravivo.core.util.license;

import com.dravivo.core.CoreRuntimeException;

/**
 * A limit of the license (or of the trial) is exceeded, for instance the number of sessions or
 * users.
 */
public class LicenseRuntimeException extends CoreRuntimeException {

	private static final long serialVersionUID = 1L;

	public LicenseRuntimeException(String message) {
		super(message);
	}
}
