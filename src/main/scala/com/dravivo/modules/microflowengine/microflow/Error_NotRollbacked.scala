package com.dravivo.modules.microflowengine.microflow

/**
 * An error was handled without rolling back: the caller continues (CONTINUE) or takes
 * its error flow (CUSTOMWITHOUTROLLBACK). Compared by identity with instance().
 */
case object Error_NotRollbacked extends CustomReturnType {
  final def instance: Error_NotRollbacked.type = this
}
