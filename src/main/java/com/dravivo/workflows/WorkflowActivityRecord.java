/*
 * Read-only record of one workflow activity. Model GUID, activity key, type, caption, state and
 * start time are returned directly. The previous key, end time, outcome, reason, actor and the
 * microflow, task and sub-workflow details are returned as Optional values.
 */
package com.dravivo.workflows;

import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IUser;

import java.util.Date;
import java.util.Optional;
import java.util.UUID;

public interface WorkflowActivityRecord {

    UUID getModelGUID();

    String getActivityKey();

    Optional<String> getPreviousActivityKey();

    WorkflowActivityType getType();

    String getCaption();

    WorkflowActivityExecutionState getState();

    Date getStartTime();

    Optional<Date> getEndTime();

    Optional<String> getOutcome();

    Optional<String> getMicroflowName();

    Optional<String> getTaskName();

    Optional<String> getTaskDescription();

    Optional<Date> getTaskDueDate();

    Optional<String> getReason();

    Optional<UserTaskCompletionType> getTaskCompletionType();

    Optional<Integer> getTaskRequiredUsers();

    Optional<String> getTaskKey();

    Optional<? extends IUser> getActor();

    /**
     * Sub-workflow details come as a WorkflowRecord, not as a live Workflow.
     */
    Optional<? extends WorkflowRecord> getSubWorkflow();

    Optional<? extends UserTask> getUserTask();

    /**
     * @return the user task definition object of this activity, if any
     */
    Optional<? extends IDravivoObject> getUserTaskDefinition();
}
