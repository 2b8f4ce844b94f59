/*
 * Ways a user task can be completed. Each constant carries a string form from getValue, such as
 * "Single" for SINGLE.
 */
package com.dravivo.workflows;

public enum UserTaskCompletionType {
    SINGLE("Single"),
    CONSENSUS("Consensus"),
    MAJORITY("Majority"),
    MICROFLOW("Microflow"),
    THRESHOLD("Threshold"),
    VETO("Veto");

    private final String value;

    private UserTaskCompletionType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
