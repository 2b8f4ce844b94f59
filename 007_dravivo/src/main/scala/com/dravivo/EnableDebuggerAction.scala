/*
 * An admin action that turns on the main component's microflow debugger with the password given in
 * the request. Any failure surfaces as an AdminException, and success returns an empty JSON
 * object.
 */
package com.dravivo

import com.dravivo.m2ee.api.AdminException
import com.dravivo.core.component.MxRuntime
import org.apache.commons.lang3.StringUtils
import org.json.JSONObject
import com.dravivo.core.conf.AdminActionConstants

class EnableDebuggerAction(runtime: MxRuntime) extends AdminAction(runtime) {
  setName(AdminActionConstants.ENABLE_DEBUGGER);
  setDescription("Enables debugging of microflows.");

  override def execute(json: JSONObject): JSONObject = {
    try {
      // getString throws if "password" is absent. The empty-password AdminException is itself
      // caught below and wrapped again.
      val password = json.getString("password")
      if (StringUtils.isEmpty(password)) {
        throw new AdminException("Password should not be empty.")
      }
      runtime.getMainComponent.debugger.enable(password);
    } catch {
      case e: Exception => throw new AdminException("Error while enabling debugger.", e)
    }
    new JSONObject
  }
}
