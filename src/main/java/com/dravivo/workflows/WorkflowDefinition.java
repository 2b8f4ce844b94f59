/*
 * Handle to one workflow definition, used to start a workflow for a context object and to lock or
 * unlock the definition.
 */
package com.dravivo.workflows;

import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

public interface WorkflowDefinition {

    Workflow instantiate(IContext context, IDravivoObject workflowContext);

    void lock(IContext context, boolean includeSubAndSuperWorkflows);

    void unlock(IContext context, boolean includeSubAndSuperWorkflows);
}
