/*
 * Admin action registered as reload_model; it makes the runtime reload its model and returns empty
 * JSON.
 */
package com.dravivo

import com.dravivo.core.component.MxRuntime
import org.json.JSONObject

class ReloadModelAction(runtime: MxRuntime) extends AdminAction(runtime) {
  setName("reload_model")

  override def execute(input: JSONObject): JSONObject = {
    runtime.reloadModel()

    new JSONObject()
  }
}
