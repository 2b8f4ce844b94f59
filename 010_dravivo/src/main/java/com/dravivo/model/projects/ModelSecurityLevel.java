/*
 * Three security levels, each carrying the mixed-case text that stringValue returns for it.
 */
package com.dravivo.model.projects;

public enum ModelSecurityLevel
{
	CHECKNOTHING ("CheckNothing"),
	CHECKFORMSANDMICROFLOWS ("CheckFormsAndMicroflows"),
	CHECKEVERYTHING ("CheckEverything");
	
	private String stringValue;
	private ModelSecurityLevel(String str) { stringValue = str; }
	public String stringValue() { return stringValue; }
}
