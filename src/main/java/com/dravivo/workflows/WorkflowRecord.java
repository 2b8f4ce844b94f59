/*
 * Read-only summary of a workflow run: key, name, description, state, start time and owner. Due
 * date, end time and reason are Optional. It also links to the live Workflow and the definition
 * object.
 */
package com.dravivo.workflows;

import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IUser;

import java.util.Date;
import java.util.Optional;

public interface WorkflowRecord {

    String getWorkflowKey();

    String getName();

    String getDescription();

    WorkflowState getState();

    Date getStartTime();

    Optional<Date> getDueDate();

    Optional<Date> getEndTime();

    Optional<String> getReason();

    IUser getOwner();

    Workflow getWorkflow();

    IDravivoObject getWorkflowDefinition();
}
