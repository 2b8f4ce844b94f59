/*
 * Checks that a value lies at or above a minimum, at or below a maximum, or between both, as
 * chosen by rangeType. Each bound is either a fixed string or read from another attribute of the
 * same object. isValid resolves only the bounds the range type needs, then dispatches to one of
 * three comparison helpers. Each helper converts the value and its bound through the handler for
 * the validation's primitive type and compares them via Comparable. A null value passes, while a
 * null bound that is needed fails.
 */
package com.dravivo.core.objectmanagement.meta.datavalidation;

import com.dravivo.core.objectmanagement.meta.metamodel.MetaPrimitiveHandler;
import com.dravivo.core.objectmanagement.meta.metamodel.MetaPrimitiveRegistry;
import com.dravivo.model.domainmodels.ModelRangeType;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.util.paths.Paths;

public class RangeValidation extends DataValidation {

	private String minValue;
	private String maxValue;
	private String minAttributeAsString;
	private String maxAttributeAsString;

	/**
	 * Each flag picks its bound: true uses the fixed minValue or maxValue string, false reads the
	 * attribute named by minAttributeAsString or maxAttributeAsString.
	 */
	private boolean useMinValue;
	private boolean useMaxValue;
	/**
	 * Decides which bounds are resolved and which check runs; a null rangeType makes the switch in
	 * isValid throw NullPointerException.
	 */
	private ModelRangeType rangeType;
	
	public RangeValidation() {
		super();
		setType("Range");
	}
	
	public RangeValidation(String i18nMessageKey, String minValue, String maxValue, String minAttributeAsString, String maxAttributeAsString, boolean useMinValue, boolean useMaxValue, ModelRangeType rangeType) {
		this();
		
		setI18NMessageKey(i18nMessageKey);
		
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.minAttributeAsString = minAttributeAsString;
		this.maxAttributeAsString = maxAttributeAsString;
		this.useMinValue = useMinValue;
		this.useMaxValue = useMaxValue;
		this.rangeType = rangeType;
	}
	
	public String getMaxAttributeAsString() {
		return maxAttributeAsString;
	}

	public void setMaxAttributeAsString(String maxAttributeAsString) {
		this.maxAttributeAsString = maxAttributeAsString;
	}

	public String getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(String maxValue) {
		this.maxValue = maxValue;
	}

	public String getMinAttributeAsString() {
		return minAttributeAsString;
	}

	public void setMinAttributeAsString(String minAttributeAsString) {
		this.minAttributeAsString = minAttributeAsString;
	}

	public String getMinValue() {
		return minValue;
	}

	public void setMinValue(String minValue) {
		this.minValue = minValue;
	}

	public boolean useMaxValue() {
		return useMaxValue;
	}

	public void setUseMaxValue(boolean useMaxValue) {
		this.useMaxValue = useMaxValue;
	}

	public boolean useMinValue() {
		return useMinValue;
	}

	public void setUseMinValue(boolean useMinValue) {
		this.useMinValue = useMinValue;
	}

	public ModelRangeType getRangeType() {
		return rangeType;
	}

	public void setRangeType(ModelRangeType rangeType) {
		this.rangeType = rangeType;
	}

	@Override
	public boolean isValid(IContext context, IDravivoObject object, Object value) {
		if (value == null)
			return true;
		
		ModelRangeType rangeType = getRangeType();
		IMetaPrimitive.PrimitiveType primitiveType = getMetaPrimitive().getType();
		
		// A bound the range type does not need is set to an empty string, which the switch below
		// never compares.
		Object minimum = determineMinValue(context, object, rangeType);
		Object maximum = determineMaxValue(context, object, rangeType);

		switch (rangeType) {
		case GREATERTHANOREQUALTO:
			return isGreaterThan(value, minimum, primitiveType);
		case SMALLERTHANOREQUALTO:
			return isSmallerThan(value, maximum, primitiveType);
		case BETWEEN:
			return isInBetween(value, minimum, maximum, primitiveType);
		default:
			// Only the three range types above are handled; any other constant ends validation
			// with a RuntimeException.
			throw new RuntimeException("Rangetype not supported: " + rangeType.toString());
		}
		
	}

	private Object determineMaxValue(IContext context, IDravivoObject object, ModelRangeType rangeType) {
		Object maximum;
		if (rangeType == ModelRangeType.SMALLERTHANOREQUALTO || rangeType == ModelRangeType.BETWEEN) {
			maximum = determineValue(context, object, useMaxValue(), getMaxValue(), getMaxAttributeAsString());
		} else {
			maximum = "";
		}
		
		return maximum;
	}

	private Object determineMinValue(IContext context, IDravivoObject object, ModelRangeType rangeType) {
		Object minimum;
		if (rangeType == ModelRangeType.GREATERTHANOREQUALTO || rangeType == ModelRangeType.BETWEEN) {
			minimum = determineValue(context, object, useMinValue(), getMinValue(), getMinAttributeAsString());
		} else {
			minimum = "";
		}
		return minimum;
	}
	
	/**
	 * Shared by both bounds, so the minimum and maximum can come from different sources, for
	 * example a fixed minimum with the maximum taken from another attribute.
	 */
	private Object determineValue(IContext context, IDravivoObject object, boolean useValue, Object value, String attributeAsString) {
		if (useValue)
			return value;
		else 
			return object.getValue(context, Paths.getAttributeName(attributeAsString));
	}
	
	/**
	 * Class.cast throws ClassCastException when the handler's result is not Comparable; otherwise
	 * it gives an unchecked Comparable<Object> view.
	 */
	private static Comparable<Object> asComparable(Object value) {
		return Comparable.class.cast(value);
	}
	
	/**
	 * Inclusive at both ends: with minimum "1" and maximum "10" converted to numbers, a value of
	 * 10 compares to 0 against the maximum and passes, while 11 fails.
	 */
	private boolean isInBetween(Object value, Object minimum, Object maximum, IMetaPrimitive.PrimitiveType primitiveType) {
		if (minimum == null || maximum == null)
			return false;
		
		MetaPrimitiveHandler handler = MetaPrimitiveRegistry.findHandler(primitiveType);
		Comparable<Object> valueAsComparable = asComparable(handler.valueOf(value));
		
		return valueAsComparable.compareTo(handler.valueOf(minimum)) >= 0 && 
			   valueAsComparable.compareTo(handler.valueOf(maximum)) <= 0;
	}

	/**
	 * Despite the name, a value equal to the minimum passes, because compareTo returning 0
	 * satisfies >= 0.
	 */
	private boolean isGreaterThan(Object value, Object minimum, IMetaPrimitive.PrimitiveType primitiveType) {
		if (minimum == null)
			return false;
		
		MetaPrimitiveHandler handler = MetaPrimitiveRegistry.findHandler(primitiveType);
		
		return asComparable(handler.valueOf(value)).compareTo(handler.valueOf(minimum)) >= 0;
	}
	
	/**
	 * Inclusive as well: a value equal to the maximum passes, since compareTo returning 0
	 * satisfies <= 0.
	 */
	private boolean isSmallerThan(Object value, Object maximum, IMetaPrimitive.PrimitiveType primitiveType) {
		if (maximum == null)
			return false;
		
		MetaPrimitiveHandler handler = MetaPrimitiveRegistry.findHandler(primitiveType);
		
		return asComparable(handler.valueOf(value)).compareTo(handler.valueOf(maximum)) <= 0;
	}
	
}
