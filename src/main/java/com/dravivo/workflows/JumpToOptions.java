package com.dravivo.workflows;

import java.util.Collection;

/**
 * Entry point for jumping: inspect the current activities, then build the jumps.
 */
public interface JumpToOptions {

    /**
     * A collection of potential locations to jump from.
     *
     * @return the activities that can be jumped from
     */
    Collection<? extends JumpableWorkflowActivity> getCurrentActivities();

    /**
     * @return a fluent API to use for making your jumps
     */
    JumpToBuilder prepareJumpTo();
}
