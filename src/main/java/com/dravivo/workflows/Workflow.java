package com.dravivo.workflows;

import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.util.Collection;
import java.util.List;

/**
 * Runtime workflow instance with lifecycle controls; the can* methods report whether the matching
 * operation is currently allowed.
 */
public interface Workflow  {

  IDravivoObject getDravivoObject();

  IDravivoObject getWorkflowContext();

  List<? extends WorkflowActivityRecord> getWorkflowActivityRecords();

  void setWorkflowContext(IDravivoObject context);

  void pause();

  void unpause();

  void restart();

  void retry();

  void abort(String caption);

  void markAsResolved();

  void openPage();

  /**
   * The flag extends the lock to sub- and super-workflows; unlockDefinition takes the same flag.
   */
  void lockDefinition(boolean includeSubAndSuperWorkflows);

  void unlockDefinition(boolean includeSubAndSuperWorkflows);

  boolean canRestart();

  boolean canContinue();

  boolean canJump();

  WorkflowState state();

  /**
   * Live activities; jump preparation uses getJumpToOptions instead.
   */
  Collection<? extends WorkflowActivity> getCurrentActivities();

  /**
   * Using <code>JumpToOptions</code> you can specify which transitions to jump to. You will need to
   * specify a jump for every location and jump back into the workflow by applying the jump and
   * returning the modified workflow.
   * 
   * @return an interface which can be used to define the destination of your jumps
   */
  JumpToOptions getJumpToOptions();

  /**
   * Unique key for this workflow instance.
   */
  String getKey();
}
