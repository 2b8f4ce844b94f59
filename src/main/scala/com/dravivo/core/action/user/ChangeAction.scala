/*
 * Applies a map of member names to string values to one object as a user action and returns true
 * when it succeeds. It first reads the current values of those members through a sudo clone of the
 * context, then sets each member through the Changer mixin and validates the result. If any field
 * fails validation, it writes the saved values back and throws a UserException that carries the
 * collected errors. Otherwise it stamps the system attributes when there were changes and stores
 * the object in the context's internal state.
 */
package com.dravivo.core.action.user

import scala.collection.JavaConversions.mapAsScalaMap

import org.json.JSONObject

import com.dravivo.core.action.Context
import com.dravivo.core.objectmanagement.{DataValidationInfo, DravivoObject}
import com.dravivo.systemwideinterfaces.core.{UserAction, UserException}

class ChangeAction (_context : Context, mxObject : DravivoObject, changes : java.util.Map[String, String])
    extends UserAction[java.lang.Boolean](_context)
    with Changer {
  val component = getComponent
  val connectionBus = component.connectionBus
  require(mxObject != null, "mxObject should not be null.")
  // The description string is cut to 200 characters, so a 250-character map string becomes its
  // first 200 characters followed by "...".
  metaInfo = buildDescription

  private def buildDescription: JSONObject = {
    val changesString = changes.toString
    val formattedChanges = if (changesString.length < 200) changesString else changesString.take(200) + "..."
    new JSONObject().put("type", "ChangeAction").put("changes", formattedChanges)
  }

  override def executeAction(): java.lang.Boolean = {
    val sudoContext = getContext().createSudoClone
    // These values are saved before any member is written so that a failed validation can put them
    // back.
    val originalValuesForMembersToChange = changes.keys.map(memberName => (memberName, mxObject.getValue[AnyRef](sudoContext, memberName)))

    val dvInfo = new DataValidationInfo(mxObject.getId.toLong)
    changes.foreach {
      case (name, value) =>
        changeMember(getContext(), mxObject, name, value, dvInfo)
    }

    validateObject(getContext(), changes.keys.toSet, mxObject, dvInfo)

    if(dvInfo.errorFields.size > 0) {
      // Restore the original values before reporting the validation errors
      originalValuesForMembersToChange.foreach {
        // The saved values are written back through the sudo clone with a false flag before the
        // exception is thrown.
        case (name, value) => mxObject.setValue(sudoContext, name, value, false)
      }
      throw new UserException(dvInfo)
    }

    // An empty change map skips the changed-by and changed-date stamping, but the object is still
    // stored.
    if (changes.size() > 0) {
      setSystemAttributes(getContext(), mxObject)
    }
    getContext().internalState.store(mxObject)
    true
  }
}
