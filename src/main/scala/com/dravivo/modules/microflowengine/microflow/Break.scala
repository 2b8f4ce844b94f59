package com.dravivo.modules.microflowengine.microflow

/**
 * Return value of a loop body that reached a break event; the loop stops iterating when it sees
 * it. Compared by identity with instance().
 */
case object Break extends CustomReturnType {
  final def instance: Break.type = this
}
