/*
 * Persists a session's object state as append-only rows of the System.State entity and rebuilds it
 * on load. save turns the session's pending changes into new State rows, JSON content for updated
 * objects and content-less removal markers for deleted ones, and inserts them in one create
 * request. load reads the newest row per object for the session, drops objects whose newest row is
 * a removal marker, and deserializes the rest into a map keyed by object id. delete removes every
 * row of the session, and all three run in a fresh system context and do nothing, or yield an
 * empty state, until the runtime reaches RUNNING.
 */
package com.dravivo.core.state.internal.mxdb

import java.util.UUID

import com.dravivo.core.objectmanagement.meta.metamodel.MetaObject
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.SystemModuleConstants
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow
import com.dravivo.systemwideinterfaces.connectionbus.requests.StoreType
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}
import org.json.JSONObject

import scala.collection.JavaConverters._
import com.dravivo.core.state.internal.StateEntityFields._

class MxDbSessionStateStore(val component: com.dravivo.core.component.LocalComponent,
                            val serializer: com.dravivo.core.objectmanagement.MxObjectToJson,
                            val deserializer: com.dravivo.core.objectmanagement.JsonToMxObject) extends com.dravivo.core.state.SessionStateStore {

  lazy val core = component.core
  lazy val runtime = component.runtime
  lazy val runtimeId = runtime.id.toString
  lazy val logger: ILogNode = core.getLogger("ExternalSessionStateStore")

  override def load(sessionId: UUID): com.dravivo.core.state.ExternalSessionState = {
    def loadStates(sessionId: UUID): Map[IDravivoIdentifier, IDravivoObject] = {
      // Before the runtime is running no query is issued, so the session starts with an empty
      // object map.
      if (isRuntimeRunning) {
        val storageContext = createContext(core)
        // Each row's Content is parsed as JSON, rebuilt as an object in the storage context and
        // paired with its id.
        val results = readContentsFromDb(storageContext, sessionId).map({ content: String =>
          val mxObject = deserializer.toMxObject(new JSONObject(content), storageContext)
          (mxObject.getId, mxObject)
        })
        if (logger.isTraceEnabled) {
          logger.trace(s"STATE:R - $sessionId: reading resulted in ${results.size} objects")
        }
        results.toMap
      } else {
        Map.empty
      }
    }

    new com.dravivo.core.state.ExternalSessionState(sessionId, loadStates(sessionId))
  }

  // Reads the most recent stored record per object of the session, skipping objects marked as removed
  private def readContentsFromDb(context: IContext, sessionId: UUID): Iterable[String] = {
    val oqlRequest = core.createOQLTextGetRequest
    // The subquery orders by createdDate then Id, both descending, so the newest row wins per
    // object; an object saved twice then deleted leaves three rows whose newest is a marker, and
    // load omits it.
    oqlRequest.setQuery("""SELECT MainState.Content
           FROM System.State As MainState
           WHERE
               MainState.SessionId=$SESSION_ID
               and MainState.Id=(SELECT StateInt.Id
                                 FROM System.State as StateInt
                                 WHERE
                                    MainState.ObjectId = StateInt.ObjectId 
                                    and MainState.SessionId = StateInt.SessionId
                                 ORDER BY StateInt.createdDate DESC, StateInt.Id DESC
                                 LIMIT 1)
               and MainState.Removed='false'""")
    // Security is disabled so State rows are read without user access checks; the session id is
    // bound as a parameter.
    oqlRequest.setSecurityDisabled(true)
    val parameterMap = oqlRequest.createParameterMap()
    parameterMap.put("SESSION_ID", sessionId.toString)
    oqlRequest.setParameters(parameterMap)
    core.retrieveOQLDataTable(context, oqlRequest).asScala.map({ dataRow: IDataRow =>
      dataRow.getValue[String](context, Content)
    })
  }

  override def save(state: com.dravivo.core.state.State): Unit = {
    if (isRuntimeRunning) {
      state match {
        case extState: com.dravivo.core.state.ExternalSessionState => {
          val context = createContext(core)
          // changes._1 holds updated objects and changes._2 deleted identifiers; both become new
          // rows, and no existing row is updated.
          val newStateEntities = updatesToStateEntities(context, extState.sessionId, extState.changes._1) ++
            deletesToStateEntities(context, extState.sessionId, extState.changes._2)
          if (logger.isTraceEnabled) {
            logger.trace(s"STATE - ${extState.sessionId}: inserting ${newStateEntities.size} objects")
          }
          val insertRequest = component.connectionBus.createStoreRequest(StoreType.CREATE)
          newStateEntities.foreach(insertRequest.addObject(_))
          component.connectionBus.doRequest(context, insertRequest)
        }
        case _ => {
          logger.warn(s"Saving state of unexpected type ${state.getClass}")
        }
      }
    }
  }

  private def updatesToStateEntities(context: IContext, sessionId: UUID, updates: List[IDravivoObject]): List[IDravivoObject] = {
    // State objects themselves are filtered out, so the store never records its own entries.
    val nonStateObjects = updates.filter(_.getType != SystemModuleConstants.STATE)
    nonStateObjects.map({ updatedObj: IDravivoObject =>
      val stateEntity = core.instantiate(context, SystemModuleConstants.STATE)
      stateEntity.setValue(context, ServerId, runtimeId)
      stateEntity.setValue(context, SessionId, sessionId.toString)
      stateEntity.setValue(context, ObjectId, updatedObj.getId.toLong)
      stateEntity.setValue(context, Content, serializer.toJson(updatedObj, context).toString)
      stateEntity
    })
  }

  // Deleted objects are recorded as state entries flagged as removed
  private def deletesToStateEntities(context: IContext, sessionId: UUID, deletes: List[IDravivoIdentifier]): List[IDravivoObject] = {
    // Identifiers of State type are skipped, matching the filter on updates.
    val nonStateIds = deletes.filter(_.getObjectType != SystemModuleConstants.STATE)
    nonStateIds.map({ id: IDravivoIdentifier =>
      val antiObject = core.instantiate(context, SystemModuleConstants.STATE)
      antiObject.setValue(context, ServerId, runtimeId)
      antiObject.setValue(context, SessionId, sessionId.toString)
      antiObject.setValue(context, ObjectId, id.toLong)
      // No Content is set; the Removed flag alone makes load drop this object.
      antiObject.setValue(context, Removed, true)
      antiObject
    })
  }

  override def delete(sessionId: UUID): Unit = {
    if (isRuntimeRunning) {
      val context = createContext(core)
      val oqlRequest = core.createOQLTextGetRequest
      oqlRequest.setQuery("SELECT Id FROM System.State WHERE SessionId=$SESSION_ID")
      oqlRequest.setSecurityDisabled(true)
      val parameterMap = oqlRequest.createParameterMap()
      parameterMap.put("SESSION_ID", sessionId.toString)
      oqlRequest.setParameters(parameterMap)
      val objs = core.retrieveOQLDataTable(context, oqlRequest).asScala.map({ dataRow: IDataRow =>
        // Each object carries only the State meta object, an empty attribute map and the row's
        // primary key, and the list goes to core.delete.
        val obj = new com.dravivo.core.objectmanagement.DravivoObjectImpl(component.core.getMetaObject(SystemModuleConstants.STATE).asInstanceOf[MetaObject], new java.util.HashMap())
        obj.setId(dataRow.getPrimaryKeyValue())
        obj: IDravivoObject
      }).toList
      core.delete(context, objs.asJava)
    }
  }

  private def isRuntimeRunning: Boolean = {
    // Comparing ordinals treats every status declared at or after RUNNING as running.
    runtime.getStatus().ordinal >= com.dravivo.m2ee.api.IMxRuntime.RuntimeState.RUNNING.ordinal
  }

}
