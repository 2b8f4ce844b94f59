/*
 * Admin command that reports which DDL command the main component is currently running, by index
 * and text.
 */
package com.dravivo

import com.dravivo.core.component.MxRuntime
import org.json.JSONObject
import com.dravivo.core.conf.AdminActionConstants

class GetCurrentDdlCommand(runtime: MxRuntime) extends AdminCommand(runtime) {
  setName(AdminActionConstants.GET_CURRENT_DDL_COMMAND)

  override def handle(request: JSONObject): JSONObject = {
    val currentDDLCommand = runtime.getMainComponent.getCurrentDDLCommand()
    val result = new JSONObject()
    // With no current command (null), the reply is an empty JSON object.
    if (currentDDLCommand != null) {
      result.put("index", currentDDLCommand.index())
      result.put("command", currentDDLCommand.command())
    }
    result
  }

}
