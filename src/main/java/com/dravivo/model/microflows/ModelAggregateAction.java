/*
 * An aggregate action: which list variable is aggregated, with which function, over which
 * attribute, and into which result variable. All four values are plain stored fields exposed
 * through getters only.
 */
package com.dravivo.model.microflows;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * Aggregates a list.
 */
public class ModelAggregateAction extends ModelMicroflowAction {

    /**
     * The list variable aggregated.
     */
    @ModelProperty(name = "AggregateVariableName")
    private String aggregateVariableName;

    /**
     * Stored as a ModelAggregateFunctionEnum value rather than a string, unlike the other three
     * fields.
     */
    @ModelProperty(name = "AggregateFunction")
    private ModelAggregateFunctionEnum aggregateFunction;

    /**
     * Qualified name of the attribute aggregated; "" for a count.
     */
    @ModelProperty(name = "Attribute")
    private String attribute;

    /**
     * The variable that gets the result.
     */
    @ModelProperty(name = "VariableName")
    private String variableName;

    /**
     * Passes id and container to the microflow-action superclass unchanged.
     */
    public ModelAggregateAction(UUID id, ModelElement container) {
        super(id, container);
    }

    public String getAggregateVariableName() {
        return aggregateVariableName;
    }

    public ModelAggregateFunctionEnum getAggregateFunction() {
        return aggregateFunction;
    }

    public String getAttribute() {
        return attribute;
    }

    public String getVariableName() {
        return variableName;
    }
}
