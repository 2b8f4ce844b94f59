/*
 * Lists hash algorithm kinds, each carrying the exact text that stringValue returns.
 */
package com.dravivo.model.projects;

public enum ModelHashAlgorithmType
{
	BCRYPT ("BCrypt"),
	SSHA256 ("SSHA256"),
	SSHA ("SSHA"),
	SHA256 ("SHA256"),
	SHA1 ("SHA1"),
	MD5 ("MD5");
	
	private String stringValue;
	private ModelHashAlgorithmType(String str) { stringValue = str; }
	public String stringValue() { return stringValue; }
}
