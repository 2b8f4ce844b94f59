/*
 * Creates a new object of the named entity. SchemeManager instantiates it, and it gets an
 * identifier taken from the connection bus for the entity's meta id. Auto-numbers, tokens and time
 * zone are then applied, and system attributes are filled in. Finally the object is registered in
 * the context's internal state, as the current identifier and as the event object. A security
 * failure during creation is logged with session details and rethrown as a UserException carrying
 * a shorter message.
 */
package com.dravivo.core.action.user

import java.util.Date

import com.dravivo.core.action.Context
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject
import org.json.JSONObject
import com.dravivo.core.component.LocalComponent
import com.dravivo.core.log.LogManagerConstants._
import com.dravivo.core.objectmanagement.{DravivoIdentifier, DravivoObject, SchemeManager}
import com.dravivo.core.objectmanagement.SecurityRuntimeException
import com.dravivo.systemwideinterfaces.SystemModuleConstants.USER
import com.dravivo.systemwideinterfaces.core.UserException.ExceptionCategory
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject, ISession, UserAction, UserException}

import scala.collection.JavaConversions.seqAsJavaList

class CreateAction(
    _context: Context, val entityName: String, val schemeManager: SchemeManager
) extends UserAction[IDravivoObject](_context) {
	val component = getComponent
	
	// Checked before the meta lookup so that a null name fails here rather than inside
	// getMetaObject.
	require(entityName != null, "Entity name should not be null")

	private val entity: IMetaObject = schemeManager.getMetaObject(entityName)
	require(entity != null, "Entity should not be null")

	metaInfo = (new JSONObject).put("type", "CreateAction").put("entityName", entityName)

	override def executeAction(): IDravivoObject = {
		val mxObject = createInstance

		val entityId = entity.getId
		mxObject.setId(new DravivoIdentifier(component, component.connectionBus.newIdentifier(entityId)))
		schemeManager.setAutoNumbersTokensAndTimeZone(mxObject, getContext())
		
		val session = getContext.getSession
		setSystemAttributes(mxObject, session)
		getContext.internalState.store(mxObject)
		// Reads the identifier assigned a few lines above, so the id must be set before this
		// point.
		getContext.setCurrentIdentifier(mxObject.getId)
		setEventObjects(seqAsJavaList(List(mxObject)))
		
		mxObject
	}

	private def createInstance: DravivoObject = {
		try {
			schemeManager.getInstance(getContext, entityName)
		}
		catch {
			case e: SecurityRuntimeException => {
				// The log names the system session or the user's name plus the cause; the thrown
				// exception carries only the entity name.
				val userInfo: String = if (getContext.getSession.isSystemSession) "system session"
				else "user " + getContext.getSession.getUser.getName
				val message: String = "Creating object of type %s by %s failed for security reasons: %s" format(entityName, userInfo, e.getMessage)
				component.core.getLogger(CORE).warn(message)

				throw new UserException(ExceptionCategory.Security, "Creating object of type %s failed for security reasons" format entityName)
			}
		}
	}
	
	private def setSystemAttributes(mxObject: DravivoObject, session: ISession) {
		val sudoContext: IContext = getContext.createSudoClone

		// Owner and changed-by are only set for a non-system session whose user object is not null
		// and when the object has those attributes.
		if (!session.isSystemSession) {
			val user = session.getUser.getDravivoObject
			if (user != null && mxObject.hasOwnerAttribute) mxObject.setOwner(sudoContext, user.getId)
			if (user != null && mxObject.hasChangedByAttribute) mxObject.setChangedBy(sudoContext, user.getId)
		}

		if (mxObject.hasCreatedDateAttribute) mxObject.setCreatedDate(sudoContext, new Date)
		if (mxObject.hasChangedDateAttribute) mxObject.setChangedDate(sudoContext, new Date)

		// A User-subtype object becomes its own owner, replacing the session user set above; for
		// example, a user created by an admin ends up owned by itself.
		if (mxObject.hasOwnerAttribute && component.core.isSubClassOf(USER, entityName)) {
			mxObject.setOwner(sudoContext, mxObject.getId)
		}
	}

	override def equals(other: Any): Boolean = other match {
		case that: CreateAction =>
			(that canEqual this) && (that.entityName == entityName)
		case _ => false
	}

	def canEqual(other: Any): Boolean = other.isInstanceOf[CreateAction]

	override def hashCode(): Int = 41 * (41 + entityName.hashCode)
}
