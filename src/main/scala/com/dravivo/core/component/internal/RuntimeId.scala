/*
 * Aliases runtime identifiers to UUID with implicit string conversion.
 */
package com.dravivo.core.component.internal

object RuntimeId {
  type RuntimeId = java.util.UUID

  implicit def runtimeIdToString(serverId: RuntimeId): String = serverId.toString
}
