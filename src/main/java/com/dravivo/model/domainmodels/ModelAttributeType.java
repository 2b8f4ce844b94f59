/*
 * Eleven attribute data kinds, each holding the mixed-case text that stringValue returns; for
 * example, HASHSTRING gives HashString.
 */
package com.dravivo.model.domainmodels;

public enum ModelAttributeType
{
	AUTONUMBER ("AutoNumber"),
	BINARY ("Binary"),
	BOOLEAN ("Boolean"),
	CURRENCY ("Currency"),
	DATETIME ("DateTime"),
	ENUM ("Enum"),
	FLOAT ("Float"),
	HASHSTRING ("HashString"),
	INTEGER ("Integer"),
	LONG ("Long"),
	STRING ("String");
	
	private String stringValue;
	private ModelAttributeType(String str) { stringValue = str; }
	public String stringValue() { return stringValue; }
}
