/*
 * Looks up one object by identifier and returns the context's cached copy or reads it from the
 * database. The identifier is checked for null and recorded in the action's meta info, and the
 * entity's meta object is looked up when the action is built. A cached object that is persistable,
 * unchanged and in normal state is read again from the database. An uncached identifier of a
 * non-persistable type yields null.
 */
package com.dravivo.core.action.user

import com.dravivo.core.action.Context
import com.dravivo.core.component.LocalComponent
import com.dravivo.systemwideinterfaces.core.IDravivoObject.ObjectState
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject, UserAction}
import org.json.JSONObject

class RetrieveIdAction(component: LocalComponent, _context: Context, id: IDravivoIdentifier)
        extends UserAction[IDravivoObject](_context) with Retriever {
    require(id != null, "Id should not be null.")
    metaInfo = new JSONObject()
        .put("type", "RetrieveIdAction")
        .put("id", id)

    /**
     * Resolved once per action from the identifier's object type; only its persistability is used,
     * both for cached hits and for misses.
     */
    val entity = component.core.getMetaObject(id.getObjectType)

    override def getComponent(): LocalComponent = component

    def executeAction(): IDravivoObject = {
        // A cached object that is persistable, unchanged and in normal state is read again from the database
        def isRetrieveFromDatabase(mxObject: IDravivoObject) =
            entity.isPersistable && !mxObject.isChanged && mxObject.getState == ObjectState.NORMAL

        toContext(getContext()).internalState.retrieve(id) match {
            case Some(mxObject: IDravivoObject) if isRetrieveFromDatabase(mxObject) => retrieveFromDatabase(id)
            case Some(mxObject: IDravivoObject) => mxObject
            // An uncached object of a non-persistable type cannot be found in the database, so the
            // result is null without any query.
            case _ => if (entity.isPersistable) retrieveFromDatabase(id) else null
        }
    }

    private def retrieveFromDatabase(id: IDravivoIdentifier): IDravivoObject =
        // Reuses the list-based Retriever call with one id; when no row comes back,
        // headOption.orNull gives null instead of throwing.
        retrieveFromDatabase(getContext(), List(id)).headOption.orNull
}
