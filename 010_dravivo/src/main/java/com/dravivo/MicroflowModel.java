/*
 * Holds the converted microflow graph, its parameters and its execution settings, as produced by
 * MicroflowConverter.convert. Everything is fixed at construction except the started flag, which
 * callers set later. Equality and hashing compare name, graph, parameters, return type and
 * concurrency settings, but not started, skipEntityAccess or id, so models differing only in those
 * compare equal.
 */
package com.dravivo;

import java.util.List;
import java.util.UUID;

/**
 * Class representing the Microflow
 */
public class MicroflowModel {
    private final List<MicroflowNode> nodes;
    /**
     * Entry node of the graph; null when the converter found neither a start event nor an activity
     * without incoming flows.
     */
    private final MicroflowNode startNode;
    private final List<ParameterInfo> parameters;
    private final String name;
    /**
     * The only mutable field; it starts as false.
     */
    private boolean started;
    private final boolean allowConcurrentExecution;
    /**
     * Id of the concurrency error message as text; null for microflow bases that are not full
     * microflows.
     */
    private final String concurrencyErrorMessageId;
    private final String concurrencyErrorMicroflow;
    private final String returnType;
    /**
     * True when entity access rules are not applied, the inverse of the model's
     * apply-entity-access setting.
     */
    private final boolean skipEntityAccess;
    private final UUID id;

    public MicroflowModel(String name, MicroflowNode startNode, List<MicroflowNode> nodes,
            List<ParameterInfo> parameters, boolean allowConcurrentExecution, String concurrencyErrorMessageId,
            String concurrencyErrorMicroflow, String returnType, boolean skipEntityAccess, UUID id) {
        this.name = name;
        // Stores the given list itself, so later changes the caller makes to it show through here.
        this.nodes = nodes;
        this.startNode = startNode;
        this.parameters = parameters;
        this.allowConcurrentExecution = allowConcurrentExecution;
        this.concurrencyErrorMessageId = concurrencyErrorMessageId;
        this.concurrencyErrorMicroflow = concurrencyErrorMicroflow;
        this.returnType = returnType;
        this.skipEntityAccess = skipEntityAccess;
        this.id = id;
    }

    /**
     * Gets the microflow name.
     * @return the name of the microflow
     */
    public String getName()
    {
        return this.name;
    }

    public MicroflowNode getStartNode() {
        return startNode;
    }

    public List<MicroflowNode> getNodes() {
        return nodes;
    }

    public List<ParameterInfo> getParameters() {
        return parameters;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }
    
    public boolean isAllowConcurrentExecution() {
        return allowConcurrentExecution;
    }

    public String getConcurrencyErrorMessageId() {
        return concurrencyErrorMessageId;
    }

    public String getConcurrencyErrorMicroflow() {
        return concurrencyErrorMicroflow;
    }

    public String getReturnType() {
        return returnType;
    }

    public boolean isSkipEntityAccess() {
        return skipEntityAccess;
    }

    /**
     * Combines the fields with multiplier 31, starting from 1; the boolean contributes 1231 for
     * true and 1237 for false. The fields left out here are also left out of equals, so the two
     * stay consistent.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (allowConcurrentExecution ? 1231 : 1237);
        result = prime * result + ((concurrencyErrorMessageId == null) ? 0 : concurrencyErrorMessageId.hashCode());
        result = prime * result + ((parameters == null) ? 0 : parameters.hashCode());
        result = prime * result + ((nodes == null) ? 0 : nodes.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((returnType == null) ? 0 : returnType.hashCode());
        result = prime * result + ((startNode == null) ? 0 : startNode.hashCode());
        result = prime * result + ((concurrencyErrorMicroflow == null) ? 0 : concurrencyErrorMicroflow.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires exactly the same class, so an instance of a subclass never equals a
        // MicroflowModel.
        if (getClass() != obj.getClass())
            return false;
        MicroflowModel other = (MicroflowModel) obj;
        if (allowConcurrentExecution != other.allowConcurrentExecution)
            return false;
        if (concurrencyErrorMessageId == null) {
            if (other.concurrencyErrorMessageId != null)
                return false;
        } else if (!concurrencyErrorMessageId.equals(other.concurrencyErrorMessageId))
            return false;
        if (parameters == null) {
            if (other.parameters != null)
                return false;
        } else if (!parameters.equals(other.parameters))
            return false;
        // Node lists are compared element by element in order, so the same nodes listed in a
        // different order compare unequal.
        if (nodes == null) {
            if (other.nodes != null)
                return false;
        } else if (!nodes.equals(other.nodes))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (returnType == null) {
            if (other.returnType != null)
                return false;
        } else if (!returnType.equals(other.returnType))
            return false;
        if (startNode == null) {
            if (other.startNode != null)
                return false;
        } else if (!startNode.equals(other.startNode))
            return false;
        if (concurrencyErrorMicroflow == null) {
            if (other.concurrencyErrorMicroflow != null)
                return false;
        } else if (!concurrencyErrorMicroflow.equals(other.concurrencyErrorMicroflow))
            return false;
        return true;
    }

    public UUID getId() {
        return this.id;
    }


    
}
