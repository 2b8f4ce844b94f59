package com.dravivo.modules.microflowengine.microflow

/**
 * An error rolled the microflow back and no custom error flow handles it; it ends the
 * microflow and passes the error up to the caller. Compared by identity with instance().
 */
case object Error_Rollbacked extends CustomReturnType {
  final def instance: Error_Rollbacked.type = this
}
