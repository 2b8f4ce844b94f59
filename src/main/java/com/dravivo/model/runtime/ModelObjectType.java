/*
 * Kinds of model object (entity, attribute, association or user role), each with its stringValue
 * text.
 */
package com.dravivo.model.runtime;

public enum ModelObjectType
{
	ENTITY ("Entity"),
	ATTRIBUTE ("Attribute"),
	ASSOCIATION ("Association"),
	USERROLE ("UserRole");
	
	private String stringValue;
	private ModelObjectType(String str) { stringValue = str; }
	public String stringValue() { return stringValue; }
}
