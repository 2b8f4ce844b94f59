/*
 * Admin action that disables the microflow debugger and returns an empty JSON object.
 */
package com.dravivo

import com.dravivo.core.component.MxRuntime
import com.dravivo.core.conf.AdminActionConstants
import com.dravivo.m2ee.api.AdminException
import org.json.JSONObject

class DisableDebuggerAction(runtime: MxRuntime) extends AdminAction(runtime) {
  setName(AdminActionConstants.DISABLE_DEBUGGER)
  setDescription("Disables debugging of microflows.")

  override def execute(input: JSONObject): JSONObject = try {
    runtime.getMainComponent.debugger.disable()
    new JSONObject
  } catch {
    // Any failure is rethrown as an AdminException with the original exception as its cause.
    case e: Exception => throw new AdminException("Error while disabling debugger.", e)
  }
}
