/*
 * Certificate kinds, authority or client, each with the text returned by stringValue.
 */
package com.dravivo.model.settings;

public enum ModelCertificateType
{
	AUTHORITY ("Authority"),
	CLIENT ("Client");
	
	private String stringValue;
	private ModelCertificateType(String str) { stringValue = str; }
	public String stringValue() { return stringValue; }
}
