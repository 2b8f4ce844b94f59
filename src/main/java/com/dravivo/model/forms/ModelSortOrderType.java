/*
 * Ascending or descending sort direction, with its mixed-case name from stringValue.
 */
package com.dravivo.model.forms;

public enum ModelSortOrderType
{
	ASCENDING ("Ascending"),
	DESCENDING ("Descending");
	
	private String stringValue;
	private ModelSortOrderType(String str) { stringValue = str; }
	public String stringValue() { return stringValue; }
}
