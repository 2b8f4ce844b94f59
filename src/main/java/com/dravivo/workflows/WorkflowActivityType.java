/*
 * Kinds of workflow activity: start and end, decisions, parallel splits with their branch ends and
 * merges, single and multi-input user tasks, microflow and workflow calls, jumps, waits for a
 * notification or timer, and timer boundary events. Each constant carries an upper-camel-case
 * string form from getValue, such as "ParallelSplit" for PARALLEL_SPLIT.
 */
package com.dravivo.workflows;

public enum WorkflowActivityType {
    START("Start"),
    END("End"),
    DECISION("Decision"),
    PARALLEL_SPLIT("ParallelSplit"),
    END_OF_PARALLEL_SPLIT_BRANCH("EndOfParallelSplitBranch"),
    MERGE_OF_PARALLEL_SPLIT("MergeOfParallelSplit"),
    USER_TASK("UserTask"),
    MULTI_INPUT_USER_TASK("MultiInputUserTask"),
    CALL_MICROFLOW("CallMicroflow"),
    CALL_WORKFLOW("CallWorkflow"),
    JUMP("Jump"),
    WAIT_FOR_NOTIFICATION("WaitForNotification"),
    WAIT_FOR_TIMER("WaitForTimer"),
    NON_INTERRUPTING_TIMER_EVENT("NonInterruptingTimerEvent"),
    INTERRUPTING_TIMER_EVENT("InterruptingTimerEvent"),
    END_OF_BOUNDARY_EVENT_PATH("EndOfBoundaryEventPath");

    private final String value;

    private WorkflowActivityType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
