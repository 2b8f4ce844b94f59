/*
 * Stores the kind of a range rule and both of its bounds, each bound as a literal string, an
 * attribute name and a Use flag. The values stay strings whatever the attribute's type, and
 * nothing here checks that a flag matches which of value or attribute is filled.
 */
package com.dravivo.model.domainmodels;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * The attribute must lie in a range whose bounds are values or other attributes.
 */
public class ModelRangeRuleInfo extends ModelRuleInfo {

    /**
     * The Java name differs from the stored property name RangeType; the getter follows the Java
     * name.
     */
    @ModelProperty(name = "RangeType")
    private ModelRangeType typeOfRange;

    @ModelProperty(name = "MinValue")
    private String minValue;

    @ModelProperty(name = "MaxValue")
    private String maxValue;

    /**
     * These primitive booleans default to false when unset.
     */
    @ModelProperty(name = "UseMinValue")
    private boolean useMinValue;

    @ModelProperty(name = "UseMaxValue")
    private boolean useMaxValue;

    @ModelProperty(name = "MinAttribute")
    private String minAttribute;

    @ModelProperty(name = "MaxAttribute")
    private String maxAttribute;

    public ModelRangeRuleInfo(UUID id, ModelElement container) {
        super(id, container);
    }

    public ModelRangeType getTypeOfRange() {
        return typeOfRange;
    }

    public String getMinValue() {
        return minValue;
    }

    public String getMaxValue() {
        return maxValue;
    }

    public boolean getUseMinValue() {
        return useMinValue;
    }

    public boolean getUseMaxValue() {
        return useMaxValue;
    }

    public String getMinAttribute() {
        return minAttribute;
    }

    public String getMaxAttribute() {
        return maxAttribute;
    }
}
