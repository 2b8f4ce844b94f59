/*
 * Reports the main component's current DDL command as JSON with its index and command text. When
 * no command is current, it returns an empty object.
 */
package com.dravivo.core.action.admin

import com.dravivo.core.component.MxRuntime
import com.dravivo.core.conf.AdminActionConstants
import org.json.JSONObject

class GetCurrentDDLCommandAction(runtime: MxRuntime) extends RuntimeAdminAction(runtime) {
  setName(AdminActionConstants.GET_CURRENT_DDL_COMMAND)
  
  override def call(params: JSONObject): JSONObject = {
    val command = runtime.getMainComponent.getCurrentDDLCommand
    val feedback = new JSONObject
    if (command != null) {
      feedback.put("index", command.index)
      feedback.put("command", command.command)
    }
    feedback
  }
}
