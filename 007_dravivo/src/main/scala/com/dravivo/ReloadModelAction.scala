/*
 * Admin action named reload_model that makes the runtime reload its model and replies with an
 * empty JSON object.
 */
package com.dravivo

import com.dravivo.core.component.MxRuntime
import org.json.JSONObject

class ReloadModelAction(runtime: MxRuntime) extends AdminAction(runtime) {
  {
    setName("reload_model")
  }

  override def execute(obj: JSONObject): JSONObject = {
    runtime.reloadModel
    new JSONObject
  }
}
