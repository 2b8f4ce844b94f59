/*
 * Identifies a workflow activity by UUID, with its caption and type.
 */
package com.dravivo.workflows;

import java.util.UUID;

public interface WorkflowActivityDetails {

    UUID getId();

    String getCaption();

    WorkflowActivityType getType();
}
