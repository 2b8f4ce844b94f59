/*
 * An admin action that turns off the main component's microflow debugger. Any exception is wrapped
 * in an AdminException. Success returns an empty JSON object.
 */
package com.dravivo

import com.dravivo.m2ee.api.AdminException
import com.dravivo.core.component.MxRuntime
import org.json.JSONObject
import com.dravivo.core.conf.AdminActionConstants

class DisableDebuggerAction(runtime: MxRuntime) extends AdminAction(runtime) {
  setName(AdminActionConstants.DISABLE_DEBUGGER)
  setDescription("Disables debugging of microflows.");

  override def execute(json: JSONObject): JSONObject = {
    try {
      runtime.getMainComponent.debugger.disable
    } catch {
      case e: Exception => throw new AdminException("Error while enabling debugger.", e);
    }
    new JSONObject
  }
}
