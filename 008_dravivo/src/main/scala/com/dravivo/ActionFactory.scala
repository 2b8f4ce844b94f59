/*
 * Builds and configures the action objects that the runtime's callers use for authentication,
 * login, named user actions, and object create, change, commit, rollback, delete and retrieve
 * operations. A named action becomes a microflow when the model store has a microflow of that
 * name. Otherwise its class comes from the registry and is instantiated by reflection, with
 * integral arguments widened to the constructor's boxed numeric types. Most factory methods reject
 * null inputs with require, and those that take objects first set the session's current
 * identifier. Commit and delete split their input by object type and return one action per type,
 * while Java action signatures are read from the component's model store.
 */
package com.dravivo

import com.dravivo.core.action.user._
import com.dravivo.core.actionmanagement.ActionRegistry
import com.dravivo.core.component.LocalComponent
import com.dravivo.core.objectmanagement.{IdentifierPool, DravivoObject, SchemeManager}
import com.dravivo.logging.ILogNode
import com.dravivo.model.javaactions.{ModelJavaAction, ModelJavaActionParameter}
import com.dravivo.modelstorage.ComponentModelStore
import com.dravivo.systemwideinterfaces.SystemModuleConstants
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest
import com.dravivo.systemwideinterfaces.core._
import com.dravivo.{core => mx}
import org.json.JSONObject

import java.util

/**
 * Holds no mutable state of its own; everything it reads comes from the component, its model store
 * and the registry passed in.
 */
class ActionFactory(component: LocalComponent, registry: ActionRegistry) {
  /**
   * Only findJavaAction writes to this logger, when a Java action name is missing from the store.
   */
  val logger: ILogNode = component.core.getLogger(CacheLoggerNames.cache)
  val store: ComponentModelStore = component.store

  def createUserAction(context: IContext, name: String, arguments: Array[AnyRef]): UserAction[_] =
    instantiate(context, registry.getUserActionClass(name), name, arguments)

  /**
   * A null argument fails with IllegalArgumentException from require; the password's content is
   * not checked, so an empty string passes.
   */
  def authenticate(context: SessionContext, user: IUser, password: String): AuthenticateAction = {
    require(context != null, "Context should not be null")
    require(user != null, "User should not be null")
    require(password != null, "Password should not be null")
    new AuthenticateAction(context, user, password)
  }

  /**
   * Always runs under a fresh system context of the runtime's main component, not a caller
   * context; the request map is handed over unchanged.
   */
  def login(requestMap: util.Map[String, _]): LoginAction =
    new LoginAction(component.runtime.getMainComponent.core.createSystemContext, requestMap)

  /**
   * Only the first entry of getConstructors is used. If the class has no public constructor,
   * constructors(0) at the argument-building step throws ArrayIndexOutOfBoundsException outside
   * the try block, so it is not wrapped.
   */
  private def instantiate(context: IContext, actionClass: Class[_], name: String, arguments: Array[AnyRef]): UserAction[_] = {
    val constructors = actionClass.getConstructors
    // Integral arguments are widened to the boxed numeric type the constructor expects
    def toDouble(value: AnyRef): AnyRef = value match {
      // For example Integer 3 becomes Double 3.0 and Long 5 becomes 5.0; Double, null and any
      // other value pass through untouched.
      case i: java.lang.Integer => i.doubleValue().asInstanceOf[AnyRef]
      case l: java.lang.Long => l.doubleValue().asInstanceOf[AnyRef]
      case other => other
    }
    // Only Integer is widened here, so a Double given for a Long parameter reaches newInstance
    // unchanged and fails there.
    def toLong(value: AnyRef): AnyRef = value match {
      case i: java.lang.Integer => i.longValue().asInstanceOf[AnyRef]
      case other => other
    }
    // zip pairs parameter types with arguments by position and stops at the shorter one: extra
    // arguments are dropped, and too few leave a short array that makes newInstance fail. Example:
    // parameters (Double, String) with arguments (Integer 2, "x") give (2.0, "x").
    val args = constructors(0).getParameterTypes.zip(arguments).map { param =>
      val value = param._2
      param._1 match {
        // The match is exact class equality on the boxed types, so primitive double or long
        // parameters fall to the default case and get the value as given.
        case cls if cls == classOf[java.lang.Double] => toDouble(value)
        case cls if cls == classOf[java.lang.Long] => toLong(value)
        case _ => value
      }
    }

    try {
      // A wrong argument count or type, an exception from the constructor body, a class that is
      // not a UserAction, or a failure in setMetaInfo all surface as CoreRuntimeException. Its
      // message names the class's simple name, not the registry name.
      val userAction = constructors(0).newInstance(args: _*).asInstanceOf[UserAction[_]]
      // Meta info is {"type":"JavaAction","name":<registry name>}, recording the name the caller
      // asked for.
      userAction.setMetaInfo(new JSONObject().put("type", "JavaAction").put("name", name))
      userAction
    } catch {
      case e: Exception =>
        throw new mx.CoreRuntimeException(
          "An error occurred while instantiating action '%s'".format(actionClass.getSimpleName),
          e
        )
    }
  }

