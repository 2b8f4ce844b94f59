/*
 * Builds the action objects the component runs: reflective Java actions found by name in the
 * action registry, microflows from the model store, and commit, delete, retrieve, create, change
 * and rollback actions. Most factories check their arguments with require, which throws
 * IllegalArgumentException, before calling a constructor. Reflective creation picks a class from
 * the registry, then passes the caller's arguments through convertArgument so that Integer and
 * Long values fit Double or Long constructor parameters. The commit and delete factories first set
 * the context's current identifier to the first object's id, then build one action per entity
 * type. Lookups of Java action metadata all go through findJavaAction, which logs an error and
 * yields None for unknown names.
 */
package com.dravivo

import com.dravivo.core.action.user._
import com.dravivo.core.actionmanagement.ActionRegistry
import com.dravivo.core.component.LocalComponent
import com.dravivo.core.objectmanagement.{IdentifierPool, DravivoObject, SchemeManager}
import com.dravivo.core.{CoreRuntimeException}
import com.dravivo.logging.ILogNode
import com.dravivo.model.javaactions.ModelJavaAction
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest
import com.dravivo.systemwideinterfaces.core._
import org.json.JSONObject

import java.util
import scala.collection.JavaConversions._

class UserActionFactory(component: LocalComponent, actionRegistry: ActionRegistry) {
  /**
   * Created once per factory; findJavaAction writes its not-found errors here through getLogger3.
   */
  private val logger: ILogNode = component.core.getLogger(CacheLogKeys.userActionLogNode)

  def getLogger3() = {
    logger
  }

  /**
   * The store is read once at construction, and createActionOrMicroflow and the Java action
   * lookups use this same instance from then on.
   */
  private final val modelStore = component.store()

  def getModelStore() = {
    modelStore
  }

  /**
   * The registry maps the name to a class. The name itself, not the class name, is what ends up in
   * the action's meta info.
   */
  def createUserAction(context: IContext, s: String, os: Array[AnyRef]): UserAction[_] = {
    val cls = actionRegistry.getUserActionClass(s)
    instantiateUserAction(context, cls, s, os)
  }

  def createAuthenticateAction(systemContext: SystemContext, user: IUser, password: String): AuthenticateAction = {
    require(systemContext != null, "Context should not be null")
    require(user != null, "User should not be null")
    require(password != null, "Password should not be null")
    new AuthenticateAction(systemContext, user, password)
  }

  def createLoginAction(map: util.Map[String, _]): LoginAction = {
    // The system context comes from the runtime's main component core, not from this factory's
    // component.
    new LoginAction(component.runtime.getMainComponent.core.createSystemContext, map)
  }

  /**
   * Only the first public constructor is used. If there is none, constructors(0) throws
   * ArrayIndexOutOfBoundsException outside the try, so that error is not wrapped. zip cuts to the
   * shorter side: extra arguments are dropped silently, and missing ones make newInstance fail
   * inside the try. For example, parameter types (Double, Long, String) with arguments (Integer 3,
   * Integer 4, "x") become (3.0, 4L, "x").
   */
  private def instantiateUserAction(context: IContext, c: Class[_], s: String, os: Array[AnyRef]): UserAction[_] = {
    val constructors = c.getConstructors
    // The first constructor found will be used, because Java reflection does not guarantee a certain order.
    val objects = constructors(0).getParameterTypes
      .zip(os)
      .map(convertArgument)
    try {
      // Because of erasure the cast only checks for UserAction. A class that is not a UserAction
      // fails here with ClassCastException, which the catch below wraps.
      val userAction = constructors(0).newInstance(objects: _*).asInstanceOf[UserAction[AnyRef]]
      userAction.setMetaInfo(new JSONObject()
        .put("type", "JavaAction")
        .put("name", s)
      )
      userAction
    } catch {
      case e: Exception =>
        // Reflection failures, constructor exceptions and cast failures all leave as a
        // CoreRuntimeException named after the class's simple name.
        throw new CoreRuntimeException(
          "An error occurred while instantiating action '%s'".format(c.getSimpleName),
          e
        )
    }
  }

  /**
   * A microflow with the same name wins over a Java action. Only names missing from the store's
   * microflow map reach the registry, which fails for unknown names.
   */
  def createActionOrMicroflow(context: IContext, s: String, os: Array[AnyRef]): UserAction[_ >: AnyRef] = {
    if (getModelStore.getMicroflows.containsKey(s)) {
      component.microflowEngine.createMicroflow(context, s, true, os)
    } else {
      createUserAction(context, s, os).asInstanceOf[UserAction[_ >: AnyRef]]
    }
  }

