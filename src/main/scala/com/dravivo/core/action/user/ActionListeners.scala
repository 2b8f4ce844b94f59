/*
 * Listeners that decide, through check, whether they respond to a given user action, each bound to
 * one action class (create, commit, delete or rollback). The entity-bound listeners accept an
 * action when component.core.isSubClassOf, given the listener's entity name first and the action's
 * entity name second, returns true. A listener for an entity therefore also answers to actions on
 * that entity's subtypes. DataValidationCommitListener takes no entity name and accepts every
 * commit action.
 */
package com.dravivo.core.action.user

import com.dravivo.core.component.LocalComponent
import com.dravivo.systemwideinterfaces.core.UserActionListener

class CreateActionListener(component: LocalComponent, val entityName: String)
    extends UserActionListener[CreateAction](component, classOf[CreateAction]) {

  // Checked at construction, so a null entity name fails with IllegalArgumentException before the
  // listener exists.
  require(entityName != null, "Entity name should not be null")

  /**
   * A null action fails with IllegalArgumentException rather than returning false.
   */
  override def check(action: CreateAction): Boolean = {
    require(action != null, "Action should not be null")
    component.core.isSubClassOf(entityName, action.entityName)
  }
}

class EventCommitListener(component: LocalComponent, val entityName: String)
    extends UserActionListener[CommitAction](component, classOf[CommitAction]) {

  require(entityName != null, "Entity name should not be null")

  override def check(action: CommitAction): Boolean = {
    require(action != null, "Action should not be null")
    component.core.isSubClassOf(entityName, action.entityName)
  }
}

class DataValidationCommitListener(component: LocalComponent)
    extends UserActionListener[CommitAction](component, classOf[CommitAction]) {
  /**
   * Accepts every commit action whatever its entity, so no subclass test is made.
   */
  override def check(action: CommitAction): Boolean = true
}

class DeleteActionListener(component: LocalComponent, val entityName: String)
    extends UserActionListener[DeleteAction](component, classOf[DeleteAction]) {

  require(entityName != null, "Entity name should not be null")

  override def check(action: DeleteAction): Boolean = {
    require(action != null, "Action should not be null")
    component.core.isSubClassOf(entityName, action.entityName)
  }
}

class RollbackActionListener(component: LocalComponent, val entityName: String)
    extends UserActionListener[RollbackAction](component, classOf[RollbackAction]) {

  require(entityName != null, "Entity name should not be null")

  override def check(action: RollbackAction): Boolean = {
    require(action != null, "Action should not be null")
    component.core.isSubClassOf(entityName, action.entityName)
  }
}
