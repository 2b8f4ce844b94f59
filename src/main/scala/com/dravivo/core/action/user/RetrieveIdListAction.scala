/*
 * Returns the objects for up to 500 identifiers, taking each from the context's cache or the
 * database, with optional amount, offset and sort. The constructor checks the arguments and
 * decides whether paging or sorting forces all reads to the database. Execution groups the ids by
 * object type. When paging or sorting spans several types, it sends one XPath query on their
 * common superclass. Otherwise each group is split between cache and database, and the combined
 * results are put back in the requested order.
 */
package com.dravivo.core.action.user

import com.google.common.collect.Lists
import com.dravivo.core.action.Context
import com.dravivo.core.component.LocalComponent
import com.dravivo.core.objectmanagement.meta.metamodel.MetaObject
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.{IDravivoIdentifier, IDravivoObject, UserAction}
import org.json.JSONObject

import scala.collection.JavaConversions._

class RetrieveIdListAction(component: LocalComponent, _context: Context,
                           ids: java.util.List[IDravivoIdentifier], amount: Long,
                           offset: Long, sort: java.util.Map[String, String])
        extends UserAction[java.util.List[IDravivoObject]](_context) with Retriever {
    /**
     * The limit is enforced in the constructor, so an oversized request fails before anything is
     * read.
     */
    val MaxIdsInQuery = 500

    require(ids != null, "ids should not be null.")
    require(sort != null, "sort should not be null.")
    require(ids.size <= MaxIdsInQuery, "Retrieving more than %s at once is not allowed".format(MaxIdsInQuery))

    /**
     * Any paging or sorting sends every id to the database. For example, amount 0, offset 0 and an
     * empty sort give false and let cached objects be used.
     */
    val mustRetrieveFromDatabase = amount > 0 || offset > 0 || sort.size > 0
    metaInfo = {
        val idStrings = ids.map(_.toString)
        new JSONObject()
            .put("type", "RetrieveIdListAction")
            .put("ids", idStrings)
    }

    override def getComponent(): LocalComponent = component

    def executeAction(): java.util.List[IDravivoObject] = {
        if (ids.size == 0) return Lists.newArrayList()

        // Persistability and the superclass are taken from the first id's type only; the
        // empty-list return above keeps ids.head from failing.
        val firstEntity = component.core.getMetaObject(ids.head.getObjectType)

        if (mustRetrieveFromDatabase && !firstEntity.isPersistable) {
            throw new DravivoRuntimeException("Applying amount, offset or sort for non persistable entities is not possible.")
        }

        val commonSuperclass = firstEntity.asInstanceOf[MetaObject].getHighestSuperObject
        // True when some id's type is not a subclass of the first type's highest super object;
        // e.g. with that super object A, ids of A's subtypes all give false.
        val haveNoCommonSuperclass = ids.exists(id => !component.core.isSubClassOf(commonSuperclass.getName, id.getObjectType))
        if (mustRetrieveFromDatabase && haveNoCommonSuperclass) {
            throw new DravivoRuntimeException("Applying amount, offset or sort when retrieving ids of different object types is not possible.")
        }

        // Each object type gets its own cache/database split and query, except when paging or
        // sorting, where ids of several types share one query on their common superclass (an id
        // request reads the table of its first id's type only).
        val idsByEntityName = ids.groupBy(_.getObjectType)
        // For ids 5 and 7 under superclass A this builds the query //A[id = 5 or id = 7]; amount
        // and offset are narrowed to Int.
        if (mustRetrieveFromDatabase && idsByEntityName.size > 1)
            return component.core.retrieveXPathQuery(getContext(), "//%s[%s]".format(commonSuperclass.getName,
                ids.map("id = " + _.toLong).mkString(" or ")), amount.toInt, offset.toInt, sort)
        val objsByEntityName = idsByEntityName.map {
            case (entityName, idsForEntity) => retrieve(idsForEntity.toList)
        }
        val retrievedObjects = objsByEntityName.flatten.toList
        // Null entries are dropped before ordering so they cannot appear in the result.
        buildResult(retrievedObjects.filter(_ != null)).toBuffer[IDravivoObject]
    }

    private def retrieve(idsForEntity: List[IDravivoIdentifier]): List[IDravivoObject] = {
        // Ids for which shouldRetrieveFromDatabase is true go to the database and the rest are
        // read from the cache.
        val (idsFromDatabase, idsFromCache) = idsForEntity.partition(id => shouldRetrieveFromDatabase(id))
        val mxObjectsFromDb = retrieveFromDatabase(getContext(), idsFromDatabase, amount, offset, sort.toMap)
        val mxObjectsFromCache = toContext(getContext()).internalState.retrieve(idsFromCache)
        mxObjectsFromDb ++ mxObjectsFromCache
    }

    private def shouldRetrieveFromDatabase(id: IDravivoIdentifier) =
        // Mirrors the single-id rule, but a cached object is judged by its own meta object rather
        // than by its id's type.
        mustRetrieveFromDatabase || (toContext(getContext()).internalState.retrieve(id) match {
            case Some(mxObject: IDravivoObject) if mxObject.getMetaObject.isPersistable && !mxObject.isChanged && mxObject.getState == IDravivoObject.ObjectState.NORMAL => true
            case Some(mxObject: IDravivoObject) => false
            case _ => component.core.getMetaObject(id.getObjectType).isPersistable
        })

    /**
     * With paging or sorting, the database order is kept. Otherwise results follow the requested
     * ids: for ids [3, 1], object 3 comes first. Ids with no object are dropped, and a repeated id
     * repeats the same object.
     */
    private def buildResult(retrievedObjects: List[IDravivoObject]): List[IDravivoObject] = {
        if (mustRetrieveFromDatabase) return retrievedObjects

        // Puts the objects in the order of the requested ids
        ids.map(id => retrievedObjects.find(_.getId == id).orNull).filter(_ != null).toList
    }
}
