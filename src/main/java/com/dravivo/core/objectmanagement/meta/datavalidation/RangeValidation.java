/*
 * Checks a value against a lower bound, an upper bound or both, chosen by the range type, with
 * each bound taken from either a literal string or another attribute of the same object. isValid
 * resolves only the bounds the range type needs, then converts the value and each bound with the
 * metadata's primitive type and compares them through Comparable. All comparisons are inclusive,
 * and a missing needed bound makes the value invalid.
 */
package com.dravivo.core.objectmanagement.meta.datavalidation;

import com.dravivo.model.domainmodels.ModelRangeType;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.util.paths.Paths;

public class RangeValidation extends DataValidation {

    /**
     * Each bound has both a literal and an attribute path; useMinValue and useMaxValue choose
     * which of the two is read.
     */
    private String minAttributeAsString;
    private String maxAttributeAsString;
    private String minValue;
    private String maxValue;
    private boolean useMinValue;
    private boolean useMaxValue;
    /**
     * Selects the comparison in isValid; any value other than GREATERTHANOREQUALTO,
     * SMALLERTHANOREQUALTO or BETWEEN makes isValid throw.
     */
    private ModelRangeType rangeType;

    public RangeValidation() {
        setType("Range");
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
    public boolean isValid(IContext context, final IDravivoObject object, final Object value) {
        if(value == null)
            return false;

        // A null range type gets through the bound lookups, but the switch then throws
        // NullPointerException.
        ModelRangeType rangeType = getRangeType();

        IMetaPrimitive.PrimitiveType type = getMetaPrimitive().getType();

        // Bounds the range type does not use come back as an empty string and are never compared.
        Object min = determineMinValue(context, object, rangeType);
        Object max = determineMaxValue(context, object, rangeType);



        switch(rangeType) {
            case GREATERTHANOREQUALTO:
                // isGreaterThan and isSmallerThan both include equality, so a value equal to its
                // bound is valid.
                return isGreaterThan(value, min, type);
            case SMALLERTHANOREQUALTO:
                return isSmallerThan(value, max, type);
            case BETWEEN:
                return isInBetween(value, min, max, type);
            default:
                throw new RuntimeException("Rangetype not supported: " + rangeType.toString());
        }
    }

    private Object determineMaxValue(IContext context, IDravivoObject object, ModelRangeType rangeType) {
        if (rangeType ==  ModelRangeType.SMALLERTHANOREQUALTO || rangeType ==  ModelRangeType.BETWEEN) {
            return determineValue(context, object, useMaxValue(), getMaxValue(), getMaxAttributeAsString());
        }

        return "";
    }

    private Object determineMinValue(IContext context, IDravivoObject object, ModelRangeType rangeType) {
        if (rangeType ==  ModelRangeType.GREATERTHANOREQUALTO || rangeType ==  ModelRangeType.BETWEEN) {
            return determineValue(context, object, useMinValue(), getMinValue(), getMinAttributeAsString());
        }

        return "";
    }

    /**
     * Returns the literal as given (a String from the setters) when usesValue is set; otherwise
     * reads the attribute named by Paths.getAttributeName from the validated object.
     */
    private Object determineValue(IContext context, IDravivoObject object, boolean usesValue, Object value, String attributeName) {
        if (usesValue) {
            return value;
        }

        attributeName = Paths.getAttributeName(attributeName);
        return object.getValue(context, attributeName);
    }

    private static Comparable<Object> asComparable(Object o)
    {
        // Throws ClassCastException when the converted value does not implement Comparable.
        return Comparable.class.cast(o);
    }

    private boolean isInBetween(Object value, Object min, Object max, IMetaPrimitive.PrimitiveType type){
        if (min == null || max == null) {
            return false; //should not happen, max/min value should not be null, but, you know...
        }

        // Only the value side is cast; each converted bound is passed as the argument to its
        // compareTo.
        Comparable<Object> operatorValue = asComparable(type.valueOf(value));

        // Example: literals min 1 and max 10 on an integer type; value 10 gives compareTo(10) = 0,
        // which passes <= 0, while value 0 compares negative against 1 and fails.
        return operatorValue.compareTo(type.valueOf(min)) >= 0 && operatorValue.compareTo(type.valueOf(max)) <=0;
    }

    private boolean isGreaterThan(Object value, Object min, IMetaPrimitive.PrimitiveType type){
        if (min == null) {
            return false;
        }
        Comparable<Object> operatorValue = asComparable(type.valueOf(value));
        return operatorValue.compareTo(type.valueOf(min)) >= 0;
    }


    private boolean isSmallerThan(Object value, Object max, IMetaPrimitive.PrimitiveType type){
        if (max == null) {
            return false;
        }
        Comparable<Object> operatorValue = asComparable(type.valueOf(value));
        return operatorValue.compareTo(type.valueOf(max)) <= 0;
    }

}
