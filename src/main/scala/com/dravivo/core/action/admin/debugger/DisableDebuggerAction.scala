/*
 * Admin action that turns off microflow debugging through the main component's debugger and
 * replies with an empty JSON object, ignoring its parameters.
 */
package com.dravivo.core.action.admin.debugger

import com.dravivo.core.action.admin.RuntimeAdminAction
import com.dravivo.core.component.MxRuntime
import com.dravivo.core.conf.AdminActionConstants
import com.dravivo.m2ee.api.AdminException
import org.json.JSONObject

class DisableDebuggerAction(runtime: MxRuntime) extends RuntimeAdminAction(runtime) {
  this.setName(AdminActionConstants.DISABLE_DEBUGGER)
  this.setDescription("Disables debugging of microflows.")

  override def call(params: JSONObject): JSONObject = {
    try
      this.runtime.getMainComponent.debugger.disable()
    catch {
      // Any failure is rethrown as an AdminException with a fixed message, keeping the original
      // exception as its cause.
      case e: Exception =>
        throw new AdminException("Error while disabling debugger.", e)
    }
    new JSONObject
  }
}
