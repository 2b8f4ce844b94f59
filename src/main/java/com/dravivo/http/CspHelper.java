/*
 * Declares operations for a response's Content-Security-Policy header and for reading or checking
 * that response's nonce.
 */
package com.dravivo.http;

import com.dravivo.m2ee.api.IMxRuntimeResponse;

public interface CspHelper {

	public abstract String getTemplate();

	public abstract String getNonce(IMxRuntimeResponse response);
	
	public abstract boolean hasNonce(IMxRuntimeResponse response);

	public abstract void addHeader(IMxRuntimeResponse response);
}
