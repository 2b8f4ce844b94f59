/*
 * Holds a built microflow: its start object, the runtime objects, the input parameters and
 * settings taken from the model, such as concurrency, lock handling, return type and sudo mode.
 * Every field is fixed at construction except hasBreakpoint, which has a setter. The lists are
 * stored and returned as given, without copies. Callers that change them, as the optimizer does
 * when it removes objects, change the structure itself.
 */
package com.dravivo.modules.microflowengine.microflowstructure;

import com.dravivo.modules.microflowengine.microflow.impl.MicroflowObject;

import java.util.List;
import java.util.UUID;

public class MicroflowStructure {

    private final List<MicroflowObject> microflowObjects;
    private final MicroflowObject startMicroflowObject;
    private final List<MicroflowStructureInputParameter> inputParameters;
    private final String name;
    /**
     * Set by the factory from the id of the concurrency error message, or null for microflow kinds
     * without concurrency settings.
     */
    private final String i18nWhenLockedMessageKey;
    /**
     * Taken from the model's concurrency error microflow; null in the same case as the message
     * key.
     */
    private final String whenLockedMicroflow;
    private final boolean concurrentExecutionAllowed;
    private final String returnType;
    /**
     * True when the model microflow does not apply entity access.
     */
    private final boolean runInSudoMode;
    private final UUID modelMicroflowId;
    
    /**
     * Starts false and changes only through setHasBreakpoint.
     */
    private boolean hasBreakpoint;
    
    public MicroflowStructure(
    		String name,
            MicroflowObject startMicroflowObject,
            List<MicroflowObject> microflowObjects,
            List<MicroflowStructureInputParameter> inputParameters,
            boolean concurrentExecutionAllowed,
            String i18nWhenLockedMessageKey,
            String whenLockedMicroflow,
            String returnType, 
            boolean runInSudoMode,
            UUID modelMicroflowId) {
    	this.name = name;
        this.microflowObjects = microflowObjects;
        this.startMicroflowObject = startMicroflowObject;
        this.inputParameters = inputParameters;
        this.concurrentExecutionAllowed = concurrentExecutionAllowed;
        this.i18nWhenLockedMessageKey = i18nWhenLockedMessageKey;
        this.whenLockedMicroflow = whenLockedMicroflow;
        this.returnType = returnType;
        this.runInSudoMode = runInSudoMode;
        this.modelMicroflowId = modelMicroflowId;
    }

    public String getName() {
		return name;
	}

	public MicroflowObject getStartMicroflowObject() {
        return startMicroflowObject;
    }

    public List<MicroflowObject> getMicroflowObjects() {
        return microflowObjects;
    }

    public List<MicroflowStructureInputParameter> getInputParameters() {
        return inputParameters;
    }

    public boolean hasBreakpoint() {
        return hasBreakpoint;
    }

    public void setHasBreakpoint(boolean hasBreakpoint) {
        this.hasBreakpoint = hasBreakpoint;
    }
    
    public boolean isConcurrentExecutionAllowed() {
		return concurrentExecutionAllowed;
	}

	public String getI18NWhenLockedMessageKey() {
		return i18nWhenLockedMessageKey;
	}

	public String getWhenLockedMicroflow() {
		return whenLockedMicroflow;
	}
	
	public String getReturnType() {
		return this.returnType;
	}

	public boolean runInSudoMode() {
		return runInSudoMode;
	}

	/**
	 * Mixes eight fields with the multiplier 31, using 1231 and 1237 for the boolean as
	 * Boolean.hashCode does. runInSudoMode, modelMicroflowId and hasBreakpoint are left out,
	 * matching equals, so equal structures always hash alike.
	 */
	@Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (concurrentExecutionAllowed ? 1231 : 1237);
        result = prime * result + ((i18nWhenLockedMessageKey == null) ? 0 : i18nWhenLockedMessageKey.hashCode());
        result = prime * result + ((inputParameters == null) ? 0 : inputParameters.hashCode());
        result = prime * result + ((microflowObjects == null) ? 0 : microflowObjects.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((returnType == null) ? 0 : returnType.hashCode());
        result = prime * result + ((startMicroflowObject == null) ? 0 : startMicroflowObject.hashCode());
        result = prime * result + ((whenLockedMicroflow == null) ? 0 : whenLockedMicroflow.hashCode());
        return result;
    }

    /**
     * Compares the same eight fields as hashCode, treating two nulls as equal. Two structures that
     * differ only in sudo mode, model id or breakpoint flag are therefore equal. The lists and the
     * start object are compared through their own equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
			return true;
		}
        if (obj == null) {
			return false;
		}
        if (getClass() != obj.getClass()) {
			return false;
		}
        MicroflowStructure other = (MicroflowStructure) obj;
        if (concurrentExecutionAllowed != other.concurrentExecutionAllowed) {
			return false;
		}
        if (i18nWhenLockedMessageKey == null) {
            if (other.i18nWhenLockedMessageKey != null) {
				return false;
			}
        } else if (!i18nWhenLockedMessageKey.equals(other.i18nWhenLockedMessageKey)) {
			return false;
		}
        if (inputParameters == null) {
            if (other.inputParameters != null) {
				return false;
			}
        } else if (!inputParameters.equals(other.inputParameters)) {
			return false;
		}
        if (microflowObjects == null) {
            if (other.microflowObjects != null) {
				return false;
			}
        } else if (!microflowObjects.equals(other.microflowObjects)) {
			return false;
		}
        if (name == null) {
            if (other.name != null) {
				return false;
			}
        } else if (!name.equals(other.name)) {
			return false;
		}
        if (returnType == null) {
            if (other.returnType != null) {
				return false;
			}
        } else if (!returnType.equals(other.returnType)) {
			return false;
		}
        if (startMicroflowObject == null) {
            if (other.startMicroflowObject != null) {
				return false;
			}
        } else if (!startMicroflowObject.equals(other.startMicroflowObject)) {
			return false;
		}
        if (whenLockedMicroflow == null) {
            if (other.whenLockedMicroflow != null) {
				return false;
			}
        } else if (!whenLockedMicroflow.equals(other.whenLockedMicroflow)) {
			return false;
		}
        return true;
    }
    
    /**
     * Gets the id of the model element this structure was built from.
     */
    public UUID getModelMicroflowId() {
    	return modelMicroflowId;
    }
}
