/*
 * Admin action that enables the microflow debugger with a password from the request and returns an
 * empty JSON object on success. Any exception is rethrown wrapped in an AdminException.
 */
package com.dravivo

import com.dravivo.core.component.MxRuntime
import com.dravivo.core.conf.AdminActionConstants
import com.dravivo.m2ee.api.AdminException
import org.apache.commons.lang3.StringUtils
import org.json.JSONObject

class EnableDebuggerAction(runtime: MxRuntime) extends AdminAction(runtime) {
  setName(AdminActionConstants.ENABLE_DEBUGGER)
  setDescription("Enables debugging of microflows.")

  override def execute(input: JSONObject): JSONObject = try {
    // JSONObject.getString throws a JSONException when the key is absent or not a string, and the
    // handler below wraps that exception.
    val password: String = input.getString("password")
    if (StringUtils.isEmpty(password)) {
      throw new AdminException("Password should not be empty.")
    }
    runtime.getMainComponent.debugger.enable(password)
    new JSONObject
  } catch {
    case e: Exception => throw new AdminException("Error while enabling debugger.", e)
  }
}
