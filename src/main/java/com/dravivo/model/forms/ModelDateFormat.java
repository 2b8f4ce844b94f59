/*
 * Four date display formats, each with its text form from stringValue.
 */
package com.dravivo.model.forms;

public enum ModelDateFormat
{
	DATE ("Date"),
	TIME ("Time"),
	DATETIME ("DateTime"),
	CUSTOM ("Custom");
	
	private String stringValue;
	private ModelDateFormat(String str) { stringValue = str; }
	public String stringValue() { return stringValue; }
}
