package com.dravivo.workflows;

import java.util.Collection;

/**
 * An activity that can be jumped from, together with its allowed destinations.
 */
public interface JumpableWorkflowActivity {

    /**
     * Current activity details
     * 
     * @return the details
     */
    WorkflowActivityDetails getDetails();

    /**
     * A list of activities that can be jumped to.
     * 
     * @return the list
     */
    Collection<? extends WorkflowActivityDetails> getApplicableTargets();
}
