/*
 * Commits a list of objects that all share one entity type and returns that same list. For a
 * persistable entity it checks user licence limits and uniqueness. It then splits the objects into
 * one create request and one update request, sends them over the connection bus and moves each
 * object to its post-commit state. If the commit throws, every object gets back the state it had
 * before. For a non-persistable entity nothing is stored: the values of changed members just
 * become their original values.
 */
package com.dravivo.core.action.user

import java.util

import com.dravivo.core.action.Context
import org.json.JSONObject
import com.dravivo.core.component.LocalComponent
import com.dravivo.core.objectmanagement.{DravivoObject, DravivoObjectMember}
import com.dravivo.core.objectmanagement.member.DravivoBinary
import com.dravivo.systemwideinterfaces.connectionbus.requests.StoreType
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IStoreRequest
import com.dravivo.systemwideinterfaces.SystemModuleConstants.{FILE_DOCUMENT, FILE_DOCUMENT_CONTENT_ATTRIBUTE, USER, USER_ISANONYMOUS}

import scala.collection.JavaConversions.{asScalaBuffer, seqAsJavaList}
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject, IDravivoObjectMember, UserAction}
import com.dravivo.systemwideinterfaces.core.IDravivoObject.ObjectState
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject

/**
 * The type of the first object sets entityName. An empty list gives an empty name, and
 * executeAction then returns the list without doing any work.
 */
