/*
 * Enumerates four action states, with ActionState.ActionState as the value type.
 */
package com.dravivo.core.actionmanagement

object ActionState extends Enumeration {
  type ActionState = Value
  /**
   * Ids follow declaration order, so IDLE is 0 and ERROR is 3.
   */
  val IDLE, RUNNING, COMPLETED, ERROR = Value
}
