/*
 * Admin action that reports how many users are logged in and their names, optionally capped by a
 * "limit" parameter. While the runtime is running, it reads users from the database when
 * persistent sessions are enabled, otherwise from the in-memory session manager. Both sources feed
 * one generic helper that counts and maps entries to names. In any other runtime state it answers
 * with zero and an empty list.
 */
package com.dravivo.core.action.admin

import org.json.JSONObject

import com.dravivo.core.component.{ICore, LocalComponent, MxRuntime}
import com.dravivo.core.conf.AdminActionConstants
import com.dravivo.core.session.{UserSession => Session}
import com.dravivo.m2ee.api.IMxRuntime.RuntimeState
import com.dravivo.systemwideinterfaces.SystemModuleConstants
import com.dravivo.systemwideinterfaces.core.IDravivoObject

import scala.collection.JavaConverters._

class GetLoggedInUserNamesAction(component: LocalComponent, runtime: MxRuntime) extends RuntimeAdminAction(runtime) {

	setName(AdminActionConstants.GET_LOGGED_IN_USER_NAMES)

	override def call(params: JSONObject): JSONObject = {
		// A missing "limit" gives -1, which means no cap.
		val reqLimit = params.optInt("limit", -1)

		val status = runtime.getStatus
		val (count, userNames) = status match {
			case RuntimeState.RUNNING =>
				val persistentSessions = component.configuration.enablePersistentSessions
				if (persistentSessions) activeUsersFromDB(reqLimit)
				else activeUsersFromMemory(reqLimit)
			// Not running: no users are read at all.
			case _ => (0, List.empty)
		}

		new JSONObject()
			.put("count", count)
			.put("users", userNames.asJava)
	}

	private def activeUsersFromDB(reqLimit: Int): (Int, IndexedSeq[String]) = {
		val core: ICore = component.core
		val systemContext = core.createSystemContext
		// A new system context is used both for the XPath query and for reading each user's name.
		val activeUsers = core
			.retrieveXPathQueryEscaped(systemContext, "//%s[%s]", SystemModuleConstants.USER, SystemModuleConstants.SESSION_USER)
			.asScala
			.toList

		def toUserName(u: IDravivoObject) = u.getValue(systemContext, SystemModuleConstants.USER_NAME).asInstanceOf[String]
		mapToCountAndUserNames(activeUsers, toUserName, reqLimit)
	}

	private def activeUsersFromMemory(reqLimit: Int): (Int, IndexedSeq[String]) = {
		val sessions: List[Session] = component.sessionManager().getSessions.asScala.toList
		def toUserName(s: Session): String = s.getUser.getName
		mapToCountAndUserNames(sessions, toUserName, reqLimit)
	}

	private def mapToCountAndUserNames[A](userNameContainer: List[A], toUserName: A => String, reqLimit: Int): (Int, IndexedSeq[String]) = {
		// The count is the full total, even when fewer names are returned.
		val count = userNameContainer.size
		// With 5 entries: limit 3 gives 3 names, limit 10 or -1 gives 5; another negative such as
		// -2 gives an empty range and no names.
		val limit = if (reqLimit != -1 && reqLimit <= count) reqLimit else count

		val userNames = for {
			i <- 0 until limit
			userContainer = userNameContainer(i)
		} yield toUserName(userContainer)

		(count, userNames)
	}
}
