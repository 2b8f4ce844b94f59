/*
 * Builds and holds the services of the main runtime component, wiring each to this instance and to
 * the runtime, model stores and connection bus it is given. Most collaborators are created eagerly
 * as fields in declaration order, so a field may only use those declared above it. The scheme
 * manager and file document processor are mutable and set later. After construction, initialize
 * starts the connection bus, creates the file document processor and registers entity identifiers;
 * other methods pass DDL work to the connection bus and check administrator passwords.
 */
package com.dravivo.core.component.internal

import com.dravivo.core.action.ActionFactory
import com.dravivo.core.actionmanagement.{ActionManager, ActionRegistry}
import com.dravivo.core.cache.MxObjectCache
import com.dravivo.core.component._
import com.dravivo.core.conf.{Configuration, MxRuntimeConfiguration}
import com.dravivo.core.log.LogManagerConstants
import com.dravivo.core.objectmanagement.{SchemeManager, SchemeManagerImpl}
import com.dravivo.core.objectmanagement.member.DravivoHashString
import com.dravivo.core.session.{SessionFactory, SessionManager}
import com.dravivo.core.state.{SessionStateMonitoring, SessionStateStore}
import com.dravivo.core.state.internal.{InMemorySessionStateStoreAndMonitoring, SessionStateStoreFactory}
import com.dravivo.core.util.license.LicenseUtil
import com.dravivo.filedocumentprocessor.internal.FileDocumentProcessorImpl
import com.dravivo.filedocumentprocessor.FileDocumentProcessor
import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.AdminException
import com.dravivo.modelstorage.synchronization.Synchronization
import com.dravivo.modelstorage.{ComponentModelStore, ProjectModelStore}
import com.dravivo.modelstorage.i18n.I18NProcessor
import com.dravivo.modules.microflowengine.MicroflowEngineModule
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionRegistry
import com.dravivo.modules.microflowengine.debugger.Debugger
import com.dravivo.modules.microflowengine.debugger.internal.DebuggerImpl
import com.dravivo.modules.microflowengine.internal.MicroflowEngineModuleImpl
import com.dravivo.storage.StorageService
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBus
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.{CurrentSQLCommand, DatabaseSynchronizationInformation}
import java.util
import com.dravivo.systemwideinterfaces.core.IContext
import com.dravivo.systemwideinterfaces.SystemModuleConstants
import org.json.JSONObject
import scala.collection.JavaConverters._