  /**
   * A microflow takes precedence over a Java action with the same name. The cast to the wider type
   * parameter is unchecked because of erasure.
   */
  def runAction(context: IContext, name: String, arguments: Array[AnyRef]) : UserAction[_ >: AnyRef] = {
    if (store.getMicroflows.containsKey(name)) {
      component.microflowEngine.createMicroflow(context, name, true, arguments: _*)
    } else {
      createUserAction(context, name, arguments).asInstanceOf[UserAction[_ >: AnyRef]]
    }
  }

  /**
   * Maps each parameter name to its data type. An unknown name gives an empty map and logs an
   * error through findJavaAction. toMap keeps the last entry for a repeated name and does not keep
   * declaration order.
   */
  def javaActionParameters(name: String): util.Map[String, IDataType] = {
    import scala.collection.JavaConversions._
    val javaAction = findJavaAction(name)
    store.getJavaActions.toMap
    val paramsOpt = javaAction.map(_.getParameters.map(
      (parameter: ModelJavaActionParameter) => parameter.getName -> component.core.createDataType(parameter.getType)))
    mapAsJavaMap(paramsOpt.map(_.toMap).getOrElse(Map()))
  }

  /**
   * Returns null rather than failing when the action is unknown; the miss is logged once per call.
   */
  def returnType(name: String): IDataType = {
    findJavaAction(name).map( (action: ModelJavaAction) => component.core.createDataType(action.getReturnType)).orNull
  }

  def findJavaAction(name: String): Option[ModelJavaAction] = {
    import scala.collection.JavaConversions._
    // The store's Java map is converted on every lookup, and a miss is logged before None is
    // returned, so callers need not log it again.
    store.getJavaActions.toMap.get(name).orElse {
      logger.error("Java action with name '%s' not found.".format(name))
      None
    }
  }

  def actionCommit(context: SessionContext, objects: util.List[IDravivoObject]): java.lang.Iterable[mx.action.user.CommitAction] = {
    // Uses connection index 0.
    actionCommit(context, objects, 0)
  }

  /**
   * An empty list sets no current identifier and yields an empty iterable. Otherwise only the
   * first object's id becomes current, even when several types are present.
   */
  def actionCommit(context: SessionContext, objects: util.List[IDravivoObject], connectionIndex: Int): java.lang.Iterable[mx.action.user.CommitAction] = {
    require(context != null, "Context should not be null")
    require(objects != null, "MxObjects should not be null")
    if (objects.size > 0) {
      context.setCurrentIdentifier(objects.get(0).getId)
    }
    import scala.collection.JavaConversions._
    asJavaIterable(
      for ((_, mxObjects) <- objects.groupBy(_.getType)) yield {
        // The action gets an immutable copy of the group, while its event objects are a Java view
        // of the group buffer.
        val commitAction = new mx.action.user.CommitAction(component, context, mxObjects.toList, connectionIndex)
        commitAction.setEventObjects(bufferAsJavaList(mxObjects))
        commitAction
      })
  }

