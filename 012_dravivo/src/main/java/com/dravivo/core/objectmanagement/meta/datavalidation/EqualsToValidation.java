/*
 * Data validation of type "EqualsTo" that holds a literal comparison value, an attribute name and
 * a useValue flag. getValidationType special-cases this type because upper-casing it yields
 * EQUALSTO, not EQUALS_TO.
 */
package com.dravivo.core.objectmanagement.meta.datavalidation;

public class EqualsToValidation extends DataValidation {

	private boolean useValue;

	private String equalsToValue;

	private String equalsToAttributeAsString;

	public EqualsToValidation() {
		setType("EqualsTo");
	}

	public String getEqualsToAttributeAsString() {
		return equalsToAttributeAsString;
	}

	public void setEqualsToAttributeAsString(String associationAsString) {
		this.equalsToAttributeAsString = associationAsString;
	}

	public String getEqualsToValue() {
		return equalsToValue;
	}

	public void setEqualsToValue(String equalsToValue) {
		this.equalsToValue = equalsToValue;
	}

	public boolean useValue() {
		return useValue;
	}

	public void setUseValue(boolean useValue) {
		this.useValue = useValue;
	}
}
