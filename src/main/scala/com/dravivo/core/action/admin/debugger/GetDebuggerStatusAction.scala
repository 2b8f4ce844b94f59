/*
 * Admin action that reports the debugger's state as three JSON fields read from the main
 * component's debugger; the request parameters are ignored.
 */
package com.dravivo.core.action.admin.debugger

import com.dravivo.core.action.admin.RuntimeAdminAction
import com.dravivo.core.component.MxRuntime
import com.dravivo.core.conf.AdminActionConstants
import org.json.JSONObject

class GetDebuggerStatusAction(runtime: MxRuntime) extends RuntimeAdminAction(runtime) {
  this.setName(AdminActionConstants.GET_DEBUGGER_STATUS)
  this.setDescription("Get debugger status.")

  /**
   * Each put returns the same object, so the chain builds one reply, for example
   * {"enabled":true,"client_connected":false,"number_of_paused_microflows":0}.
   */
  override def call(params: JSONObject): JSONObject = {
    new JSONObject()
      .put("enabled", this.runtime.getMainComponent.debugger.isEnabled)
      .put("client_connected", this.runtime.getMainComponent.debugger.isClientConnected)
      .put("number_of_paused_microflows", this.runtime.getMainComponent.debugger.getNumberOfPausedMicroflows)
  }

}
