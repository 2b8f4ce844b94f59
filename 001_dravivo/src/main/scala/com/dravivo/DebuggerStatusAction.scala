/*
 * Admin action that ignores its input and reports the main component's debugger state as JSON
 * under three keys: enabled, client_connected and number_of_paused_microflows.
 */
package com.dravivo

import com.dravivo.core.component.MxRuntime
import com.dravivo.core.conf.AdminActionConstants
import org.json.JSONObject

class DebuggerStatusAction(runtime: MxRuntime) extends AdminAction(runtime) {
  setName(AdminActionConstants.GET_DEBUGGER_STATUS)
  setDescription("Get debugger status.")

  override def execute(input: JSONObject): JSONObject = {
    new JSONObject()
      .put("enabled", runtime.getMainComponent.debugger.isEnabled)
      .put("client_connected", runtime.getMainComponent.debugger.isClientConnected)
      .put("number_of_paused_microflows", runtime.getMainComponent.debugger.getNumberOfPausedMicroflows)
  }
}
