/*
 * Builds the core's action objects. A user action name is resolved first against the model's
 * microflows and otherwise to a registered Java action class, which is instantiated by reflection.
 * The other create methods check their arguments with require, which throws
 * IllegalArgumentException on null, and then construct the action with the component's
 * collaborators. Methods that act on objects also set the context's current identifier to the
 * first object's id and attach event objects. Commit and delete requests are split into one action
 * per object type. Java action parameter and return metadata comes from the model store's Java
 * actions, looked up by name.
 */
package com.dravivo.core.action

import com.dravivo.core.CoreRuntimeException
import com.dravivo.core.action.user._
import com.dravivo.core.actionmanagement.ActionRegistry
import com.dravivo.core.component.LocalComponent
import com.dravivo.core.log.LogManagerConstants
import com.dravivo.core.objectmanagement.DravivoObject
import com.dravivo.core.objectmanagement.SchemeManager
import com.dravivo.logging.ILogNode
import com.dravivo.model.javaactions.ModelJavaAction
import com.dravivo.model.javaactions.ModelJavaActionParameter
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest
import com.dravivo.systemwideinterfaces.core._
import org.json.JSONObject

import scala.collection.JavaConversions._

class ActionFactory(component: LocalComponent, actionRegistry: ActionRegistry) {

  /**
   * Both collaborators are taken from the component once, at construction; retrieveModelJavaAction
   * reports unknown Java action names through this logger.
   */
  val logger: ILogNode = component.core.getLogger(LogManagerConstants.CORE_ACTIONMANAGEMENT)
  val modelStore = component.store

  def createAuthenticateAction(context: Context, user: IUser, password: String): AuthenticateAction = {
    require(context != null, "Context should not be null")
    require(user != null, "User should not be null")
    require(password != null, "Password should not be null")

    new AuthenticateAction(context, user, password)
  }

  /**
   * The caller supplies no context; the action always runs with a fresh system context from the
   * runtime's main component, not from this component.
   */
  def createLoginAction(params: java.util.Map[String, _ <: Object]) = {
    new LoginAction(component.runtime.getMainComponent.core.createSystemContext, params)
  }

  /**
   * If a microflow and a Java action share a name, the microflow wins, because the model store's
   * microflows are checked first.
   */
  def createUserAction(context: IContext, actionName: String, params: Array[Object]) = {
    if (modelStore.getMicroflows.containsKey(actionName))
      component.microflowEngine.createMicroflow(context, actionName, true, params: _*)
    else
      createJavaAction(context, actionName, params)
  }

  /**
   * Resolves the class through the registry and then builds it reflectively through
   * createActionForClass.
   */
  def createJavaAction(context: IContext, name: String, objects: Array[Object]): UserAction[_] = {
    val actionClass = actionRegistry.getUserActionClass(name)
    createActionForClass(context, actionClass, name, objects)
  }

  /**
   * The values in params are matched to constructor parameters by position. Because zip stops at
   * the shorter side, extra values are dropped. If there are too few values, newInstance fails and
   * the failure is wrapped below. A class with no public constructor throws
   * ArrayIndexOutOfBoundsException from constructors(0) before the try block is reached, so that
   * case is not wrapped.
   */
  private def createActionForClass(context: IContext, actionClass: Class[_], actionName: String, params: Array[Object]): UserAction[_] = {
    val constructors = actionClass.getConstructors

    // The first public constructor of the action class is used.
    val paramsByType = constructors(0).getParameterTypes zip params

    // Only widens boxed numbers to suit the parameter type. An Integer 5 for a Double parameter
    // becomes 5.0, a Long for a Double becomes a double, and an Integer for a Long becomes a Long.
    // Every other pairing, including a Long for an Integer parameter, is passed through unchanged,
    // so newInstance rejects any mismatch it cannot accept.
    def parseParam(clazzAndParam: (Class[_], Object)): Object = {
      val clazz = clazzAndParam._1
      val param = clazzAndParam._2
      if (clazz == classOf[java.lang.Double]) {
        param match {
          case i: java.lang.Integer => i.doubleValue: java.lang.Double
          case l: java.lang.Long => l.doubleValue: java.lang.Double
          case _ => param
        }
      } else if (clazz == classOf[java.lang.Long]) {
        param match {
          case i: java.lang.Integer => i.longValue: java.lang.Long
          case _ => param
        }
      } else
        param
    }

    val parsedParams: Array[Object] = paramsByType.map(parseParam)
    try {
      val action = constructors(0).newInstance(parsedParams: _*).asInstanceOf[UserAction[_]]
      // Every action built here is tagged with metadata of the form
      // {"type":"JavaAction","name":actionName}, using the requested name rather than the class
      // name.
      action.setMetaInfo(new JSONObject().put("type", "JavaAction").put("name", actionName))
      action
    } catch {
      // Any constructor or cast failure is rethrown with the class's simple name in the message,
      // and the cause is kept.
      case e: Exception => throw new CoreRuntimeException("An error occurred while instantiating action '%s'".format(actionClass.getSimpleName), e)
    }
  }

