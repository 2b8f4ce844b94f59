/*
 * Checks that a value equals either a fixed configured string or another attribute of the same
 * object. isValid asks determineValue for the comparison target, chosen by the useValue flag. Both
 * sides are then converted through the handler registered for this validation's meta primitive
 * type and compared. A null value always passes.
 */
package com.dravivo.core.objectmanagement.meta.datavalidation;

import com.dravivo.core.objectmanagement.meta.metamodel.MetaPrimitiveHandler;
import com.dravivo.core.objectmanagement.meta.metamodel.MetaPrimitiveRegistry;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.util.paths.Paths;

import java.util.Objects;

public class EqualsToValidation extends DataValidation {

	/**
	 * True compares against equalsToValue; false reads the attribute named by
	 * equalsToAttributeAsString from the object being validated.
	 */
	private boolean useValue;
	private String equalsToValue;
	private String equalsToAttributeAsString;
	
	public EqualsToValidation() {
		super();
		
		setType("EqualsTo");
	}
	
	public EqualsToValidation(String i18nMessageKey, String equalsToValue, String equalsToAttributeAsString, boolean useValue) {
		this();
		
		setI18NMessageKey(i18nMessageKey);
		this.equalsToValue = equalsToValue;
		this.equalsToAttributeAsString = equalsToAttributeAsString;
		this.useValue = useValue;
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
	
	@Override
	public boolean isValid(IContext context, IDravivoObject object, Object value) {
		
		if (value == null)
			return true;
		
		Object otherValue = determineValue(context, object);
		
		// One handler converts both sides, so a string constant such as "5" and a stored value are
		// compared as the same primitive type; Objects.equals also accepts null results.
		MetaPrimitiveHandler handler = MetaPrimitiveRegistry.findHandler(getMetaPrimitive().getType());
		
		return Objects.equals(handler.valueOf(value), handler.valueOf(otherValue));
	}
	
	/**
	 * Only the attribute name part of the configured path is passed to object.getValue, via
	 * Paths.getAttributeName.
	 */
	private Object determineValue(IContext context, IDravivoObject object) {
		Object otherValue;
		
		if (useValue())
			otherValue = getEqualsToValue();
		else
			otherValue = object.getValue(context, Paths.getAttributeName(getEqualsToAttributeAsString()));
		return otherValue;
	}
}