class LocalComponentImpl(
  _runtime: MxRuntime,
  val _projectStore: ProjectModelStore,
  val _store: ComponentModelStore,
  _connectionBus: ConnectionBus,
  microflowActionRegistry: MicroflowActionRegistry,
  config: MxRuntimeConfiguration)
  extends LocalComponent with ConfigurationLogger {

  /**
   * The runtime accessor returns the constructor parameter, so it is usable even this early in
   * construction.
   */
  private val _configuration : Configuration = runtime.getConfiguration

  private val _actionRegistry : ActionRegistry = new ActionRegistry(_runtime)

  private val _core : ICore = new InternalCore(this)

  private val _licenseUtil : LicenseUtil = LicenseUtil.getInstance(_core)

  /**
   * actionRegistry is only non-null here because _actionRegistry is declared above; reordering
   * these fields would pass null.
   */
  private val _actionFactory : ActionFactory = new ActionFactory(this, actionRegistry)

  /**
   * The system session is created with this component before the scheme manager, microflow engine
   * and later fields are assigned.
   */
  private val _sessionManager : SessionManager = new SessionManager(this, configuration, SessionFactory.createSystemSession(this))

  /**
   * A var so initializeSchemeManager can replace it; this first instance is constructed but not
   * initialized here.
   */
  private var _schemeManager : SchemeManager = new SchemeManagerImpl(this)

  private val _microflowEngine : MicroflowEngineModuleImpl = new MicroflowEngineModuleImpl(this, microflowActionRegistry)

  /**
   * Depends on _microflowEngine being assigned above, through the microflowEngine accessor.
   */
  private val _debugger : DebuggerImpl = new DebuggerImpl(this, microflowEngine)

  private val _i18nModule: I18NProcessor = runtime.getI18NModule

  private val _actionManager : ActionManager = new ActionManager(this, config)

  private val _synchronization : Synchronization = new Synchronization(this)

  private val logger: ILogNode = runtime.getLogger(LogManagerConstants.CORE)

  /**
   * Stays null until initialize runs, so fileDocumentProcessor returns null before then.
   */
  private var _fileDocumentProcessor : FileDocumentProcessor = null

  /**
   * The factory's tuple is destructured into two fields, so the store and monitoring service come
   * from one factory call.
   */
  private val (_sessionStateStore : SessionStateStore, _monitoringService: SessionStateMonitoring) = {
    SessionStateStoreFactory(_runtime, this, config).toTuple
  }

  override def configuration : Configuration = _configuration

  override def actionRegistry : ActionRegistry = _actionRegistry

  override def core : ICore = _core

  override def licenseUtil : LicenseUtil = _licenseUtil

  override def actionFactory : ActionFactory = _actionFactory

  override def sessionManager : SessionManager = _sessionManager

  override def schemeManager : SchemeManager = _schemeManager

  override def sessionStateStore : SessionStateStore = _sessionStateStore

  override def monitoringService : SessionStateMonitoring = _monitoringService

  override def microflowEngine : MicroflowEngineModule = _microflowEngine

  override def debugger : Debugger = _debugger

  override def i18nModule: I18NProcessor = _i18nModule

  override def actionManager : ActionManager = _actionManager

  override def connectionBus : ConnectionBus = _connectionBus

  override def synchronization : Synchronization = _synchronization

  override def projectStore : ProjectModelStore = _projectStore

  override def store : ComponentModelStore = _store

  override def runtime : MxRuntime = _runtime

  override def fileDocumentProcessor : FileDocumentProcessor = _fileDocumentProcessor

  override def name: String = store.getComponentName

  override def isMainComponent: Boolean = true

  /**
   * Compares the component's model with the database, as MxRuntimeImpl does at start.
   */
  @deprecated
  override def validateDataStore: DatabaseSynchronizationInformation = connectionBus.validateLocalComponent(this)

  /**
   * Builds a fresh instance and initializes it; schemeManager returns this new one afterwards.
   */
  def initializeSchemeManager(): Unit = {
    _schemeManager = new SchemeManagerImpl(this)
    _schemeManager.initialize()
  }

  /**
   * Order matters: the connection bus must be initialized before its entity IDs are read for the
   * scheme manager.
   */
  def initialize(storageService: StorageService): Unit = {
    logConfiguration(logger, storageService, config.isClustered)
    initializeConnectionBus()
    _fileDocumentProcessor = new FileDocumentProcessorImpl(this, storageService)
    schemeManager.registerEntityIdentifiers(connectionBus.getEntityIdsByUUID)
  }

  private def initializeConnectionBus(): Unit = {
    try {
      connectionBus.initialize()
    }
    catch {
      // Any exception shuts the bus down before being wrapped, so a failed start does not leave it
      // half open.
      case e: Exception =>
        // Should we do this in case of a partial shutdown?
        rollbackConnectionBusInitialization()
        throw new AdminException("Initializing the ConnectionBus failed.", e)
    }
  }

  private def rollbackConnectionBusInitialization(): Unit = {
    connectionBus.shutdown()
  }

  /**
   * Returns the queries of the current synchronization information without parameters.
   */
  override def getDDLCommandList: util.List[String] = connectionBus.getDbSynchronizationInformation.getDeparameterizedQueries

  override def executeDDLCommands() {
    try {
      logger.debug("Executing DDL commands for component " + name + "...")
      connectionBus.executeDDLCommands(core)
      logger.debug("Finished executing DDL commands for component " + name)
    }
    catch {
      case e: Exception =>
        // Wraps every failure with a label and code 1, keeping the cause.
        throw new AdminException("Executing DDL commands for component " + name + " failed.", "Execute DDL commands", 1, e)
    }
  }

  override def getCurrentDDLCommand: CurrentSQLCommand = connectionBus.getCurrentDDLCommand

  override def createSystemContext: IContext = core.createSystemContext

  /**
   * Skipped entirely in development mode; elsewhere any user with the administrator role and
   * password "1" stops startup.
   */
  override def checkAdmin1Password() {
    if (!configuration.isInDevelopment) {
      try {
        val adminRole = configuration.getAdminUserRoleName
        val context = sessionManager.createSystemContext
        // The format arguments are escaped into the XPath, selecting users whose role name equals
        // the configured admin role.
        val admin_users = core.retrieveXPathQueryEscaped(context, "//%s[%s/%s/%s='%s']",
          SystemModuleConstants.USER, SystemModuleConstants.USER_ROLES, SystemModuleConstants.USER_ROLE, SystemModuleConstants.USER_ROLE_NAME, adminRole)
        // Names of the admin users whose password is "1"
        val admin1users = admin_users.asScala
          .filter { adminUser =>
            // The password member is cast to DravivoHashString, so the check compares "1" against
            // the stored hash.
            val user_password = adminUser.getMember(context, SystemModuleConstants.USER_PASSWORD).asInstanceOf[DravivoHashString]
            user_password.verifyValue(context, "1")
          }
          .map(user => user.getMember(context, SystemModuleConstants.USER_NAME).parseValueToString(context))
        // The error carries code 5 and a JSON object whose "users" array lists the offending
        // names.
        if (!admin1users.isEmpty) {
          val errortxt = "Using password '1' for a user with administrator user roles is not allowed. The following admin users have password 1: [" + admin1users.mkString(",") + "]"
          logger.error(errortxt)
          val feedback: JSONObject = new JSONObject()
          feedback.put("users", admin1users.asJava)
          throw new AdminException(errortxt, 5, feedback)
        }
      }
      catch {
        // Only CoreException is rewrapped here; other exceptions propagate unchanged.
        case e: com.dravivo.core.CoreException => throw new AdminException("An error occurred during administrator/1 password check", e)
      }
    }
  }

  override def mxObjectCache: MxObjectCache = {
    // When clustered, the state store has no in-memory cache, so access is refused.
    if (config.isClustered)
      throw new UnsupportedOperationException("In memory state storage is not supported when elasticity is enabled.")
    // The cast relies on the store being the in-memory implementation whenever clustering is off.
    sessionStateStore.asInstanceOf[InMemorySessionStateStoreAndMonitoring].mxObjectCache
  }
}
