/*
 * Admin action that reports the main component's current DDL command as a JSON object holding its
 * index and command text.
 */
package com.dravivo

import com.dravivo.core.component.MxRuntime
import com.dravivo.core.conf.AdminActionConstants._
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.CurrentSQLCommand
import org.json.JSONObject

class GetCurrentDdlCommandAction(runtime: MxRuntime) extends AdminAction(runtime) {
  {
    setName(GET_CURRENT_DDL_COMMAND)
  }

  override def execute(obj: JSONObject): JSONObject = {
    val currentDDLCommand: CurrentSQLCommand = runtime.getMainComponent.getCurrentDDLCommand
    val result: JSONObject = new JSONObject
    // With no current command the reply is an empty object, not an error.
    if (currentDDLCommand == null) {
      return result
    }
    result.put("index", currentDDLCommand.index)
    result.put("command", currentDDLCommand.command)
    result
  }
}
