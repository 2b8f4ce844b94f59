package com.dravivo.workflows;

import java.util.Optional;

/**
 * A live activity; user task and sub-workflow are present only for matching activity types.
 */
public interface WorkflowActivity {

    String getCaption();

    WorkflowActivityType getType();

    Optional<? extends UserTask> getUserTask();

    Optional<? extends Workflow> getSubWorkflow();

    /**
     * Notifies this activity.
     *
     * @return the result of notifying this activity
     */
    boolean notifyActivity();

    /**
     * @return The unique key for this workflow activity.
     */
    String getKey();
}
