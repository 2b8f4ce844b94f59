/*
 * Admin action that switches on microflow debugging with a caller-supplied password and replies
 * with an empty JSON object. Missing or empty passwords and debugger errors all surface as
 * AdminException.
 */
package com.dravivo.core.action.admin.debugger

import com.dravivo.core.action.admin.RuntimeAdminAction
import com.dravivo.core.component.MxRuntime
import com.dravivo.core.conf.AdminActionConstants
import com.dravivo.m2ee.api.AdminException
import org.apache.commons.lang3.StringUtils
import org.json.JSONObject

class EnableDebuggerAction(runtime: MxRuntime) extends RuntimeAdminAction(runtime) {
  this.setName(AdminActionConstants.ENABLE_DEBUGGER)
  this.setDescription("Enables debugging of microflows.")

  def call(params: JSONObject): JSONObject = {
    try {
      // org.json's getString throws if the key is absent, so a request without a password fails
      // here.
      val password = params.getString("password")
      // isEmpty rejects both null and "".
      if (StringUtils.isEmpty(password))
        throw new AdminException("Password should not be empty.")
      this.runtime.getMainComponent.debugger.enable(password)
    } catch {
      // This also catches the empty-password AdminException above and wraps it again under the
      // generic message.
      case e: Exception =>
        throw new AdminException("Error while enabling debugger.", e)
    }
    new JSONObject
  }
}