  def actionCreate(context: SessionContext, entityName: String, schemeManager: SchemeManager, identifierPool: IdentifierPool): mx.action.user.CreateAction = {
    require(context != null, "Context should not be null")
    require(entityName != null, "Entity name should not be null")
    // Because && short-circuits, getSession.getUser is only reached for non-system sessions; the
    // license check runs only for non-anonymous users creating a USER subtype.
    if (component.core.isSubClassOf(SystemModuleConstants.USER, entityName) && !context.getSession.isSystemSession &&
        !context.getSession.getUser.isAnonymous) {
      component.licenseUtil.checkUserLimitations(false, true)
    }

    new mx.action.user.CreateAction(context, entityName, schemeManager, identifierPool)
  }

  def actionChange(context: SessionContext, obj: IDravivoObject, changes: util.Map[String, String]): mx.action.user.ChangeAction = {
    require(context != null, "Context should not be null")
    require(obj != null, "MxObject should not be null")
    require(changes != null, "Changes should not be null")
    // The current identifier is set before the action is built, so it points at this object even
    // if the cast below fails.
    context.setCurrentIdentifier(obj.getId)
    import scala.collection.JavaConversions._
    // The cast requires the concrete DravivoObject. Any other IDravivoObject implementation fails
    // here with a ClassCastException.
    val changeAction: mx.action.user.ChangeAction = new mx.action.user.ChangeAction(context, obj.asInstanceOf[DravivoObject], changes)
    changeAction.setEventObjects(seqAsJavaList(List(obj)))
    changeAction
  }

  def actionRollback(context: SessionContext, obj: IDravivoObject): mx.action.user.RollbackAction = {
    require(context != null, "Context should not be null")
    require(obj != null, "MxObject should not be null")
    context.setCurrentIdentifier(obj.getId)
    import scala.collection.JavaConversions._
    // Unlike actionChange, any IDravivoObject implementation is accepted; the shared object cache
    // is passed along.
    val rollbackAction: mx.action.user.RollbackAction = new mx.action.user.RollbackAction(context, obj, component.mxObjectCache)
    rollbackAction.setEventObjects(seqAsJavaList(List(obj)))
    rollbackAction
  }

  def actionDelete(context: IContext, collection: util.List[IDravivoObject], withEvents: Boolean, connectionIndex: Int): java.lang.Iterable[mx.action.user.DeleteAction] = {
    require(context != null, "Context should not be null")
    require(collection != null, "MxObjects should not be null")
    if (collection.size > 0) {
      context.setCurrentIdentifier(collection.get(0).getId)
    }
    import scala.collection.JavaConversions._
    // Grouped by type like actionCommit, but each action receives the Java view of the group
    // buffer itself, the same list that is set as its event objects.
    asJavaIterable(
      for ((_, objects) <- collection.groupBy(_.getType)) yield {
        val action = new mx.action.user.DeleteAction(context, bufferAsJavaList(objects), withEvents, connectionIndex)
        action.setEventObjects(bufferAsJavaList(objects))
        action
      })
  }

  def actionDelete(context: IContext, collection: util.List[IDravivoObject], withEvents: Boolean): java.lang.Iterable[mx.action.user.DeleteAction] = {
    // Uses connection index 0.
    actionDelete(context, collection, withEvents, 0)
  }

  def actionRetrieveById(context: SessionContext, identifier: IDravivoIdentifier): mx.action.user.RetrieveIdAction = {
    require(context != null, "Context should not be null")
    require(identifier != null, "Id should not be null")
    // Shares the component's object cache with the other retrieve actions built here.
    new mx.action.user.RetrieveIdAction(component, context, identifier, component.mxObjectCache)
  }

