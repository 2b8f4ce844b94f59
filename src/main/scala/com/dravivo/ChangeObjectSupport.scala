package com.dravivo 

import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, UserException}
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue

import com.dravivo.core.action.Context
import com.dravivo.core.action.user.Changer
import com.dravivo.core.component.LocalComponent
import com.dravivo.core.event.EventConstants
import com.dravivo.core.objectmanagement.{DataValidationInfo, DravivoObject}
import com.dravivo.core.objectmanagement.member.{DravivoDateTime, DravivoEnum, DravivoInteger, DravivoObjectReference, DravivoObjectReferenceSet, DravivoString}
import com.dravivo.modules.microflowengine.actions.mxobject.ChangeActionItem
import com.dravivo.modules.microflowengine.microflow.{Microflow, Scope}
import com.dravivo.model.microflows.{ModelCommitEnum}
import org.osgi.service.event.Event

import scala.collection.JavaConversions._

trait ChangeObjectSupport extends Changer {

    /**
     * Implementers decide how a variable value becomes identifiers.
     */
    def toIdList(ids: Any): java.util.List[IDravivoIdentifier]

    def toId(id: Any): IDravivoIdentifier

    /**
     * Order matters: snapshot the old values, apply the changes, validate, and either restore the
     * snapshot and throw or set the system attributes. Commit and refresh run only when validation
     * passes.
     */
    def applyChange(component: LocalComponent, microflow: Microflow, obj: DravivoObject, changes: java.util.List[ChangeActionItem], commitType: ModelCommitEnum, refreshAfterChange: Boolean) {
        val context = microflow.getContext
        val sudoContext = context.getSudoContext
        val scope = microflow.getScope
        val core = component.core

        // The object is stored in the session's state before any change is made.
        context.asInstanceOf[Context].internalState.store(obj)

        // Read eagerly with the sudo context, so the old values are captured before the changes.
        val previousValues = changes.map(change => (change.getMemberName, obj.getValue[AnyRef](sudoContext, change.getMemberName)))

        val info = new DataValidationInfo(obj.getId.toLong)
        changes.foreach(change => validateAndChange(context, scope, obj, change, info))

        // A member changed twice is validated once.
        validateObject(context, changes.map(_.getMemberName).toSet, obj, info)

        if (info.errorFields.size > 0) {
            // On any error the old values are written back and no commit happens.
            for ((name, value) <- previousValues) obj.setValue(sudoContext, name, value, false)
            throw new UserException(info)
        } else if (changes.size > 0) {
            setSystemAttributes(context, obj)
        }

        // Any commit mode other than YES, YESWITHOUTEVENTS or NO fails with a MatchError.
        commitType match {
            case ModelCommitEnum.YES => core.commit(context, obj)
            case ModelCommitEnum.YESWITHOUTEVENTS => core.commitWithoutEvents(context, obj)
            case ModelCommitEnum.NO =>
        }

        // The refresh event carries the context and the object id as a long.
        if (refreshAfterChange) {
            getComponent.runtime.getEventAdmin.sendEvent(new Event(EventConstants.RefreshObjectTopic, mapAsJavaMap(Map[String, Any](
                EventConstants.Context -> context,
                EventConstants.Guid -> obj.getId.toLong))))
        }
    }

    /**
     * Evaluates one change in the variable scope, turns it into the string form the member takes
     * and hands it to changeMember.
     */
    def validateAndChange(context: IContext, scope: Scope, obj: DravivoObject, change: ChangeActionItem, info: DataValidationInfo) {
        val value = change.getExpression.evaluate(context, scope.getVariables)
        val name = change.getMemberName

        val newValue: Option[String] = change.getType match {
            case ChangeActionItem.ChangeType.SET => toMemberString(context, obj, name, Option(value))
            // ADD appends the identifiers, keeping duplicates: [1,2] plus [3] gives [1,2,3].
            case ChangeActionItem.ChangeType.ADD => formatIds(memberIds(context, obj, name).map(_ ++ toIdList(value)))
            // REMOVE drops every occurrence: [1,2,3] minus [2] gives [1,3].
            case ChangeActionItem.ChangeType.REMOVE =>
                formatIds(memberIds(context, obj, name).map { ids => val removed = toIdList(value); ids.filterNot(removed.contains) })
        }

        // A SET on a string member passes null through so the string can be cleared; everything
        // else falls back to the empty string.
        val memberValue =
            if (change.getType == ChangeActionItem.ChangeType.SET && obj.getMember(context, name).isInstanceOf[DravivoString]) newValue.orNull
            else newValue.getOrElse("")
        changeMember(context, obj, name, memberValue, info)
    }

    /**
     * A date gives its epoch milliseconds, a reference its long id, a reference set the joined
     * ids and an enumeration value its identifier; a null value gives None, except for a reference
     * set.
     */
    private def toMemberString(context: IContext, obj: DravivoObject, name: String, value: Option[Any]): Option[String] =
        obj.getMember(context, name) match {
            case _: DravivoInteger => value.map(_.toString)
            case _: DravivoDateTime => value.map(_.asInstanceOf[java.util.Date].getTime.toString)
            case _: DravivoObjectReference => Option(toId(value.orNull)).map(_.toLong.toString)
            case _: DravivoObjectReferenceSet => formatIds(Option(toIdList(value.orNull).toList))
            case _: DravivoEnum => value.map(_.asInstanceOf[IMetaEnumValue].getIdentifier)
            case _: DravivoString => value.map(_.toString)
            case _ => value.map(_.toString)
        }

    /**
     * The member value must be a list of identifiers or null; null gives None.
     */
    private def memberIds(context: IContext, obj: DravivoObject, name: String): Option[List[IDravivoIdentifier]] =
        Option(obj.getValue[java.util.List[IDravivoIdentifier]](context, name)).map(_.toList)

    /**
     * Only a present list is joined; None stays None and an empty list gives an empty string.
     */
    def formatIds(ids: Option[List[IDravivoIdentifier]]): Option[String] = ids.map(new JoinIds)

}
