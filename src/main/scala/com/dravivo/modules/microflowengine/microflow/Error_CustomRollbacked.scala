package com.dravivo.modules.microflowengine.microflow

/**
 * An error was rolled back and a custom error flow handled it, so the caller continues
 * normally. Compared by identity with instance().
 */
case object Error_CustomRollbacked extends CustomReturnType {
  final def instance: Error_CustomRollbacked.type = this
}
