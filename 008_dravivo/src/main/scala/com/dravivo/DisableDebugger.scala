/*
 * Admin command that turns off the main component's microflow debugger and returns an empty JSON
 * object.
 */
package com.dravivo

import com.dravivo.core.component.MxRuntime
import com.dravivo.m2ee.api.AdminException
import org.json.JSONObject
import com.dravivo.core.conf.AdminActionConstants

class DisableDebugger(runtime: MxRuntime) extends AdminCommand(runtime) {
  setName(AdminActionConstants.DISABLE_DEBUGGER)
  setDescription("Disables debugging of microflows.")
  
  override def handle(request: JSONObject): JSONObject = {
    try {
      runtime.getMainComponent.debugger().disable()
    } catch {
      // Any failure is rethrown as an AdminException with the original as its cause.
      case e:Exception => throw new AdminException("Error while disabling debugger.", e);
    }
    
    new JSONObject()
  }

}
