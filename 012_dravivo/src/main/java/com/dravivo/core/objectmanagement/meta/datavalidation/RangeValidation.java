/*
 * Range validation that keeps each bound both as a literal string and as an attribute name, with a
 * separate boolean flag per bound, plus a ModelRangeType; its type "Range" maps to RANGE.
 */
package com.dravivo.core.objectmanagement.meta.datavalidation;

import com.dravivo.model.domainmodels.ModelRangeType;

public class RangeValidation extends DataValidation {

	/**
	 * Bounds are stored as unparsed strings; nothing here checks that they are numeric or that the
	 * minimum is below the maximum.
	 */
	private String minValue;
	private String maxValue;

	private String minAttributeAsString;
	private String maxAttributeAsString;

	/**
	 * Both flags are false until their setters are called, whatever the value and attribute fields
	 * hold.
	 */
	private boolean useMinValue;
	private boolean useMaxValue;
	
	/**
	 * Null until setRangeType is called.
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
	
    public ModelRangeType getRangeType()  
    {  
        return rangeType;  
    }  
  
    public void setRangeType(ModelRangeType rangeType)  
    {  
        this.rangeType = rangeType;  
    }  
}