  /**
   * For an unknown name this returns an empty map after the lookup has logged an error. The result
   * is built through toMap, so declared parameter order is not kept, and if two parameters share a
   * name the later one wins.
   */
  def getJavaActionInputParameters(actionName: String): java.util.Map[String, IDataType] = {
    val javaAction = retrieveModelJavaAction(actionName)
    def makeNameDataTypeTuple(param: ModelJavaActionParameter): (String, IDataType) = (param.getName, component.core.createDataType(param.getType))
    val nameDataTypeTuples = javaAction.map(x => x.getParameters.map(makeNameDataTypeTuple))
    mapAsJavaMap(nameDataTypeTuples.map(x => x.toMap).getOrElse(Map.empty[String, IDataType]))
  }

  def getJavaActionReturnType(actionName: String): IDataType = {
    val javaAction = retrieveModelJavaAction(actionName)
    // Returns null, not an exception, when the Java action is unknown.
    javaAction.map(x => component.core.createDataType(x.getReturnType)).orNull
  }

  def retrieveModelJavaAction(name: String): Option[ModelJavaAction]= {
    // The model store's Java actions are copied into a fresh Scala map on every call, so each
    // lookup pays for that conversion.
    val actionsByName = modelStore.getJavaActions.toMap
    actionsByName
      .get(name)
      .orElse {
        // A missing name is logged as an error and then reported as None, so callers need not log
        // it again.
        logger.error("Java action with name '%s' not found.".format(name))
        None
      }
  }

  def createCommitActions(context: Context, mxObjects: java.util.List[IDravivoObject]): java.lang.Iterable[CommitAction] =
    // A query timeout of 0 is passed here, and that is also what the shorter delete overload uses.
    this.createCommitActions(context, mxObjects, 0)

  def createCommitActions(context: Context, mxObjects: java.util.List[IDravivoObject], queryTimout: Int): java.lang.Iterable[CommitAction] =
    // The form Java callers (InternalCore) reach, without auto-committing objects.
    this.createCommitActions(context, mxObjects, queryTimout, Set.empty[IDravivoObject])

  def createCommitActions(context: Context, mxObjects: java.util.List[IDravivoObject], queryTimout: Int, autoCommittingObjects: Set[IDravivoObject]): java.lang.Iterable[CommitAction] = {
    require(context != null, "Context should not be null")
    require(mxObjects != null, "MxObjects should not be null")

    // The set union removes duplicates, but it drops the list's order. Auto-committing objects are
    // committed as well.
    val objectsToCommit = (mxObjects.toSet ++ autoCommittingObjects).toList
    // Only an object from the caller's own list becomes the current identifier; auto-committing
    // objects alone never set it.
    if (objectsToCommit.nonEmpty && mxObjects.nonEmpty) {
      context.setCurrentIdentifier(mxObjects(0).getId)
    }
    // One CommitAction is made per object type, and the order of groups is not defined. For
    // example, with a of type X, b of type Y and auto-committing c of type X, the X action commits
    // [a, c] and the Y action commits [b].
    val commitActions = objectsToCommit.groupBy(x => x.getType).map(groupOfObjects => {
      val commitAction = new CommitAction(component, context, groupOfObjects._2, queryTimout, autoCommittingObjects)
      // Auto-committing objects are removed from the event objects. In the example above, the X
      // action's event objects are only [a].
      commitAction.setEventObjects((groupOfObjects._2.toSet -- autoCommittingObjects).toList)
      commitAction
    })
    asJavaIterable(commitActions)
  }

  def createCreateAction(context: Context, entityName: String, schemeManager: SchemeManager) = {
    require(context != null, "Context should not be null")
    require(entityName != null, "Entity name should not be null")

    // Unlike the other object actions, this one leaves the context's current identifier untouched,
    // because no object exists yet.
    new CreateAction(context, entityName, schemeManager)
  }

  def createChangeAction(context: Context, mxObject: IDravivoObject, changes: java.util.Map[String, String]) = {
    require(context != null, "Context should not be null")
    require(mxObject != null, "MxObject should not be null")
    require(changes != null, "Changes should not be null")

    context.setCurrentIdentifier(mxObject.getId)
    // Throws ClassCastException for any IDravivoObject that is not a DravivoObject. The current
    // identifier is already set by then.
    val changeAction = new ChangeAction(context, mxObject.asInstanceOf[DravivoObject], changes)
    // Only the changed object is registered as the event object.
    changeAction.setEventObjects(List(mxObject))
    changeAction
  }

