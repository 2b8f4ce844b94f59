/*
 * Admin command that reports whether the debugger is enabled, whether a client is connected, and
 * how many microflows are paused.
 */
package com.dravivo

import com.dravivo.core.component.MxRuntime
import org.json.JSONObject
import com.dravivo.core.conf.AdminActionConstants

class GetDebuggerStatus(runtime: MxRuntime) extends AdminCommand(runtime) {
  setName(AdminActionConstants.GET_DEBUGGER_STATUS)
  setDescription("Get debugger status.")
  
  /**
   * Each field calls debugger() separately, so the three values are not read together as one
   * snapshot.
   */
  override def handle(request: JSONObject): JSONObject = {
    (new JSONObject())
        .put("enabled", runtime.getMainComponent.debugger().isEnabled())
        .put("client_connected", runtime.getMainComponent.debugger().isClientConnected())
        .put("number_of_paused_microflows", runtime.getMainComponent.debugger().getNumberOfPausedMicroflows())
  }

}
