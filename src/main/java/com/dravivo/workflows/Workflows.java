package com.dravivo.workflows;

import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.Collection;

/**
 * Facade for workflow definitions, instances and user tasks.
 */
public interface Workflows {

    /**
     * Gets a reference to a workflow definition, used for instantiating workflow, and locking or unlocking workflow definition.
     *
     * @param workflowName fully qualified name of the workflow
     * @return a workflow definition
     */
     WorkflowDefinition getDefinition(String workflowName);

    /**
     * Instantiates a new workflow.
     *
     * @param context         The request context to use for the creation
     * @param workflowName    The fully qualified workflow name
     * @param workflowContext The workflow context object
     * @return the new Workflow instance
     */
    Workflow instantiate(IContext context, String workflowName, IDravivoObject workflowContext);

    /**
     * Returns the workflow that corresponds to the specified workflow context object.
     *
     * @param context         The request context
     * @param workflowContext The workflow context object
     * @return the Workflow instance corresponding to the context object
     */
    Workflow getWorkflow(IContext context, IDravivoObject workflowContext);

    /**
     * @return All workflows for the given workflow context.
     */
    Collection<? extends Workflow> getWorkflows(IContext context, IDravivoObject workflowContext);

    /**
     * Same effect as getDefinition(workflowName).lock(context, withSubWorkflows).
     */
    void lockWorkflowDefinition(IContext context, String workflowName, boolean withSubWorkflows);

    /**
     * Reverses lockWorkflowDefinition with the same scope flag.
     */
    void unlockWorkflowDefinition(IContext context, String workflowName, boolean withSubWorkflows);

    /**
     * Returns the workflow user task for the given task object.
     *
     * @return workflow user task
     */
    UserTask getUserTask(IContext context, IDravivoObject taskObject);
}