  def createRollbackAction(context: Context, mxObject: IDravivoObject) = {
    require(context != null, "Context should not be null")
    require(mxObject != null, "MxObject should not be null")

    // Sets the current identifier before the action is built, as the change action does.
    context.setCurrentIdentifier(mxObject.getId)
    val rollbackAction = new RollbackAction(context, mxObject, component.core)
    rollbackAction.setEventObjects(List(mxObject))
    rollbackAction

  }

  def createDeleteActions(context: IContext, mxObjects: java.util.List[IDravivoObject], useDeleteBehavior: Boolean): java.util.List[DeleteAction] =
  // The default query timeout is 0.
  this.createDeleteActions(context, mxObjects, useDeleteBehavior, 0)

  /**
   * Unlike commit, this does not remove duplicates: each listed object, repeats included, stays in
   * its type group and is an event object. An empty list gives an empty result and leaves the
   * current identifier unchanged.
   */
  def createDeleteActions(context: IContext, mxObjects: java.util.List[IDravivoObject], useDeleteBehavior: Boolean, queryTimeout: Int): java.util.List[DeleteAction] = {
    require(context != null, "Context should not be null")
    require(mxObjects != null, "MxObjects should not be null")

    if (mxObjects.size() > 0) {
      context.setCurrentIdentifier(mxObjects(0).getId)
    }

    // Objects are grouped by type, so there is one DeleteAction per type, and the order of groups
    // is not defined.
    val deleteActions = mxObjects.groupBy(x => x.getType).map(groupOfObjects => {
      val deleteAction = new DeleteAction(context, groupOfObjects._2, useDeleteBehavior, queryTimeout)
      deleteAction.setEventObjects(groupOfObjects._2)
      deleteAction
    })

    // The per-type map of actions is copied into a Java list for Java callers.
    seqAsJavaList(deleteActions.toList)
  }

  def createRetrieveIdAction(context: Context, id: IDravivoIdentifier): RetrieveIdAction = {
    require(context != null, "Context should not be null")
    require(id != null, "Id should not be null")

    new RetrieveIdAction(component, context, id)
  }

  def createRetrieveByIdWithSchemaAction(context: Context, id: IDravivoIdentifier, schema: IRetrievalSchema): RetrieveByIdWithSchemaAction = {
    require(context != null, "Context should not be null")
    require(id != null, "Id should not be null")
    require(schema != null, "Schema should not be null")

    new RetrieveByIdWithSchemaAction(context, id, schema, component.core, component.schemeManager)
  }

  def createRetrieveIdListAction(context: Context, ids: java.util.List[IDravivoIdentifier], amount: Int, offset: Int, sort: java.util.Map[String, String]): RetrieveIdListAction = {
    require(context != null, "Context should not be null")
    require(ids != null, "Ids should not be null")
    require(sort != null, "Sort should not be null")

    new RetrieveIdListAction(component, context, ids, amount, offset, sort)
  }

  /**
   * Nothing is checked here. A null entity becomes None through Option, so callers may leave it
   * out.
   */
  def createRetrieveByPathAction(context: Context, mxObject: IDravivoObject, path: String, entity: String, isSelfReferenceChild: Boolean) =
    new RetrieveByPathAction(context, mxObject, path, Option(entity), isSelfReferenceChild)

  def createRetrieveXPathAction(context: Context, xpath: String, amount: Int, offset: Int, sort: java.util.Map[String, String], depth: Int, timeout: Int): RetrieveXPathAction = {
    require(context != null, "Context should not be null")
    require(xpath != null, "XPath should not be null")
    require(sort != null, "Sort should not be null")

    new RetrieveXPathAction(context, xpath, amount, offset, sort, depth, timeout)
  }

  def createRetrieveXPathRawAction(context: Context, xpath: String, amount: Int, offset: Int, sort: java.util.Map[String, String], depth: Int): RetrieveXPathRawAction = {
    require(context != null, "Context should not be null")
    require(xpath != null, "XPath should not be null")
    require(sort != null, "Sort should not be null")

    // This overload takes no timeout from the caller and always passes 0.
    new RetrieveXPathRawAction(context, xpath, amount, offset, sort, depth, 0)
  }

