/*
 * Workflow states, each with a string form from getValue. Unlike activity states, they include
 * INCOMPATIBLE and have no CREATED.
 */
package com.dravivo.workflows;

public enum WorkflowState {
    IN_PROGRESS("InProgress"),
    COMPLETED("Completed"),
    PAUSED("Paused"),
    ABORTED("Aborted"),
    FAILED("Failed"),
    INCOMPATIBLE("Incompatible");

    private final String value;

    private WorkflowState(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
