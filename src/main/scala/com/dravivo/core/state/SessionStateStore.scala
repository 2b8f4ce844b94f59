/*
 * Contract for loading, saving and deleting a State by session UUID.
 */
package com.dravivo.core.state

import java.util.UUID

trait SessionStateStore {
  def load(sessionId: UUID): State
  def save(state: State): Unit
  def delete(sessionId: UUID): Unit
}