  def createRetrieveXPathSchemaRawAction(context: Context, xpath: String, shouldRetrieveCount: Boolean,
                                         retrievalSchema: IRetrievalSchema, offset: Int,
                                         amount: Int, sort: java.util.Map[String, String]): RetrieveXPathSchemaRawAction = {
    require(context != null, "Context should not be null")
    require(xpath != null, "XPath should not be null")
    require(sort != null, "Sort should not be null")

    // This overload checks sort but not retrievalSchema; the shorter overload below checks the
    // schema instead. The fourth argument is fixed at false.
    new RetrieveXPathSchemaRawAction(context, xpath, shouldRetrieveCount, false, retrievalSchema, offset, amount, sort)
  }

  def createRetrieveXPathSchemaRawAction(context: Context, xpath: String, shouldRetrieveCount: Boolean,
                                         retrievalSchema: IRetrievalSchema): RetrieveXPathSchemaRawAction = {
    require(context != null, "Context should not be null")
    require(xpath != null, "XPath should not be null")
    require(retrievalSchema != null, "Retrieval schema should not be null")

    // Offset, amount and sort are not given here, so the action's own constructor decides them.
    new RetrieveXPathSchemaRawAction(context, xpath, shouldRetrieveCount, false, retrievalSchema)
  }

  def createRetrieveXPathSchemaAction(context: Context, xpath: String, shouldRetrieveCount: Boolean,
                                      retrievalSchema: IRetrievalSchema, offset: Int, amount: Int, sort: java.util.Map[String, String]): RetrieveXPathSchemaAction = {
    require(context != null, "Context should not be null")
    require(xpath != null, "XPath should not be null")
    require(sort != null, "Sort should not be null")

    // Like the raw variant, this checks sort but not the schema and fixes the fourth argument at
    // false.
    new RetrieveXPathSchemaAction(context, xpath, shouldRetrieveCount, false, retrievalSchema, offset, amount, sort)
  }

  def createRetrieveXPathSchemaAction(context: Context, xpath: String, retrievalSchema: IRetrievalSchema,
                                      shouldRetrieveCount: Boolean, disableSecurity: Boolean): RetrieveXPathSchemaAction = {
    require(context != null, "Context should not be null")
    require(xpath != null, "XPath should not be null")
    require(retrievalSchema != null, "Retrieval schema should not be null")

    // Unlike the paged overload, this one lets the caller pass disableSecurity through.
    new RetrieveXPathSchemaAction(context, xpath, retrievalSchema, shouldRetrieveCount, disableSecurity)
  }

  def createRetrieveOQLDataTableAction(context: Context, oqlQuery: String, amount: Int, offset: Int): RetrieveOQLDataTableAction = {
    require(context != null, "Context should not be null")
    require(oqlQuery != null, "Oql query should not be null")

    new RetrieveOQLDataTableAction(context, oqlQuery, amount, offset)
  }

  /**
   * Takes a prepared IGetRequest instead of a query string with amount and offset.
   */
  def createRetrieveOQLDataTableAction(context: Context, oqlRequest: IGetRequest): RetrieveOQLDataTableAction = {
    require(context != null, "Context should not be null")
    require(oqlRequest != null, "Oql request should not be null")

    new RetrieveOQLDataTableAction(context, oqlRequest)
  }

  def createRetrieveXPathAggregateActionDecimal(context: Context, xpath: String): RetrieveXPathAggregateActionDecimal = {
    require(context != null, "Context should not be null")
    require(xpath != null, "XPath should not be null")

    // The aggregate actions for decimal, long and double results differ only in result type, and
    // each one is handed the component's connection bus.
    new RetrieveXPathAggregateActionDecimal(context, xpath, component.connectionBus)
  }

  def createRetrieveXPathAggregateActionLong(context: Context, xpath: String): RetrieveXPathAggregateActionLong = {
    require(context != null, "Context should not be null")
    require(xpath != null, "XPath should not be null")

    new RetrieveXPathAggregateActionLong(context, xpath, component.connectionBus)
  }

  def createRetrieveXPathAggregateActionDouble(context: Context, xpath: String): RetrieveXPathAggregateActionDouble = {
    require(context != null, "Context should not be null")
    require(xpath != null, "XPath should not be null")

    new RetrieveXPathAggregateActionDouble(context, xpath, component.connectionBus)
  }

  def createRetrieveXPathAggregateActionSchema(context: Context, xpath: String, retrievalSchema: IRetrievalSchema, disableSecurity: Boolean): RetrieveXPathAggregateSchemaAction = {
    require(context != null, "Context should not be null")
    require(xpath != null, "XPath should not be null")
    require(retrievalSchema != null, "Retrieval schema should not be null")

    // The schema aggregate is the only aggregate built without the connection bus, and the
    // caller's disableSecurity flag is passed straight through.
    new RetrieveXPathAggregateSchemaAction(context, xpath, retrievalSchema, disableSecurity)
  }

}
