/*
 * Admin command that turns on the microflow debugger with the password from the request, replying
 * with an empty JSON object.
 */
package com.dravivo

import com.dravivo.core.component.MxRuntime
import org.apache.commons.lang3.StringUtils
import com.dravivo.m2ee.api.AdminException
import org.json.JSONObject
import com.dravivo.core.conf.AdminActionConstants

class EnableDebugger(runtime: MxRuntime) extends AdminCommand(runtime) {
  setName(AdminActionConstants.ENABLE_DEBUGGER)
  setDescription("Enables debugging of microflows.")
  
  override def handle(request: JSONObject): JSONObject = {
    try {
      // org.json's getString throws when "password" is absent; the catch below turns that into the
      // generic error.
      val password = request.getString("password")
      // isEmpty is true for both null and "".
      if (StringUtils.isEmpty(password)) {
        throw new AdminException("Password should not be empty.");
      }

      runtime.getMainComponent.debugger().enable(password)
    } catch {
      // Every exception, including the empty-password one, ends up wrapped in this message.
      case e:Exception => throw new AdminException("Error while enabling debugger.", e);
    }
    
    new JSONObject()
  }

}
