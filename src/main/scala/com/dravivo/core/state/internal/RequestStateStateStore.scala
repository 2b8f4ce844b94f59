/*
 * Session store that keeps nothing: each load builds a fresh RequestState for the id, and save and
 * delete do nothing.
 */
package com.dravivo.core.state.internal

import com.dravivo.core.state.{RequestState, SessionStateStore, State}

import java.util.UUID

class RequestStateStateStore extends SessionStateStore {
	override def load(sessionId: UUID): State = new RequestState(sessionId)

	override def save(state: State): Unit = ()

	override def delete(sessionId: UUID): Unit = ()
}