class CommitAction(
    component: LocalComponent,
    _context: Context, 
    mxObjects: List[IDravivoObject],
    queryTimeout: Int,
    autoCommittingObjects: Set[IDravivoObject]
) extends UserAction[java.util.List[IDravivoObject]](_context) {
    require(mxObjects != null, "mxObjects should not be null")

    val connectionBus = component.connectionBus
    val entityName: String = if (mxObjects.nonEmpty) mxObjects.head.getType else ""

    // For an empty list forall is vacuously true, so this only rejects a list whose types differ
    // from the first object's.
    require(
        mxObjects.forall(_.getType == entityName), 
        "mxObjects should all be of type %s" format entityName
    )

    metaInfo = (new JSONObject).put("type", "CommitAction")

    /**
     * Uses a query timeout of 0 and no auto-committing objects, so every committed object ends up
     * NORMAL.
     */
    def this(
        component: LocalComponent, 
        _context: Context, 
        mxObjects: List[IDravivoObject]
    ) = this(component, _context, mxObjects, 0, Set.empty)
    
    override def executeAction(): util.List[IDravivoObject] = {
        if(!entityName.isEmpty) {
            // The licence check runs before any store request, so exceeding the limit leaves
            // objects and database unchanged.
            checkUserLimitations()

            val entity = component.core.getMetaObject(entityName)
            if (entity.isPersistable) {
                commitPersistableObjects(entity)
                
                // reset committed objects to their initial state
                mxObjects.foreach(_.asInstanceOf[DravivoObject].setInitialState())
            } else {
                commitNonPersistableObjects()
            }
        }
    
        mxObjects
    }

    /**
     * Counts only new objects whose anonymous flag is false; for example, three new users with one
     * anonymous gives a count of 2.
     */
    private def checkUserLimitations() {
        if (component.core.isSubClassOf(USER, entityName)) {
            // new users that are not anonymous
            val uncomittedUsersCount = mxObjects.count(mxObject =>
                mxObject.isNew && !mxObject.getValue(_context, USER_ISANONYMOUS).asInstanceOf[Boolean]
            )
            component.licenseUtil.checkUserLimitations(false, true, uncomittedUsersCount)
        }
    }

    private def commitPersistableObjects(entity: IMetaObject) {
        // Captured before the uniqueness check and the commit, because toStoreRequests moves
        // objects to COMMITTING and postProcess changes their state again.
        val initialStateById: Map[IDravivoIdentifier, ObjectState] = 
            mxObjects
                .map(obj => (obj.getId, obj.getState))
                .toMap
        
        // Runs outside the try block, so a uniqueness failure propagates with object states
        // untouched and needs no restore.
        new UniquenessChecker(getContext, component).check(mxObjects, entity)

        try {
            commit()
        }
        catch {
            case e: Exception => {
                // Restores each object's captured state and rethrows the original exception.
                mxObjects.foreach(
                    obj => obj.asInstanceOf[DravivoObject].setState(initialStateById(obj.getId))
                )
                throw e
            }
        }
    }

    /**
     * Sends inserts before updates, skipping an empty request, then post-processes every object in
     * the list, including ones that were in neither request.
     */
    private def commit() {
        def postProcess(mxObject: IDravivoObject) {
            // changed content of a FileDocument is committed as file document
            if (component.core.isSubClassOf(FILE_DOCUMENT, mxObject.getType)) {
                val contentMember = mxObject.getMember(getContext, FILE_DOCUMENT_CONTENT_ATTRIBUTE).asInstanceOf[DravivoBinary]
                // Only content whose member state is CHANGED is written through
                // commitValueAsFileDocument; unchanged content is left alone.
                if (contentMember.getState == IDravivoObjectMember.MemberState.CHANGED) {
                    contentMember.commitValueAsFileDocument(getContext)
                }
            }

            // Auto-committing objects are marked AUTOCOMMITTED and stay in the context's internal
            // state. All others become NORMAL and are removed from it.
            if (autoCommittingObjects.contains(mxObject)) {
                mxObject.asInstanceOf[DravivoObject].setState(ObjectState.AUTOCOMMITTED)              
            } else {
                mxObject.asInstanceOf[DravivoObject].setState(ObjectState.NORMAL)
                getContext.internalState.delete(mxObject.getId)            
            }
        }

        val (inserts, updates) = toStoreRequests(mxObjects)
        if (asScalaBuffer(inserts.getObjects).nonEmpty){
            connectionBus.doRequest(getContext, inserts)
        }
        if (asScalaBuffer(updates.getObjects).nonEmpty){
            connectionBus.doRequest(getContext, updates)
        }

        mxObjects.foreach(postProcess)        
    }

    private def toStoreRequests(mxObjects: List[IDravivoObject]): (IStoreRequest, IStoreRequest) = {
        // Both requests get the same timeout from the constructor.
        var inserts = connectionBus.createStoreRequest(StoreType.CREATE)
        inserts.setQueryTimeout(queryTimeout)
        var updates = connectionBus.createStoreRequest(StoreType.UPDATE)
        updates.setQueryTimeout(queryTimeout)

        mxObjects.foreach { obj => 
            def addToRequestAndHandle(req: IStoreRequest, obj: IDravivoObject) = {
                req.addObject(obj)
                obj.asInstanceOf[DravivoObject].setState(ObjectState.COMMITTING)
            }
            
            // Queries by entity name and id under a sudo clone. The result counts as existing only
            // when exactly one object is returned.
            def existsInDatabase(entityName: String, guid: Long): Boolean = { 
                component.core.retrieveXPathQuery(
                    getContext.createSudoClone,
                    "//%s[id='%s']".format(entityName, guid)
                ).size == 1 
            }

            // INSTANTIATED objects are always inserted. An AUTOCOMMITTED object absent from the
            // database is inserted, while one that is present and changed falls through to an
            // update. Any other changed object is updated, and unchanged objects are sent in
            // neither request.
            obj.getState match {
                case ObjectState.INSTANTIATED => 
                    addToRequestAndHandle(inserts, obj)

                case ObjectState.AUTOCOMMITTED 
                    if !existsInDatabase(obj.getType, obj.getId.toLong) =>
                        addToRequestAndHandle(inserts, obj)
                
                case _ if obj.isChanged =>
                    addToRequestAndHandle(updates, obj)

                case _ =>
            }
        }

        (inserts, updates)
    }

    private def commitNonPersistableObjects() {
        // Uses a sudo clone to list changed members, then makes each current value the member's
        // original value, so the object no longer counts those members as changed.
        mxObjects.foreach(mxObject =>
            asScalaBuffer(mxObject.getChangedMembers(getContext.createSudoClone))
                .foreach(_.asInstanceOf[DravivoObjectMember[_ <: Any]].setOriginalValue())
        ) 
    }

    /**
     * Equality compares the two entity names. The hash uses only the
     * name.
     */
    override def equals(other: Any): Boolean = other match {
        case that: CommitAction =>
            (that canEqual this) && (that.entityName == entityName)
        case _ => false
    }

    def canEqual(other: Any): Boolean = other.isInstanceOf[CommitAction]

    /**
     * Derived from entityName alone, matching equals, so equal actions hash alike.
     */
    override def hashCode(): Int = 41 * (41 + entityName.hashCode) 
}
