/*
 * An admin action that reports three debugger facts: whether it is enabled, whether a client is
 * connected, and how many microflows are paused. All three are read from the main component's
 * debugger.
 */
package com.dravivo

import com.dravivo.core.component.MxRuntime
import org.json.JSONObject
import com.dravivo.core.conf.AdminActionConstants

class GetDebuggerStatusAction(runtime: MxRuntime) extends AdminAction(runtime) {
  setName(AdminActionConstants.GET_DEBUGGER_STATUS)
  setDescription("Get debugger status.")

  override def execute(json: JSONObject): JSONObject =
    new JSONObject()
      .put("enabled", runtime.getMainComponent.debugger.isEnabled)
      .put("client_connected", runtime.getMainComponent.debugger.isClientConnected)
      .put("number_of_paused_microflows", runtime.getMainComponent.debugger.getNumberOfPausedMicroflows)
}
