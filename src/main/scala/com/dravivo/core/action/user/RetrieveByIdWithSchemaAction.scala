package com.dravivo.core.action.user

import java.util

import com.dravivo.core.component.ICore
import com.dravivo.core.{CoreRuntimeException, objectmanagement}
import com.dravivo.core.objectmanagement.SchemeManager
import com.dravivo.systemwideinterfaces.connectionbus.data.{IDataRow, IDataTable}
import com.dravivo.systemwideinterfaces.connectionbus.requests.{IMetaAssociationSchema, IRetrievalSchema}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject, UserAction}
import org.json.JSONObject

import scala.collection.JavaConverters._
import scala.collection.mutable.{HashMap => MutableHashMap, HashSet => MutableHashSet}

/**
 * Returns the start object and the objects reached through the schema's associations, combining
 * database rows with objects held in the context.
 */
class RetrieveByIdWithSchemaAction(_context: IContext, startId: IDravivoIdentifier,
  schema: IRetrievalSchema, core: ICore, schemeManager: SchemeManager) extends UserAction[util.List[IDravivoObject]](_context) {

  // This fails with IllegalArgumentException before startId is used in metaInfo.
  require(startId != null, "Id should not be null.")
  metaInfo = new JSONObject().put("type", "RetrieveByIdWithSchemaAction").put("id", startId)

  override def executeAction(): util.List[IDravivoObject] = {
    val objectMap = MutableHashMap.empty[IDravivoIdentifier, IDravivoObject]
    val table = core.retrieveXPathSchemaRaw(getContext(), s"//${startId.getObjectType}[id=${startId.toLong}]", false, schema)
    // No rows means the database did not return the start object, so the context's own state is
    // used. If the object is not there either, the result is an empty list.
    if (table.getRowCount == 0)
      addObjectsUsingCache(objectMap)
    else
      table.getRows.asScala.foreach(addObjectsToMap(_, schema, objectMap))

    // Keying by id collapses objects reached through several paths into one entry, and the order
    // of the returned list is not defined.
    objectMap.values.toList.asJava
  }

  /**
    * Will retrieve the object from the cache and call the method to add referenced objects using separate retrieves
    *
    * @param objectMap		keeps track of the objects that need to be returned
    */
  private def addObjectsUsingCache(objectMap: MutableHashMap[IDravivoIdentifier, IDravivoObject]): Unit =
    getContext().internalState.retrieve(startId) match {
      case Some(o: IDravivoObject) => {
        objectMap += o.getId -> o
        addObjectsUsingSeparateRetrieves(o, schema, objectMap)
      }
      case _ =>
    }

  /**
    * Will add the objects from a row of the result table to the objectMap for returning to the client
    * and will call methods to add the associated objects to the objectMap
    *
    * @param row					Row from the result dataTable of the retrieval
    * @param schema			The used retrieval schema
    * @param objectMap		keeps track of the objects that need to be returned
    */
  private def addObjectsToMap(row: IDataRow, schema: IRetrievalSchema, objectMap: MutableHashMap[IDravivoIdentifier, IDravivoObject]): Unit = {
    val id: IDravivoIdentifier = row.getPrimaryKeyValue[IDravivoIdentifier]
    val cacheObject = getContext().internalState.retrieve(id)

    cacheObject match {
      // A cached object takes precedence over the row, so the row's values are not applied to it.
      case Some(o)	=> objectMap += o.getId -> o
      case None 										=> addToObjectMapAndMergeValuesWithExistingObject(row, id, objectMap)
    }

    for {
      // Associations the row grants no read access to are skipped entirely.
      association <- schema.getMetaAssociationSchemas.asScala
      associationName = association.getMetaAssociationName
      index = row.getColumnIndex(associationName)
      if row.hasReadAccess(index)
    } {

      row.getValue[AnyRef](getContext(), index) match {
        case referredObjectTable: IDataTable => {
          val referredObjectsRows = referredObjectTable.getRows.asScala
          cacheObject match {
            /*
             * Creates a set out of all association ids that were in the database.
             * It subtracts these from the set of association ids that were in the cacheObject.
             * If this difference is the empty set (so all associationIds from the cacheObject were also present in the database),
             * we'll continue looking in all associated objects in the result.
             * Otherwise, we'll have to separately retrieve this object and its associated objects.
             */
            case Some(obj) => {
              val databaseAssociationIdsSet = referredObjectsRows.map(_.getPrimaryKeyValue[IDravivoIdentifier]).toSet
              val cacheAssociationIdsSet = obj.getValue[AnyRef](getContext(), association.getMetaAssociationName) match {
                case l: List[IDravivoIdentifier] => l.toSet
                case i: IDravivoIdentifier => Set(i)
                case jl: util.List[_] => jl.asScala.map(_.asInstanceOf[IDravivoIdentifier]).toSet
                case _ => Set.empty[IDravivoIdentifier]
              }
              // Only cached ids missing from the database rows force the fallback; extra database
              // ids are accepted. For example, cache {A, B} and database {A} give diff {B}, so
              // separate retrieves are used, while cache {A} and database {A, C} give an empty
              // diff, so the rows are followed.
              if (cacheAssociationIdsSet.diff(databaseAssociationIdsSet).isEmpty)
                referredObjectsRows.foreach(addObjectsToMap(_, association.getRetrievalSchema(), objectMap))
              else
                addObjectsUsingSeparateRetrieves(obj, schema, objectMap)
            }
            case None => referredObjectsRows.foreach(addObjectsToMap(_, association.getRetrievalSchema(), objectMap))
          }
        }
        // A non-table value gives no rows to compare against, so a cached object is resolved
        // through separate retrieves instead. This runs once for each such association.
        case _ => if (cacheObject.isDefined) addObjectsUsingSeparateRetrieves(cacheObject.get, schema, objectMap)
      }
    }
  }

  private def addToObjectMapAndMergeValuesWithExistingObject(row: IDataRow, rowObjectId: IDravivoIdentifier, objectMap: MutableHashMap[IDravivoIdentifier, IDravivoObject]): Unit = {
    // The same id can arrive in several rows when it is reachable through more than one path, so a
    // later row's values are merged into the instance already built rather than replacing it.
    objectMap.get(rowObjectId) match {
      case Some(mxObject) => {
        schemeManager.addToInstance(getContext(), mxObject.asInstanceOf[objectmanagement.DravivoObject], row)
        objectMap += rowObjectId -> mxObject
      }
      case _ => objectMap += rowObjectId -> schemeManager.getInstance(getContext(), row)
    }
  }

  /**
    * Will call core.retrieveIdList for the object ids that should be in the result of the retrieveByIdWithSchema
    * and that were not already retrieved while traversing the schema
    * The found objects with these ids will be entered in the objectMap
    *
    * @param obj					Object from the cache (not necessarily present in the database)
    * @param schema			Used retrieval schema
    * @param objectMap		Keeps track of the objects that need to be returned
    */
  private def addObjectsUsingSeparateRetrieves(obj: IDravivoObject, schema: IRetrievalSchema, objectMap: MutableHashMap[IDravivoIdentifier, IDravivoObject]): Unit = {
    type objectId = IDravivoIdentifier
    type objectValue = IDravivoObject

    val (referenceIds, alreadyRetrievedObjects) = collectReferenceIdsAndRetrievedObjects(obj, schema)

    // The first part holds ids already loaded while walking the schema, and the second part holds
    // ids that still need one retrieveIdList call. That call is skipped when the second part is
    // empty.
    val partitionedByAlreadyRetrieved = referenceIds.partition(alreadyRetrievedObjects.contains)
    val retrievedReferredObjects: List[objectValue] = partitionedByAlreadyRetrieved._1.toList.map(alreadyRetrievedObjects(_))
    retrievedReferredObjects.foreach(objectToAdd => objectMap += objectToAdd.getId() -> objectToAdd)

    if (partitionedByAlreadyRetrieved._2.isEmpty == false) {
      val remainingObjects = core.retrieveIdList(getContext(), partitionedByAlreadyRetrieved._2.toList.asJava).asScala.toList
      remainingObjects.foreach( objectToAdd => objectMap += objectToAdd.getId() -> objectToAdd)
    }
  }

  /**
    * Will return all ids of the objects that the schema says should be present in the result of the retrieveByIdWithSchema
    * Traverses over the cache object and paths given by the schema
    * Because we already have these objects, we might also as well return them as part of a Map so we index them by their id
    *
    * @param obj					Cache object
    * @param schema			Schema that says which objects are needed to be returned
    * @return						Tuple of a set of object Ids and a map of indexed dravivoObjects
    *
    */
  private def collectReferenceIdsAndRetrievedObjects(obj: IDravivoObject, schema: IRetrievalSchema): (Set[IDravivoIdentifier], Map[IDravivoIdentifier, IDravivoObject]) = {
    type objectId = IDravivoIdentifier
    type objectValue = IDravivoObject

    val idSet = MutableHashSet.empty[IDravivoIdentifier]
    val objectMap = MutableHashMap.empty[objectId, objectValue]

    val associationSchemas = schema.getMetaAssociationSchemas().asScala
    associationSchemas.foreach { metaAssociationSchema =>
      val (attributePathIdsSet, attributePathIdsAndObjs) = collectReferenceIdsAndRetrievedObjectsWithMetaAssociationSchema(obj, metaAssociationSchema)
      idSet ++= attributePathIdsSet
      objectMap ++= attributePathIdsAndObjs
    }
    (idSet.toSet, objectMap.toMap)
  }

  /**
    * Collects the referenced ids and retrieved objects for a single association of the given object,
    * following nested association schemas through the referenced object
    */
  private def collectReferenceIdsAndRetrievedObjectsWithMetaAssociationSchema(obj: IDravivoObject, metaAssociationSchema: IMetaAssociationSchema): (MutableHashSet[IDravivoIdentifier], MutableHashMap[IDravivoIdentifier, IDravivoObject]) = {
    type objectId = IDravivoIdentifier
    type objectValue = IDravivoObject

    val idSet = MutableHashSet.empty[objectId]
    val objectMap = MutableHashMap.empty[objectId, objectValue]

    val associationName = metaAssociationSchema.getMetaAssociationName()
    val association = obj.getMember(getContext(), associationName)
    if (!association.hasReadAccess(getContext()))
      return (idSet, objectMap)

    val associatedSchema = metaAssociationSchema.getRetrievalSchema()
    val referenceValue: Any = association.getValue(getContext())

    // An unset reference contributes nothing, and so does an identifier whose type is not the
    // schema's entity or a subclass of it.
    if (referenceValue == null || !hasValidReferenceValueType(associatedSchema.getMetaObjectName(), referenceValue))
      return (idSet, objectMap)

    // Nested schemas are only followed through a single reference: the referenced object is
    // retrieved so its own associations can be walked, and any other value type throws.
    if (associatedSchema.getMetaAssociationSchemas().size() > 0) {
      val identifier = referenceValue match {
        case i: IDravivoIdentifier => i
        case _ => throw new CoreRuntimeException(s"Did not expect reference value to be anything but an identifier but its value was '${referenceValue}'")
      }
      val referenceObject = objectMap.get(identifier).getOrElse {
        val retrievedObject = core.retrieveId(getContext(), identifier)
        // A null result means the referenced object was not found, and this association then
        // contributes nothing.
        if (retrievedObject != null) objectMap += (retrievedObject.getId() -> retrievedObject)
        retrievedObject
      }
      referenceObject match {
        case mxObject: IDravivoObject => {
          idSet += identifier
          val nestedResult = collectReferenceIdsAndRetrievedObjects(mxObject, associatedSchema)
          idSet ++= nestedResult._1
          objectMap ++= nestedResult._2
        }
        case _ => return (idSet, objectMap)
      }
    } else referenceValue match {
      case id: IDravivoIdentifier => addToIdSet(id, idSet)
      // The element type is erased at runtime, so the cast in addToIdSet is unchecked.
      case idList: List[_] => addToIdSet(idList, idSet)
      case idList: util.List[_] => addToIdSet(idList.asScala.toList, idSet)
    }

    return (idSet, objectMap)
  }

  /**
    * Helper method to add a single identifier to a set of identifiers
    *
    * @param id							single identifier
    * @param idSet						set of identifiers
    */
  private def addToIdSet(id: IDravivoIdentifier, idSet: MutableHashSet[IDravivoIdentifier]): Unit = idSet += id

  /**
    * Helper method to add a list of identifiers to a set of identifiers
    *
    * @param idList					List of identifiers that should be added
    * @param idSet						Set of identifiers
    */
  private def addToIdSet(idList: List[_], idSet: MutableHashSet[IDravivoIdentifier]): Unit = idSet ++= idList.asInstanceOf[List[IDravivoIdentifier]]

  /**
    * Checks whether the reference value from the cache is an identifier of the expected entity;
    * any other value is accepted
    *
    * @param expectedEntity		The entity from the schema
    * @param referenceValue		The reference value from the cache object
    * @return									Boolean indicating type of object from the cache is a type/subclass of expected entity
    */
  private def hasValidReferenceValueType(expectedEntity: String, referenceValue: Any): Boolean = {
    // Only single identifiers are type-checked; lists of ids are accepted without inspection.
    if (referenceValue.isInstanceOf[IDravivoIdentifier]) {
      val idObjectType = referenceValue.asInstanceOf[IDravivoIdentifier].getObjectType()
      core.isSubClassOf(expectedEntity, idObjectType)
    }
    else true
  }

}
