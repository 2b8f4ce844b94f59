/*
 * Two enumeration display formats, text or image, with the text form from stringValue.
 */
package com.dravivo.model.forms;

public enum ModelEnumFormat
{
	TEXT ("Text"),
	IMAGE ("Image");
	
	private String stringValue;
	private ModelEnumFormat(String str) { stringValue = str; }
	public String stringValue() { return stringValue; }
}
