package com.dravivo.workflows;

/**
 * Collects from-to pairs; nothing changes until applyJumpTo is called.
 */
public interface JumpToBuilder {

    /**
     * Specify where to jump to from a current location.
     * 
     * @param from
     *            Jump from
     * @param to
     *            Jump to
     * @return the builder
     */
    JumpToBuilder jumpActivityTo(JumpableWorkflowActivity from, WorkflowActivityDetails to);

    /**
     * Applies the specified jumps.
     * 
     * @return the workflow with jumps applied
     */
    Workflow applyJumpTo();
}
