/*
 * Lists the value types a template parameter can hold, each paired with a display name that
 * stringValue returns.
 */
package com.dravivo.systemwideinterfaces.javaactions.parameters;

public enum TemplateParameterType {
	BOOLEAN("Boolean"),
	DATETIME("DateTime"),
	DECIMAL("Decimal"),
	INTEGER("Integer"),
	STRING("String");

	private final String stringValue;

	TemplateParameterType(String stringValue) {
		this.stringValue = stringValue;
	}

	/**
	 * Gives the mixed-case name from the constructor, e.g. DATETIME yields "DateTime", unlike
	 * name().
	 */
	public String stringValue() {
		return this.stringValue;

	}
}
