/*
 * Admin action "reload_model" reloads the runtime's model and replies with an empty JSON object.
 */
package com.dravivo.core.action.admin

import com.dravivo.core.component.MxRuntime
import org.json.JSONObject

class ReloadModelAction(runtime: MxRuntime) extends RuntimeAdminAction(runtime) {
  setName("reload_model")
  
  override def call(params: JSONObject): JSONObject = {
    runtime.reloadModel
    new JSONObject
  }
}
