/*
 * Keeps session state as an append-only log of System.State entries. save turns a state's pending
 * changes into new entries: one per changed object holding its JSON, or one marked removed for
 * each deletion. load rebuilds the session's objects from the newest entry per object, and delete
 * drops every entry of a session. None of the three touches storage until the runtime has reached
 * RUNNING, and all storage calls use a system context.
 */
package com.dravivo.core.state.internal

import com.dravivo.core.component.{ICore, LocalComponent, MxRuntime}
import com.dravivo.core.objectmanagement.meta.metamodel.{MetaObject, StructuralElement}
import com.dravivo.core.objectmanagement.{JsonToMxObject, DravivoObjectImpl, MxObjectToJson}
import com.dravivo.core.state.{ExternalSessionState, SessionStateStore, State}
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.IMxRuntime
import com.dravivo.systemwideinterfaces.connectionbus.requests.StoreType
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IOQLTextGetRequest
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoIdentifier, IDravivoObject}
import com.dravivo.systemwideinterfaces.SystemModuleConstants
import org.json.JSONObject

import java.util.UUID
import java.{util => javautil}
import StateEntityFields._

import scala.collection.JavaConverters._

class ExternalSessionStateStore(
    val component: LocalComponent,
    val serializer: MxObjectToJson,
    val deserializer: JsonToMxObject
) extends SessionStateStore {

    /**
     * Resolved from the component on first use, so constructing the store doesn't touch the
     * component's core or runtime.
     */
    lazy val core: ICore = component.core
    lazy val runtime: MxRuntime = component.runtime
    /**
     * Stamped as ServerId on every entry that save writes.
     */
    lazy val runtimeId: String = runtime.id.toString
    lazy val logger: ILogNode = core.getLogger("ExternalSessionStateStore")

    override def load(sessionId: UUID): ExternalSessionState = {
        // Maps each stored object's id to the object deserialized from its JSON content; if two
        // rows gave the same id, toMap keeps the later one.
        def load: Map[IDravivoIdentifier, IDravivoObject] = {
            // Before RUNNING the returned state still exists but holds no objects.
            if (isRuntimeRunning) {
                val storageContext = createContext(core)
                val results = readContentsFromDb(storageContext, sessionId).map { content =>
                    val mxObject = deserializer.toMxObject(new JSONObject(content), storageContext)
                    (mxObject.getId, mxObject)
                }
                if (logger.isTraceEnabled) {
                    logger.trace(s"STATE:R - $sessionId: reading resulted in ${results.size} objects")
                }
                results.toMap
            } else
                Map.empty
        }

        new ExternalSessionState(sessionId, load)
    }

    // Reads the latest entry per object of the session, skipping objects whose latest entry marks them removed
    private def readContentsFromDb(context: IContext, sessionId: UUID): Iterable[String] = {
        val oqlRequest: IOQLTextGetRequest = core.createOQLTextGetRequest
        // Newest means the highest State Id among rows sharing both ObjectId and SessionId, and
        // Removed is compared against the literal 'false'.
        oqlRequest.setQuery("""SELECT MainState.Content
           FROM System.State As MainState
           WHERE
               MainState.SessionId=$SESSION_ID
               and MainState.Id=(SELECT MAX(StateInt.Id)
                                 FROM System.State as StateInt
                                 WHERE
                                    MainState.ObjectId = StateInt.ObjectId 
                                    and MainState.SessionId = StateInt.SessionId)
               and MainState.Removed='false'""")
        // Reads State rows without entity access checks.
        oqlRequest.setSecurityDisabled(true)
        val parameterMap = oqlRequest.createParameterMap
        // SessionId is stored as the UUID's string form, which matches what save writes.
        parameterMap.put("SESSION_ID", sessionId.toString)
        oqlRequest.setParameters(parameterMap)
        core
            .retrieveOQLDataTable(context, oqlRequest)
            .asScala
            .map { dataRow =>
                // Content holds the JSON text that save produced through the serializer.
                dataRow.getValue(context, Content).asInstanceOf[String]
            }
    }

    /**
     * Before RUNNING this silently writes nothing.
     */
    override def save(state: State): Unit = {
        if (isRuntimeRunning) {
            state match {
                case s: ExternalSessionState =>
                    val context = createContext(core)
                    val newStateEntities =
                        // changes._1 holds updated objects and changes._2 deleted identifiers;
                        // save never edits existing entries, it only appends one row per changed
                        // object, updates ahead of deletes.
                        updatesToStateEntities(context, s.sessionId, s.changes._1) ++
                            deletesToStateEntities(context, s.sessionId, s.changes._2)

                    if (logger.isTraceEnabled) {
                        logger.trace(s"STATE - ${s.sessionId}: inserting ${newStateEntities.size} objects")
                    }
                    // All new entries go out in a single CREATE request, which is sent even when
                    // there are no changes.
                    val insertRequest = component.connectionBus.createStoreRequest(StoreType.CREATE)
                    newStateEntities.foreach(insertRequest.addObject)
                    component.connectionBus.doRequest(context, insertRequest)
                // Any other State type is logged and ignored.
                case _ =>
                    logger.warn(s"Saving state of unexpected type ${state.getClass}")
            }
        }
    }

    private def updatesToStateEntities(
        context: IContext,
        sessionId: UUID,
        updates: List[IDravivoObject]
    ): List[IDravivoObject] = {
        // State objects themselves are skipped, so the store never records its own entries as
        // session state.
        val nonStateObjects = updates.filter(_.getType != SystemModuleConstants.STATE)
        nonStateObjects.map { updatedObj =>
            val stateEntity = core.instantiate(context, SystemModuleConstants.STATE)
            stateEntity.setValue(context, ServerId, runtimeId)
            stateEntity.setValue(context, SessionId, sessionId.toString)
            // The object's id is stored as a long so that load can group entries for the same
            // object.
            stateEntity.setValue(context, ObjectId, updatedObj.getId.toLong)
            // This JSON is what load later reads back through the deserializer.
            stateEntity.setValue(context, Content, serializer.toJson(updatedObj, context).toString)
            stateEntity
        }
    }

    // Deleted objects are recorded as entries marked removed
    private def deletesToStateEntities(
        context: IContext,
        sessionId: UUID,
        deletes: List[IDravivoIdentifier]
    ): List[IDravivoObject] = {
        // As with updates, identifiers of State objects are skipped.
        val nonStateIds = deletes.filter(_.getObjectType != SystemModuleConstants.STATE)
        nonStateIds.map { id =>
            val antiObject = core.instantiate(context, SystemModuleConstants.STATE)
            antiObject.setValue(context, ServerId, runtimeId)
            antiObject.setValue(context, SessionId, sessionId.toString)
            antiObject.setValue(context, ObjectId, id.toLong)
            // No Content is set; when a removed entry is the newest for an object, load leaves
            // that object out.
            antiObject.setValue(context, Removed, true)
            antiObject
        }
    }

    override def delete(sessionId: UUID): Unit = {
        if (isRuntimeRunning) {
            val context = createContext(core)
            val oqlRequest = core.createOQLTextGetRequest
            // Matches every entry of the session, both content entries and removed ones.
            oqlRequest.setQuery("SELECT Id FROM System.State WHERE SessionId=$SESSION_ID")
            oqlRequest.setSecurityDisabled(true)
            val parameterMap = oqlRequest.createParameterMap
            parameterMap.put("SESSION_ID", sessionId.toString)
            oqlRequest.setParameters(parameterMap)
            val objs: List[IDravivoObject] = core
                .retrieveOQLDataTable(context, oqlRequest)
                .asScala
                .map { dataRow =>
                    // A bare State object carrying only the row's primary key is enough to name
                    // the row for core.delete, so only Id is queried.
                    val obj = new DravivoObjectImpl(
                        component.core.getMetaObject(SystemModuleConstants.STATE).asInstanceOf[MetaObject],
                        new javautil.HashMap[String, StructuralElement]
                    )
                    obj.setId(dataRow.getPrimaryKeyValue.asInstanceOf[IDravivoIdentifier])
                    obj
                }
                .toList
            core.delete(context, objs.asJava)
        }
    }

    private def isRuntimeRunning: Boolean =
        // Compares enum declaration order, so RUNNING and every state declared after it count as
        // running.
        runtime.getStatus.ordinal >= IMxRuntime.RuntimeState.RUNNING.ordinal

}
