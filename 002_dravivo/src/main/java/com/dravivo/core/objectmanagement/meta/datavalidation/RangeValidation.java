/*
 * Checks that a value lies on the right side of a lower bound, an upper bound or both, as chosen
 * by rangeType, with every bound inclusive. Each bound comes either from a configured literal
 * string or from another attribute of the same object, selected per bound by useMinValue and
 * useMaxValue. The value and the bounds are all converted with the meta primitive's type and
 * compared through Comparable. Null values pass, while a null bound makes the check fail.
 */
package com.dravivo.core.objectmanagement.meta.datavalidation;

import com.dravivo.model.domainmodels.ModelRangeType;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.util.paths.Paths;

public class RangeValidation extends DataValidation
{
	private String minAttributeAsString;
	private String minValue;
	private String maxAttributeAsString;
	private String maxValue;
	private ModelRangeType rangeType;
	/**
	 * Each flag picks the literal when true and the attribute path when false; only a bound the
	 * range type needs is ever resolved.
	 */
	private boolean useMinValue;
	private boolean useMaxValue;

	public RangeValidation() {
		this.setType("Range");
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
	public boolean isValid(IContext context, IDravivoObject dravivoObject, Object value) {
		if (value == null) {
			return true;
		}
		// rangeType must be set: switching on a null enum throws NullPointerException, and any
		// constant not handled below throws a RuntimeException.
		ModelRangeType rangeType = getRangeType();
		IMetaPrimitive.PrimitiveType type = this.getMetaPrimitive().getType();

		Object minValue = determineMinValue(context, dravivoObject, rangeType);
		Object maxValue = determineMaxValue(context, dravivoObject, rangeType);

		switch (rangeType) {
		case GREATERTHANOREQUALTO:
			return isGreaterThan(value, minValue, type);
		case SMALLERTHANOREQUALTO:
			return isSmallerThan(value, maxValue, type);
		case BETWEEN:
			return isInBetween(value, minValue, maxValue, type);
		default:
			throw new RuntimeException("Rangetype not supported: " + rangeType.toString());
		}
	}

	/**
	 * Returns the empty string as a placeholder when the range type has no upper bound; it is
	 * never compared, since only the BETWEEN and SMALLERTHANOREQUALTO branches read maxValue.
	 */
	private Object determineMaxValue(IContext context, IDravivoObject dravivoObject, ModelRangeType rangeType) {
		Object maxValue = "";
		if (rangeType == ModelRangeType.SMALLERTHANOREQUALTO || rangeType == ModelRangeType.BETWEEN) {
			maxValue = determineValue(context, dravivoObject, useMaxValue(), getMaxValue(), getMaxAttributeAsString());
		}
		return maxValue;
	}

	private Object determineMinValue(IContext context, IDravivoObject dravivoObject, ModelRangeType rangeType) {
		Object minValue = "";
		if (rangeType == ModelRangeType.GREATERTHANOREQUALTO || rangeType == ModelRangeType.BETWEEN) {
			minValue = determineValue(context, dravivoObject, useMinValue(), getMinValue(), getMinAttributeAsString());
		}
		return minValue;
	}

	/**
	 * Resolves one bound: the literal when useValue is true, otherwise the value of the attribute
	 * whose name Paths.getAttributeName extracts from the given path.
	 */
	private Object determineValue(IContext context, IDravivoObject dravivoObject, boolean useValue, Object exactValue,
			String minMaxAttributeAsString) {
		if (useValue) {
			// value is filled out manually
			return exactValue;
		} else {
			// value needs to be read from the min or max attribute
			String minAttributeName = Paths.getAttributeName(minMaxAttributeAsString);
			return dravivoObject.getValue(context, minAttributeName);
		}
	}

	/**
	 * Unchecked cast; a converted value that does not implement Comparable raises
	 * ClassCastException here.
	 */
	@SuppressWarnings("unchecked")
	private static Comparable<Object> asComparable(Object value) {
		return Comparable.class.cast(value);
	}

	/**
	 * Both ends are inclusive: with bounds 1 and 10, value 10 compares 0 against the maximum and
	 * passes, while 11 fails.
	 */
	private boolean isInBetween(Object value, Object minValue, Object maxValue, IMetaPrimitive.PrimitiveType type) {
		if (minValue == null || maxValue == null) {
			return false;
		}
		Comparable<Object> valueAsComparable = asComparable(type.valueOf(value));
		return valueAsComparable.compareTo(type.valueOf(minValue)) >= 0 &&
				valueAsComparable.compareTo(type.valueOf(maxValue)) <= 0;
	}

	/**
	 * Tests greater than or equal, so a value equal to the bound passes; a null bound fails.
	 */
	private boolean isGreaterThan(Object value, Object minValue, IMetaPrimitive.PrimitiveType type) {
		if (minValue == null) {
			return false;
		}
		Comparable<Object> valueAsComparable = asComparable(type.valueOf(value));
		return valueAsComparable.compareTo(type.valueOf(minValue)) >= 0;
	}

	private boolean isSmallerThan(Object value, Object maxValue, IMetaPrimitive.PrimitiveType type) {
		if (maxValue == null) {
			return false;
		}
		Comparable<Object> valueAsComparable = asComparable(type.valueOf(value));
		return valueAsComparable.compareTo(type.valueOf(maxValue)) <= 0;
	}
}