  def actionRetrieveByIdWithSchema(context: SessionContext, identifier: IDravivoIdentifier, schema: IRetrievalSchema): mx.action.user.RetrieveByIdWithSchemaAction = {
    require(context != null, "Context should not be null")
    require(identifier != null, "Id should not be null")
    require(schema != null, "Schema should not be null")
    new mx.action.user.RetrieveByIdWithSchemaAction(
      context,
      identifier,
      schema,
      component.core,
      component.mxObjectCache,
      component.schemeManager
    )
  }

  def actionRetrieveByIdList(
    context: SessionContext,
    identifiers: util.List[IDravivoIdentifier],
    offset: Int,
    limit: Int,
    sort: util.Map[String, String]
  ): mx.action.user.RetrieveIdListAction = {
    require(context != null, "Context should not be null")
    require(identifiers != null, "Ids should not be null")
    require(sort != null, "Sort should not be null")
    // offset, limit and the contents of sort are not checked here; an empty sort map passes.
    new mx.action.user.RetrieveIdListAction(component, context, identifiers, offset, limit, sort, component.mxObjectCache)
  }

  def actionRetrieveByAssociation(
    context: SessionContext,
    fromObject: IDravivoObject,
    association: String
  ): mx.action.user.RetrieveByPathAction = {
    // Defaults ignoreCache to false.
    actionRetrieveByAssociation(context, fromObject, association, false)
  }

  def actionRetrieveByAssociation(
    context: SessionContext,
    fromObject: IDravivoObject,
    association: String,
    ignoreCache: Boolean
  ): mx.action.user.RetrieveByPathAction = {
    // Unlike the other factory methods, no require checks run here, so nulls reach the action
    // constructor.
    new mx.action.user.RetrieveByPathAction(context, fromObject, association, ignoreCache)
  }

  def actionRetrieveXPath(
    context: SessionContext,
    xpathQuery: String,
    offset: Int,
    limit: Int,
    sort: util.Map[String, String],
    depth: Int,
    connectionIndex: Int
  ): mx.action.user.RetrieveXPathAction = {
    require(context != null, "Context should not be null")
    require(xpathQuery != null, "XPath should not be null")
    require(sort != null, "Sort should not be null")
    // The connection index is passed straight through, unlike the raw variant below.
    new mx.action.user.RetrieveXPathAction(context, xpathQuery, offset, limit, sort, depth, connectionIndex)
  }

  def actionRetrieveXPathRaw(
    context: SessionContext,
    xpathQuery: String,
    offset: Int,
    limit: Int,
    sort: util.Map[String, String],
    depth: Int
  ): mx.action.user.RetrieveXPathRawAction = {
    require(context != null, "Context should not be null")
    require(xpathQuery != null, "XPath should not be null")
    require(sort != null, "Sort should not be null")
    // Connection index is fixed at 0 and cannot be chosen by the caller.
    new mx.action.user.RetrieveXPathRawAction(context, xpathQuery, offset, limit, sort, depth, 0)
  }

  def actionRetrieveXPath(
    context: SessionContext,
    xpathQuery: String,
    auth: Boolean,
    retrievalSchema: IRetrievalSchema,
    offset: Int,
    limit: Int,
    sort: util.Map[String, String]
  ): mx.action.user.RetrieveXPathSchemaRawAction = {
    require(context != null, "Context should not be null")
    require(xpathQuery != null, "XPath should not be null")
    require(sort != null, "Sort should not be null")
    // The fourth constructor argument is fixed to false. retrievalSchema is not null-checked in
    // this paged overload, while the unpaged one requires it.
    new mx.action.user.RetrieveXPathSchemaRawAction(context, xpathQuery, auth, false, retrievalSchema, offset, limit, sort)
  }