  /**
   * Returns a map from parameter name to data type, converted to java.util.Map implicitly. An
   * unknown name gives an empty map and an error in the log. If two parameters share a name, the
   * later one wins.
   */
  def getJavaActionParameters(s: String): util.Map[String, IDataType] = {
    def toParameterPair(parameter: com.dravivo.model.javaactions.ModelJavaActionParameter) = {
      parameter.getName -> component.core.createDataType(parameter.getType)
    }

    val javaAction = findJavaAction(s)
    val javaActions = getModelStore.getJavaActions.toMap
    val options = javaAction.map(a =>
      a.getParameters.map(p => toParameterPair(p))
    )
    options.map(a => a.toMap)
      .getOrElse(Map())
  }

  /**
   * Returns null, not an exception, when no Java action has that name; the error is still logged.
   */
  def getJavaActionReturnType(s: String): IDataType = {
    val javaAction = findJavaAction(s)
    javaAction
      .map(a => component.core.createDataType(a.getReturnType))
      .orNull
  }

  def findJavaAction(s: String): Option[ModelJavaAction] = {
    val javaActions: java.util.Map[String, ModelJavaAction] = getModelStore.getJavaActions
    // The Java map is copied into a Scala map on every call. The orElse block runs only when the
    // name is missing, so the error is logged exactly then.
    val javaAction = javaActions.toMap.get(s).orElse({
      getLogger3().error("Java action with name '%s' not found.".format(s))
      None
    })
    javaAction
  }

  def createCommitActions(systemContext: SystemContext, list: util.List[IDravivoObject]): java.lang.Iterable[CommitAction] = {
    // Batch index 0 marks the unbatched case; the batched variant passes its index straight to
    // every CommitAction.
    createCommitActionsBatched(systemContext, list, 0)
  }

  def createCommitActionsBatched(systemContext: SystemContext, list: util.List[IDravivoObject], i: Int): java.lang.Iterable[CommitAction] = {
    require(systemContext != null, "Context should not be null")
    require(list != null, "MxObjects should not be null")
    // Only a non-empty list sets the current identifier, to the first object's id; an empty list
    // leaves the context unchanged and yields an empty iterable.
    if (list.size > 0) {
      systemContext.setCurrentIdentifier(list.head.getId)
    }
    // One commit action per entity type
    val iterable = for ((_, value) <- list.groupBy(m => m.getType)) yield {
      // The constructor gets the group as an immutable Scala list, while setEventObjects gets the
      // grouped collection itself.
      val commitAction = new CommitAction(component, systemContext, value.toList, i)
      commitAction.setEventObjects(value)
      commitAction
    }
    iterable
  }

  /**
   * Same grouping and identifier rules as createCommitActionsBatched; b and i pass unchanged to
   * every DeleteAction.
   */
  def createDeleteActionsBatched(context: IContext, list: util.List[IDravivoObject], b: Boolean, i: Int): java.lang.Iterable[DeleteAction] = {
    require(context != null, "Context should not be null")
    require(list != null, "MxObjects should not be null")
    if (list.size > 0) {
      context.setCurrentIdentifier(list.head.getId)
    }
    // One delete action per entity type
    val iterable = for ((_, value) <- list.groupBy(m => m.getType)) yield {
      val deleteAction = new DeleteAction(context, value, b, i)
      deleteAction.setEventObjects(value)
      deleteAction
    }
    iterable
  }

  def createDeleteActions(context: IContext, list: util.List[IDravivoObject], b: Boolean): java.lang.Iterable[DeleteAction] = {
    createDeleteActionsBatched(context, list, b, 0)
  }

  /**
   * The action gets both the component and its shared object cache.
   */
  def createRetrieveIdAction(systemContext: SystemContext, identifier: IDravivoIdentifier): RetrieveIdAction = {
    require(systemContext != null, "Context should not be null")
    require(identifier != null, "Id should not be null")
    new RetrieveIdAction(
      component,
      systemContext,
      identifier,
      component.mxObjectCache
    )
  }

  def createRetrieveByIdWithSchemaAction(systemContext: SystemContext, identifier: IDravivoIdentifier, schema: IRetrievalSchema): RetrieveByIdWithSchemaAction = {
    require(systemContext != null, "Context should not be null")
    require(identifier != null, "Id should not be null")
    require(schema != null, "Schema should not be null")
    new RetrieveByIdWithSchemaAction(
      systemContext,
      identifier,
      schema,
      component.core,
      component.mxObjectCache,
      component.schemeManager
    )
  }

