/*
 * Message asking a ContextCache for every key held in its cache.
 */
package com.dravivo

import java.util.UUID

case class GetMxIds(uuid: UUID)