  def actionRetrieveXPath(
    context: SessionContext,
    xpathQuery: String,
    auth: Boolean,
    retrievalSchema: IRetrievalSchema
  ): mx.action.user.RetrieveXPathSchemaRawAction = {
    require(context != null, "Context should not be null")
    require(xpathQuery != null, "XPath should not be null")
    require(retrievalSchema != null, "Retrieval schema should not be null")
    // Unpaged, unsorted variant of the schema retrieval above, and the only one of the two that
    // requires a non-null schema.
    new mx.action.user.RetrieveXPathSchemaRawAction(context, xpathQuery, auth, false, retrievalSchema)
  }

  def actionRetrieveXPathSchema(
    context: SessionContext,
    xpathQuery: String,
    auth: Boolean,
    schema: IRetrievalSchema,
    offset: Int,
    limit: Int,
    sort: util.Map[String, String]
  ): mx.action.user.RetrieveXPathSchemaAction = {
    require(context != null, "Context should not be null")
    require(xpathQuery != null, "XPath should not be null")
    require(sort != null, "Sort should not be null")
    // Same arguments as the paged raw overload, but it builds the non-raw schema action; schema is
    // not null-checked.
    new mx.action.user.RetrieveXPathSchemaAction(context, xpathQuery, auth, false, schema, offset, limit, sort)
  }

  def actionRetrieveXPath(
    context: SessionContext,
    xpathQuery: String,
    schema: IRetrievalSchema,
    auth: Boolean,
    debug: Boolean
  ): mx.action.user.RetrieveXPathSchemaAction = {
    require(context != null, "Context should not be null")
    require(xpathQuery != null, "XPath should not be null")
    require(schema != null, "Retrieval schema should not be null")
    // The schema comes before auth here, which keeps this overload apart from the four-parameter
    // raw one; debug is passed through unchanged.
    new mx.action.user.RetrieveXPathSchemaAction(context, xpathQuery, schema, auth, debug)
  }

  def actionExecuteOQLQuery(
    context: SessionContext,
    oqlQuery: String,
    offset: Int,
    limit: Int
  ): mx.action.user.RetrieveOQLDataTableAction = {
    require(context != null, "Context should not be null")
    require(oqlQuery != null, "Oql query should not be null")
    // Query text is passed as given; offset and limit are not checked here.
    new mx.action.user.RetrieveOQLDataTableAction(context, oqlQuery, offset, limit)
  }

  def actionExecuteOQLQuery(
    context: SessionContext,
    request: IGetRequest
  ): mx.action.user.RetrieveOQLDataTableAction = {
    require(context != null, "Context should not be null")
    require(request != null, "Oql request should not be null")
    // Takes a prepared get request instead of query text and paging values.
    new mx.action.user.RetrieveOQLDataTableAction(context, request)
  }

  def actionRetrieveXPathAggregate(
    context: SessionContext,
    xPathString: String
  ): mx.action.user.RetrieveXPathAggregateAction = {
    require(context != null, "Context should not be null")
    require(xPathString != null, "XPath should not be null")
    // Only context and path are checked; the aggregate kind is left to the action class.
    new mx.action.user.RetrieveXPathAggregateAction(context, xPathString)
  }

  def actionRetrieveXPathAggregateDouble(
    context: SessionContext,
    xPathString: String
  ): mx.action.user.RetrieveXPathAggregateActionDouble = {
    require(context != null, "Context should not be null")
    require(xPathString != null, "XPath should not be null")
    // Same checks as actionRetrieveXPathAggregate, differing only in the action class built.
    new mx.action.user.RetrieveXPathAggregateActionDouble(context, xPathString)
  }

  def actionRetrieveXPathAggregate(
    context: SessionContext,
    xpath: String,
    schema: IRetrievalSchema,
    auth: Boolean
  ): mx.action.user.RetrieveXPathAggregateSchemaAction = {
    require(context != null, "Context should not be null")
    require(xpath != null, "XPath should not be null")
    require(schema != null, "Retrieval schema should not be null")
    // All three of context, path and schema must be non-null; auth is passed through.
    new mx.action.user.RetrieveXPathAggregateSchemaAction(context, xpath, schema, auth)
  }
}