  def createRetrieveIdListAction(
                                  systemContext: SystemContext,
                                  identifiers: util.List[IDravivoIdentifier],
                                  offset: Int,
                                  limit: Int,
                                  sort: util.Map[String, String]
                                ): RetrieveIdListAction = {
    require(systemContext != null, "Context should not be null")
    require(identifiers != null, "Ids should not be null")
    require(sort != null, "Sort should not be null")
    // Only the references are checked; offset and limit reach the action without any range check.
    new RetrieveIdListAction(component, systemContext, identifiers, offset, limit, sort, component.mxObjectCache)
  }

  def createRetrieveByPathAction(systemContext: SystemContext, dravivoObject: IDravivoObject, s: String): RetrieveByPathAction =
    // Same as the flagged variant with the flag set to false.
    createRetrieveByPathActionWithFlag(systemContext, dravivoObject, s, false)

  def createRetrieveByPathActionWithFlag(systemContext: SystemContext, dravivoObject: IDravivoObject, s: String, b: Boolean): RetrieveByPathAction = {
    // Unlike most factories here, this one performs no null checks.
    new RetrieveByPathAction(systemContext, dravivoObject, s, b)
  }

  def createRetrieveXPathAction(systemContext: SystemContext, xPath: String, limit: Int, offset: Int, sort: util.Map[String, String], depth: Int, accessSize: Int): RetrieveXPathAction = {
    require(systemContext != null, "Context should not be null")
    require(xPath != null, "XPath should not be null")
    require(sort != null, "Sort should not be null")
    new RetrieveXPathAction(systemContext, xPath, limit, offset, sort, depth, accessSize)
  }

  def createRetrieveXPathRawAction(systemContext: SystemContext, xPath: String, limit: Int, offset: Int, sort: util.Map[String, String], accessSize: Int): RetrieveXPathRawAction = {
    require(systemContext != null, "Context should not be null")
    require(xPath != null, "XPath should not be null")
    require(sort != null, "Sort should not be null")
    // The trailing argument is fixed at 0.
    new RetrieveXPathRawAction(systemContext, xPath, limit, offset, sort, accessSize, 0)
  }

  def createRetrieveXPathSchemaRawAction(systemContext: SystemContext, s: String, b: Boolean, retrievalSchema: IRetrievalSchema, offset: Int, limit: Int, sortParams: util.Map[String, String]) = {
    require(systemContext != null, "Context should not be null")
    require(s != null, "XPath should not be null")
    require(sortParams != null, "Sort should not be null")
    // The fourth constructor argument is fixed at false; the caller's b goes in third.
    new RetrieveXPathSchemaRawAction(systemContext, s, b, false, retrievalSchema, offset, limit, sortParams)
  }

  def createRetrieveXPathSchemaRawActionDefault(systemContext: SystemContext, s: String, b: Boolean, retrievalSchema: IRetrievalSchema) = {
    require(systemContext != null, "Context should not be null")
    require(s != null, "XPath should not be null")
    require(retrievalSchema != null, "Retrieval schema should not be null")
    new RetrieveXPathSchemaRawAction(systemContext, s, b, false, retrievalSchema)
  }

  def createRetrieveXPathSchemaAction(systemContext: SystemContext, s: String, b: Boolean, retrievalSchema: IRetrievalSchema, offset: Int, limit: Int, sortParams: util.Map[String, String]): RetrieveXPathSchemaAction = {
    require(systemContext != null, "Context should not be null")
    require(s != null, "XPath should not be null")
    require(sortParams != null, "Sort should not be null")
    new RetrieveXPathSchemaAction(systemContext, s, b, false, retrievalSchema, offset, limit, sortParams)
  }

  def createRetrieveXPathSchemaActionWithFlags(systemContext: SystemContext, s: String, retrievalSchema: IRetrievalSchema,
                                               firstFlag: Boolean, secondFlag: Boolean): RetrieveXPathSchemaAction = {
    require(systemContext != null, "Context should not be null")
    require(s != null, "XPath should not be null")
    require(retrievalSchema != null, "Retrieval schema should not be null")
    // The two flags keep the caller's order.
    new RetrieveXPathSchemaAction(systemContext, s, retrievalSchema, firstFlag, secondFlag)
  }

  def createRetrieveOQLDataTableAction(systemContext: SystemContext, s: String, limit: Int, offset: Int) = {
    require(systemContext != null, "Context should not be null")
    require(s != null, "Oql query should not be null")
    new RetrieveOQLDataTableAction(systemContext, s, limit, offset)
  }

  def createRetrieveOQLDataTableActionFromRequest(systemContext: SystemContext, getRequest: IGetRequest) = {
    require(systemContext != null, "Context should not be null")
    require(getRequest != null, "Oql request should not be null")
    new RetrieveOQLDataTableAction(systemContext, getRequest)
  }

