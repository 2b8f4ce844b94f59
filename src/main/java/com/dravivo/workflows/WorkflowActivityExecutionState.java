/*
 * Execution states of a workflow activity, each with a string form from getValue, such as
 * "InProgress" for IN_PROGRESS.
 */
package com.dravivo.workflows;

public enum WorkflowActivityExecutionState {
    CREATED("Created"),
    IN_PROGRESS("InProgress"),
    PAUSED("Paused"),
    COMPLETED("Completed"),
    ABORTED("Aborted"),
    FAILED("Failed");

    private final String value;

    private WorkflowActivityExecutionState(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
