/*
 * Validates that a value equals a reference value, taken either from a configured literal string
 * or from another attribute of the same object, depending on the useValue flag. Both sides are
 * converted through the meta primitive's type before Objects.equals compares them, and a null
 * value always passes.
 */
package com.dravivo.core.objectmanagement.meta.datavalidation;

import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.util.paths.Paths;

import java.util.Objects;

public class EqualsToValidation extends DataValidation
{

	private String equalsToAttributeAsString;
	private String equalsToValue;
	/**
	 * When true the literal in equalsToValue is the reference; when false the reference is read
	 * from the attribute path in equalsToAttributeAsString.
	 */
	private boolean useValue;

	public EqualsToValidation() {
		this.setType("EqualsTo");
	}

	@Override
	public boolean isValid(IContext context, IDravivoObject dravivoObject, Object value) {
		if (value == null) {
			return true;
		}

		Object equalsToValue = determineValue(context, dravivoObject);

		IMetaPrimitive.PrimitiveType type = this.getMetaPrimitive().getType();
		// Converting both sides with the same type lets a configured string be compared with a
		// stored value of the attribute's own type.
		return Objects.equals(type.valueOf(value), type.valueOf(equalsToValue));
	}

	public String getEqualsToAttributeAsString() {
		return equalsToAttributeAsString;
	}

	public void setEqualsToAttributeAsString(String equalsToAttributeAsString) {
		this.equalsToAttributeAsString = equalsToAttributeAsString;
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

	private Object determineValue(IContext context, IDravivoObject dravivoObject) {
		if (useValue()) {
			// value is filled out manually
			return getEqualsToValue();
		} else {
			// value needs to be read from equals to attribute
			String equalsToAttributeName = Paths.getAttributeName(getEqualsToAttributeAsString());
			return dravivoObject.getValue(context, equalsToAttributeName);
		}
	}
}