  def createRetrieveXPathAggregateAction(systemContext: SystemContext, s: String) = {
    require(systemContext != null, "Context should not be null")
    require(s != null, "XPath should not be null")
    new RetrieveXPathAggregateAction(systemContext, s)
  }

  def createRetrieveXPathAggregateActionDouble(systemContext: SystemContext, s: String) = {
    require(systemContext != null, "Context should not be null")
    require(s != null, "XPath should not be null")
    new RetrieveXPathAggregateActionDouble(systemContext, s)
  }

  def createRetrieveXPathAggregateSchemaAction(systemContext: SystemContext, s: String, retrievalSchema: IRetrievalSchema, b: Boolean) = {
    require(systemContext != null, "Context should not be null")
    require(s != null, "XPath should not be null")
    require(retrievalSchema != null, "Retrieval schema should not be null")
    new RetrieveXPathAggregateSchemaAction(systemContext, s, retrievalSchema, b)
  }

  /**
   * Widens boxed integral values so they fit a Double parameter: Integer 5 becomes 5.0 and Long 7
   * becomes 7.0. Longs above 2^53 can lose precision. Anything else, including null, is returned
   * unchanged.
   */
  private def toDoubleIfNumeric(o: AnyRef): AnyRef = {
    o match {
      case jInt: java.lang.Integer => jInt.doubleValue.asInstanceOf[java.lang.Double]
      case jLong: java.lang.Long => jLong.doubleValue.asInstanceOf[java.lang.Double]
      case _ => o
    }
  }

  /**
   * Only Integer is widened, so Integer 4 becomes Long 4. Short, Byte and all other values pass
   * through unchanged.
   */
  private def toLongIfInteger(o: AnyRef): AnyRef = {
    o match {
      case jInt: java.lang.Integer => jInt.longValue.asInstanceOf[java.lang.Long]
      case _ => o
    }
  }

  /**
   * Matches only the boxed classes by exact equality. Constructor parameters of primitive double
   * or long type do not match, so their arguments are passed through unconverted.
   */
  protected def convertArgument(tuple: Tuple2[Class[_], AnyRef]): AnyRef = {
    val clz = tuple._1
    val o = tuple._2
    if (classOf[java.lang.Double] == clz) {
      toDoubleIfNumeric(o)
    } else if (classOf[java.lang.Long] == clz) {
      toLongIfInteger(o)
    } else {
      o
    }
  }

  def createCreateAction(systemContext: SystemContext, s: String, schemeManager: SchemeManager, identifierPool: IdentifierPool): CreateAction = {
    require(systemContext != null, "Context should not be null")
    require(s != null, "Entity name should not be null")
    // The user-limit check runs only when the new entity is the system user entity or a subtype of
    // it, and the session is neither a system session nor an anonymous user. It runs before the
    // action is built.
    if (
      component.core.isSubClassOf(com.dravivo.systemwideinterfaces.SystemModuleConstants.USER, s)
        && !systemContext.getSession.isSystemSession
        && !systemContext.getSession.getUser.isAnonymous
    ) {
      component.licenseUtil.checkUserLimitations(false, true)
    }
    new CreateAction(systemContext, s, schemeManager, identifierPool)
  }

  def createChangeAction(systemContext: SystemContext, dravivoObject: IDravivoObject, changes: util.Map[String, String]): ChangeAction = {
    require(systemContext != null, "Context should not be null")
    require(dravivoObject != null, "MxObject should not be null")
    require(changes != null, "Changes should not be null")
    // The current identifier is set before the cast, so the context is already updated if the cast
    // throws.
    systemContext.setCurrentIdentifier(dravivoObject.getId)
    // The cast throws ClassCastException for IDravivoObject implementations other than
    // DravivoObject.
    val changeAction = new ChangeAction(systemContext, dravivoObject.asInstanceOf[DravivoObject], changes)
    // The event objects are a single-element list holding the changed object.
    changeAction.setEventObjects(List(dravivoObject))
    changeAction
  }

  def createRollbackAction(systemContext: SystemContext, dravivoObject: IDravivoObject): RollbackAction = {
    require(systemContext != null, "Context should not be null")
    require(dravivoObject != null, "MxObject should not be null")
    systemContext.setCurrentIdentifier(dravivoObject.getId)
    // No cast is needed here; the action takes the interface type together with the shared object
    // cache.
    val rollbackAction = new RollbackAction(systemContext, dravivoObject, component.mxObjectCache)
    rollbackAction.setEventObjects(List(dravivoObject))
    rollbackAction
  }
}
