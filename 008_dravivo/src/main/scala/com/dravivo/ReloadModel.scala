/*
 * Admin command "reload_model" that reloads the runtime's model and returns an empty JSON object.
 */
package com.dravivo

import com.dravivo.core.component.MxRuntime
import org.json.JSONObject

class ReloadModel(runtime: MxRuntime) extends AdminCommand(runtime) {
  setName("reload_model")

  override def handle(request: JSONObject): JSONObject = {
    runtime.reloadModel()
    new JSONObject()
  }
}
