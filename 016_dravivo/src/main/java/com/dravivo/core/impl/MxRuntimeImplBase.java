/*
 * Drives the runtime's lifecycle as an abstract base. initialize() registers admin actions and
 * sets CREATED. start() then walks through staged states (model load, core, connection bus,
 * optional schema upgrade, storage, license, modules, scheduling) and ends at RUNNING, and
 * shutdown() unwinds whatever the previous state reached. The volatile mystate field is shared by
 * every phase: start() checks it so a failed start can resume from the last completed stage, and
 * executeDDLCommands() rewinds it after creating a missing database. Pending schema changes live
 * in two sync-info fields read by start(), getDDLCommandList() and executeDDLCommands(), while a
 * set of weakly referenced execution contexts lets reloadModel() wait for running actions.
 */
package com.dravivo.core.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dravivo.core.action.ActionListenerFactory;
import com.dravivo.core.action.Context;
import com.dravivo.core.action.admin.monitoring.AboutAction;
import com.dravivo.core.action.admin.CacheStatisticsAction;
import com.dravivo.core.action.admin.monitoring.CheckHealthAction;
import com.dravivo.core.action.admin.CleanOrphanFilesAction;
import com.dravivo.core.action.admin.CreateAdminUserAction;
import com.dravivo.core.action.admin.ExecuteDDLCommandsAction;
import com.dravivo.core.action.admin.GetCurrentDDLCommandAction;
import com.dravivo.core.action.admin.monitoring.GetCurrentExecutions;
import com.dravivo.core.action.admin.GetDDLCommandsAction;
import com.dravivo.core.action.admin.GetLoggedInUserNamesAction;
import com.dravivo.core.action.admin.InterruptRequestAction;
import com.dravivo.core.action.admin.ReloadModelAction;
import com.dravivo.core.action.admin.RuntimeStatisticsAction;
import com.dravivo.core.action.admin.monitoring.RuntimeStatusAction;
import com.dravivo.core.action.admin.StartHsqldbGUIAction;
import com.dravivo.core.action.admin.UpdateAdminUserAction;
import com.dravivo.core.action.admin.UpdateConfigurationAction;
import com.dravivo.core.action.admin.debugger.DisableDebuggerAction;
import com.dravivo.core.action.admin.debugger.EnableDebuggerAction;
import com.dravivo.core.action.admin.debugger.GetDebuggerStatusAction;
import com.dravivo.core.action.admin.licensing.GetLicenseInfoAction;
import com.dravivo.core.action.admin.licensing.SetLicenseKeyAction;
import com.dravivo.core.action.system.ClusterLeaderManagementAction;
import com.dravivo.core.action.system.ExceptionHandler;
import com.dravivo.core.action.system.FileDocumentSizesPopulateAction;
import com.dravivo.core.action.system.NodeManagementAction;
import com.dravivo.core.action.system.SessionKeepAliveUpdateAction;
import com.dravivo.core.actionmanagement.IActionRegistry;
import com.dravivo.core.actionmanagement.UserScheduledAction;
import com.dravivo.core.component.InternalCore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.component.MxRuntime;
import com.dravivo.core.component.internal.LocalComponentImpl;
import com.dravivo.core.conf.CertificateProcessor;
import com.dravivo.core.conf.ConfigurationImpl;
import com.dravivo.core.conf.MxRuntimeConfiguration;
import com.dravivo.core.conf.Tokens;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBus;
import com.dravivo.core.connectionbus.TokenResolverCreator;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.DatabaseSynchronizationInformation;
import com.dravivo.core.connectionbus.requests.ConnectionBusConfig;
import com.dravivo.core.event.EventConstants;
import com.dravivo.core.objectmanagement.Scheme;
import com.dravivo.core.objectmanagement.SchemeFactory;
import com.dravivo.core.objectmanagement.SchemeManagerImpl;
import com.dravivo.core.session.Language;
import com.dravivo.core.session.Languages;
import com.dravivo.core.session.SessionFactory;
import com.dravivo.core.session.SessionManager;
import com.dravivo.core.systemmodule.UserManager;
import com.dravivo.core.util.DatabaseProfilerImpl;
import com.dravivo.configuration.ConfigurationRegistry;
import com.dravivo.core.conf.RuntimeVersion;
import com.dravivo.core.internal.ICore;
import com.dravivo.externalinterface.connector.MxRuntimeConnector;
import com.dravivo.externalinterface.connector.ResourceRequestHandler;
import com.dravivo.externalinterface.connector.RequestHandler;
import com.dravivo.filedocumentprocessor.internal.ThumbnailMigrator;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.logging.LogLevel;
import com.dravivo.logging.LogSubscriber;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.api.IAppContainer;
import com.dravivo.m2ee.api.IMxRuntime;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;
import com.dravivo.model.microflows.ModelMicroflowAction;
import com.dravivo.model.projects.ModelProject;
import com.dravivo.model.settings.ModelRuntimeSettings;
import com.dravivo.modelstorage.ModelClassRegistry;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.modelstorage.i18n.I18NProcessor;
import com.dravivo.modelstorage.synchronization.Synchronization;
import com.dravivo.modules.microflowengine.actions.MicroflowActionFactory;
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionRegistry;
import com.dravivo.modules.queue.DistributedQueue;
import com.dravivo.modules.queue.TaskQueue;
import com.dravivo.storage.StorageService;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.RoundingMode;
import java.security.CodeSource;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

import scala.Function0;
import scala.Some;
import scala.collection.JavaConverters;
import scala.compat.java8.functionConverterImpls.FromJavaSupplier;
import scala.concurrent.duration.Deadline;
import scala.concurrent.duration.FiniteDuration;
import scala.runtime.AbstractFunction0;
import scala.runtime.BoxedUnit;
import scala.util.Try;

public abstract class MxRuntimeImplBase implements MxRuntime {

	/**
	 * Stores the core service; initializeCore, doFire, shutdown and about() all dereference it, so
	 * it must be set before initialize() is called.
	 */
	public void setCore(InternalCore core) {
		this.core = core;
	}

	/**
	 * Drops a storage service from the candidates that selectStorageService scans during start();
	 * a removal after start() has no effect on the service already handed to the component.
	 */
	public void removeStorageService(StorageService storageService) {
    	storageServices.remove(storageService);
	}
    
	public void setConfig(MxRuntimeConfiguration config) {
		this.config = config;
	}

	public void setAppContainer(IAppContainer appContainer) {
		this.appContainer = appContainer;
	}

	public ConfigurationRegistry getConfigurationRegistry() {
		return configRegistry;
	}

	@Override
	public IActionRegistry getActionRegistry() {
		return actionRegistry;
	}

	public void setLogger(ILogNode logger) {
		this.logger = logger;
	}

	/**
	 * Captured once when the object is built, not when start() runs, so getStartupDateTime reports
	 * construction time.
	 */
	private final Date startupDateTime = new Date(System.currentTimeMillis());

	protected ILogNode logger;
	private IAppContainer appContainer;
	protected ILogManager logManager;
	protected EventAdmin eventAdmin;
	protected ProjectModelStore modelProjectStore;
	protected I18NProcessor i18nProcessor;
	protected com.dravivo.core.conf.Configuration configuration;
	private MxRuntimeConfiguration config;
	protected UserManager userManager;

	private MxRuntimeConnector connector;

	/**
	 * Running execution contexts, held weakly so a context that is no longer referenced elsewhere
	 * can be collected. The set is also the monitor that reloadModel waits on and
	 * removeExecutionContext notifies, so every access synchronizes on it.
	 */
	private final Set<WeakReference<IContext>> currentExecutions = new HashSet<WeakReference<IContext>>();

	/**
	 * Volatile so threads calling getStatus or the admin actions see each transition. Lifecycle
	 * checks across the class compare this value by the declaration order of RuntimeState through
	 * ordinal().
	 */
	private volatile IMxRuntime.RuntimeState mystate = IMxRuntime.RuntimeState.FEUT;

	private String runtimeVersion;

	private final ModelClassRegistry modelClassRegistry = new ModelClassRegistry();

	private final MicroflowActionRegistry microflowActionRegistry = new MicroflowActionRegistry();

	protected LocalComponentImpl component;
	protected ConnectionBus connectionBus;

	/**
	 * Copy-on-write, so the loop in selectStorageService iterates a snapshot while services are
	 * added or removed concurrently.
	 */
	protected final List<StorageService> storageServices = new CopyOnWriteArrayList<>();

	/**
	 * Sync information from the first connection bus initialization; it is kept across retried
	 * starts and its command list is cleared and refilled by initializeConnectionBusAnyway.
	 */
	private DatabaseSynchronizationInformation initDbSyncInfo;
	/**
	 * Extra synchronization information collected after the initial commands; empty until
	 * collected and reset to empty once executeDDLCommands has run them.
	 */
	private Optional<DatabaseSynchronizationInformation> dbSyncInfo = Optional.empty();

	/**
	 * Key of the system property holding the deployment ID of the model the database was last
	 * synchronized with; isModelUpgraded reads it and doFire writes it.
	 */
	private static final String RUNTIME_DEPLOYMENT_ID = "Dravivo.Runtime.DeploymentID";
	/**
	 * With a 5 s interval this allows at most six waits in reloadModel: 30000, 25000, ... 5000 ms
	 * remaining, logged as 30 down to 5 seconds.
	 */
	private static final int RELOAD_WAIT_MAX_TIME = 30000; // 30 secs
	private static final int RELOAD_WAIT_INTERVAL_TIME = 5000; // 5 secs
	/**
	 * Serializes concurrent start() calls so two threads never advance the staged state at the
	 * same time.
	 */
	private final Object startLock = new Object();
	protected ConfigurationRegistry configRegistry;
	protected InternalCore core;
	protected IActionRegistry actionRegistry;
	protected Languages languages;
	protected SchemeFactory schemeFactory;
	private Scheme scheme;
	protected JmxBeanRegistrar jmxBeanRegistrar;
	protected ProjectModelStoreLoader projectModelStoreLoader;
	private NodeManagement nodeManagement;

	/**
	 * Called by start() after the storage service is up and before licensing; subclasses supply
	 * the check.
	 */
	protected abstract void checkAdmin1Password();

	/**
	 * Precondition: logManager, jmxBeanRegistrar, connectionBus, configRegistry, eventAdmin and
	 * config must already be set, because the about text, the connector and the admin actions
	 * registered here use them.
	 */
	public void initialize(IAppContainer appContainer) {
		this.appContainer = appContainer;
		this.runtimeVersion = RuntimeVersion.getImplementationVersion();

		// Replaces any logger given through setLogger with the "Core" node.
		logger = logManager.getLogNode("Core");

		// The about text ends with a line separator, so splitting on it logs each line separately
		// and yields no trailing empty entry.
		for (String line : getAboutText().split(System.lineSeparator())) {
			logger.info(line);
		}

		// The connector must exist before start(), because updateConnector and addRequestHandler
		// add handlers to it.
		connector = new MxRuntimeConnector(logManager, jmxBeanRegistrar);

		// Register built-in administration actions
		registerAdminActions();

		// Only after every registration succeeded does the state become CREATED; if one throws,
		// the state stays at its initial value.
		mystate = IMxRuntime.RuntimeState.CREATED;
	}

	/**
	 * Classes registered here are passed to every model load, both in start() and in reloadModel,
	 * so they must be registered before start().
	 */
	@Override
	public void registerModelClasses(scala.collection.immutable.Map<String, Class<? extends ModelElement>> modelClasses) {
		this.modelClassRegistry.registerClasses(modelClasses);
	}

	/**
	 * Registers the actions that need no started core; actions that need the component are added
	 * later in initializeCore and initializeModules.
	 */
	private void registerAdminActions() {
		appContainer.registerAdminAction(new UpdateConfigurationAction(this, configRegistry, eventAdmin));
		// The method reference binds the connectionBus instance at this moment; a null
		// connectionBus would throw here, and a later reassignment of the field is not seen by
		// this action.
		appContainer.registerMonitoringAction(new GetCurrentDDLCommandAction(this, (Function0) new FromJavaSupplier<>(connectionBus::getCurrentDDLCommand)));
		appContainer.registerAdminAction(new GetDDLCommandsAction(this));
		appContainer.registerAdminAction(new ExecuteDDLCommandsAction(this));
		appContainer.registerAdminAction(new StartHsqldbGUIAction(this));
		appContainer.registerAdminAction(new InterruptRequestAction(this));
		appContainer.registerMonitoringAction(new AboutAction(this));
		appContainer.registerMonitoringAction(new RuntimeStatusAction(this));
		appContainer.registerAdminAction(new DisableDebuggerAction(this));
		appContainer.registerAdminAction(new EnableDebuggerAction(this));
		appContainer.registerAdminAction(new GetDebuggerStatusAction(this));
		appContainer.registerAdminAction(new ReloadModelAction(this));
		appContainer.registerAdminAction(new SetLicenseKeyAction(this, config));
		appContainer.registerMonitoringAction(new GetLicenseInfoAction(this, config));
		appContainer.registerAdminAction(new CleanOrphanFilesAction(this));

	}

	@Override
	public void registerMicroflowActionFactory(MicroflowActionFactory microflowActionFactory, Set<Class<? extends ModelMicroflowAction>> modelActions) {
		// Converts the Java set into an immutable Scala set before handing it to the registry.
		this.microflowActionRegistry.registerMicroflowActionFactory(microflowActionFactory, JavaConverters.asScalaSet(modelActions).toSet());
	}	

	/**
	 * Reload needs the RUNNING state (error code 6 otherwise) and no running executions. Holding
	 * the currentExecutions monitor for the whole reload blocks addExecutionContext, so no new
	 * execution is registered until the model, translations and microflow engine have been
	 * reloaded.
	 */
	@Override
	public void reloadModel() throws AdminException {
		if(!this.mystate.equals(RuntimeState.RUNNING)) {
			throw new AdminException("Corvex Runtime cannot be restarted when not running!", 6);
		}

		this.logger.info("Updating application model...");
		// wait() releases this monitor while sleeping, letting removeExecutionContext take it and
		// call notifyAll when the set empties.
		synchronized (this.currentExecutions) {
			boolean waitedEnoughTime = false;
			int waitTime = MxRuntimeImplBase.RELOAD_WAIT_MAX_TIME;
			try {
				// The loop re-checks emptiness after every wake-up, so an early notify or a
				// spurious wake-up only ends the wait if the set really is empty.
				while(waitTime > 0 && !this.currentExecutions.isEmpty()) {
					this.logger.warn(String.format("Cannot update the application model, because some actions are still running. Waiting for them to finish (%d sec more)...", waitTime/1000));
					this.currentExecutions.wait(MxRuntimeImplBase.RELOAD_WAIT_INTERVAL_TIME);
					waitTime -= MxRuntimeImplBase.RELOAD_WAIT_INTERVAL_TIME;
				}
				// Decides on the actual set, not on the countdown, so executions that finished
				// during the last interval still allow the reload.
				waitedEnoughTime = this.currentExecutions.isEmpty();
			} catch (InterruptedException e) {
				throw new AdminException("Cannot reload the model", e);	
			}
			if(!waitedEnoughTime) {
				throw new AdminException("Cannot reload the model, because running actions did not stop in time.");
			}

			// Reloads the model first, then translations, then the microflow engine, which
			// rebuilds from the freshly loaded store.
			this.projectModelStoreLoader.load(modelProjectStore, modelClassRegistry, runtimeVersion);
			this.i18nProcessor.reload();
			component.microflowEngine().reload();


			// Notify everyone about the model reload:
			Map<String,Object> eventProperties = Maps.newHashMap();
			// Listeners receive the same store instance under the ModelStore key, not a copy.
			eventProperties.put(EventConstants.ModelStore(), this.modelProjectStore);
			eventAdmin.sendEvent(new Event(EventConstants.ModelReloadedTopic(), eventProperties));
		}
		this.logger.info("Application model has been updated, application is now available.");
	}

	/**
	 * Staged start: each block runs only while the state is ordered before the stage it produces.
	 * A start that failed after, say, STARTING_HAS_CORE resumes at the connection bus step on the
	 * next call. AdminExceptions pass through unchanged; any other exception is wrapped with its
	 * message.
	 */
	@Override
	public void start()  throws AdminException {

		try {
			synchronized(this.startLock) {
				// A runtime that has reached RUNNING, or any state ordered after it, is refused
				// with code 6; BROKEN is refused because fireZeMissiles failed before.
				if(this.mystate.ordinal() >= RuntimeState.RUNNING.ordinal()) {
					throw new AdminException("Corvex Runtime has already been started!", 6);
				} else if (RuntimeState.BROKEN.equals(this.mystate)) {
					throw new AdminException("Corvex Runtime is in a broken state right now, starting already failed!", 6); 
				}
				
				// Load Model and Configuration, initialize i18n
				if (this.mystate.ordinal() < RuntimeState.STARTING_HAS_MODELCONF.ordinal()) {
					this.projectModelStoreLoader.load(modelProjectStore, modelClassRegistry, runtimeVersion);

					this.mystate = RuntimeState.STARTING_HAS_MODELCONF;
				}

				// Init core
				if (this.mystate.ordinal() < RuntimeState.STARTING_HAS_CORE.ordinal()) {
					// The core is built after the model because LocalComponentImpl and the scheme
					// are created from the loaded project store.
					initializeCore();

					this.mystate = RuntimeState.STARTING_HAS_CORE;
				}

				// Init ConnectionBus and see if DB needs to be updated
				boolean isClusterSlave = config.isClusterSlave();
				// initializeConnectionBus may throw code 2 for a missing database; the state then
				// stays at STARTING_HAS_NO_DB and a later start() repeats this step.
				if (this.mystate.ordinal() < RuntimeState.STARTING_HAS_CONNECTIONBUS.ordinal()) {
					initializeConnectionBus(isClusterSlave);

					this.mystate = RuntimeState.STARTING_HAS_CONNECTIONBUS;
				}

				// A cluster slave never upgrades the schema itself. When the model changed, it
				// blocks until the leader has written the new deployment ID, while the leader
				// (updateDb true) upgrades the schema and later stores that ID in doFire.
				boolean modelUpgraded = isModelUpgraded(this.modelProjectStore.getProject());
				boolean updateDb = !isClusterSlave && modelUpgraded;
				if (isClusterSlave && modelUpgraded) {
					waitTillDbIsUpgraded(this.modelProjectStore.getProject());
				}

				// Refresh ConnectionBus so that it reflects any changes caused by updating the DB.
				initializeConnectionBusAnyway();

				// Update DB schema if needed
				if (updateDb) { upgradeDatabaseSchema(); }

				// Finish core loading process
				logger.info("Waiting for configured storage service: " + config.storageService());
				// Waits at most one retry (about 5 s) for the named storage service before start()
				// fails.
				StorageService storageService = findConfiguredStorageService(config.storageService());
				component.initialize(storageService);
				logger.info("Configured storage service started.");

				// Uses the entity IDs known to the connection bus, so this must follow the bus
				// initialization and any schema upgrade.
				this.scheme.registerEntityIdentifiers(connectionBus.getEntityIdsByUUID());

				checkAdmin1Password();

				// Session cleanup is set up only after the storage service and admin check are in
				// place.
				SessionFactory.initializeCleanup();

				// The flag tells doFire whether to synchronize object instances, store the new
				// deployment ID and clear sessions.
				fireZeMissiles(updateDb);

				logger.info("Corvex Runtime successfully started, the application is now available.");
			}
		}  catch (AdminException e) {
            throw e;
		} catch (Exception e) {
			throw new AdminException("An error occurred while initializing the Runtime: " + e.getMessage(), e);
		}
	}

	/**
	 * Precondition: initDbSyncInfo is set by initializeConnectionBus. Example: 4 initial commands
	 * and 2 collected ones give 6; with no collected info the count is 4.
	 */
	private long getNumberOfDdlCommands() {
		return initDbSyncInfo.getDDLCommands().size() + dbSyncInfo.map(v -> v.getDDLCommands().size()).orElse(0);
	}

	/**
	 * The property lookup returns an Option holding an Option. An absent property (for example a
	 * freshly created database) counts as upgraded. Otherwise the inner value, or null, is
	 * compared with the model's deployment ID. Stored "abc" and model "abd" give true; equal IDs
	 * give false.
	 */
	private boolean isModelUpgraded(ModelProject model) {
		return this.connectionBus.getSystemProperty(RUNTIME_DEPLOYMENT_ID).map(
				ScalaInterop.asFunction1(systemProperty ->
						!model.getDeploymentID().equals(systemProperty.getOrElse(null)))
		).getOrElse(ScalaInterop.asFunction0(() -> true));
	}

	/**
	 * Polls every 500 ms until isModelUpgraded turns false, which happens once the leader stores
	 * the deployment ID. The deadline comes from the configured cluster upgrade wait time in
	 * milliseconds.
	 */
	private void waitTillDbIsUpgraded(ModelProject modelProject) throws AdminException {
		try {
			logger.info("Corvex Database upgrade needed. Waiting for cluster leader to upgrade the database...");
			// The deadline is checked before each sleep, so the last poll can happen up to 500 ms
			// after the limit is reached.
			Deadline maximumWaitTime = new FiniteDuration(config.getMaxWaitTimeForClusterUpgrade(), TimeUnit.MILLISECONDS)
					.fromNow();
			do {
				if (maximumWaitTime.isOverdue()) {
					throw new AdminException("Timeout while waiting for the cluster leader to upgrade the database");
				}
				Thread.sleep(500);
			} while (isModelUpgraded(modelProject));
			logger.info("Cluster leader upgraded the database.");
		} catch (InterruptedException ex) {
			// Restores the interrupt flag so callers further up still see the interruption, then
			// reports it as a startup failure.
			Thread.currentThread().interrupt();
			throw new AdminException("Startup interrupted"); //do not wrap the original InterruptedException
		}
	}

	/**
	 * A null result from the bus counts as zero commands.
	 */
	private int collectNewDdlCommandsAmount() {
		return Optional.ofNullable(connectionBus.collectDatabaseSynchronizationInformation())
				.map(DatabaseSynchronizationInformation::getDDLCommands)
				.map(List::size)
				.orElse(0);
	}

	/**
	 * Pending schema changes are applied automatically only when the database is flagged for
	 * creation. For an existing database, start() stops with code 3 and a JSON body naming the
	 * database, the reason (from the collected info when present, else the initial one) and the
	 * command count.
	 */
	private void upgradeDatabaseSchema() throws AdminException {
		long ddlCommandCount = getNumberOfDdlCommands();
		if (ddlCommandCount > 0) {
			if (!initDbSyncInfo.shouldCreateDatabase()) {
				JSONObject jo = new JSONObject();
				jo.put("dbname", initDbSyncInfo.getDatabaseName());
				jo.put("synchronizationreason", dbSyncInfo.map(DatabaseSynchronizationInformation::getReason).orElse(initDbSyncInfo.getReason()));
				jo.put("numberofcommands", ddlCommandCount);

				// Example: 6 pending commands give "The database has to be updated. (6 database
				// change queries needed)".
				String message = "The database has to be updated. (" + ddlCommandCount + " database change queries needed)";
				throw new AdminException(message, 3, jo);
			}
			logger.info("Upgrading database schema...");
			// The first batch is the initial plus collected commands; the loop then keeps running
			// component-level DDL while the bus still reports new commands, because one batch can
			// reveal more.
			executeDDLCommands();
			while (collectNewDdlCommandsAmount() > 0) {
				component.executeDDLCommands();
			}
			logger.info("Upgraded database schema.");
		}
	}

	private void initializeConnectionBusAnyway() {
		// Clearing before adding means a resumed start does not accumulate commands from earlier
		// attempts.
		initDbSyncInfo.clearDDLCommands();
		List<List<String>> initialDatabaseCommands = connectionBus.getInitialDatabaseCommands();
		this.initDbSyncInfo.addDDLCommands(initialDatabaseCommands);
		// Null from the bus is stored as empty, so later reads through map/ifPresent skip it.
		this.dbSyncInfo = Optional.ofNullable(connectionBus.collectDatabaseSynchronizationInformation());

	}

	/**
	 * Builds the component from objects that must already be injected: core, action registry,
	 * model store, connection bus, configuration, user manager and languages.
	 */
	private void initializeCore() {
		logger.info("Initializing InternalCore and Modules...");
		
		// Init LocalComponent
		this.component = new LocalComponentImpl(this, core, actionRegistry, modelProjectStore, connectionBus, microflowActionRegistry, config, userManager, languages);

		((ConfigurationImpl)this.configuration).setMxRuntimeConfiguration(config);

		// The scheme is created from the component and then handed to the scheme manager; start()
		// later registers entity identifiers on this same scheme.
		scheme = schemeFactory.create(component);
		
		SchemeManagerImpl schemeManager = new SchemeManagerImpl(scheme, modelProjectStore, connectionBus, logManager);
		component.setSchemeManager(schemeManager);
		
		// MXBeans are registered only when the core is built; a start resumed after this stage
		// does not register them again.
		jmxBeanRegistrar.registerMXBeans(core, modelProjectStore, connectionBus);

		// These actions need the component, so they can only be registered here and not in
		// registerAdminActions.
		appContainer.registerMonitoringAction(new RuntimeStatisticsAction(this, component));
		appContainer.registerMonitoringAction(new GetCurrentExecutions(this));
		appContainer.registerAdminAction(new CreateAdminUserAction(component, this));
		appContainer.registerAdminAction(new UpdateAdminUserAction(component, this));
		appContainer.registerMonitoringAction(new GetLoggedInUserNamesAction(component, this));		
		appContainer.registerMonitoringAction(new CacheStatisticsAction(component, this));

		// Listeners of the model-loaded event get the model store and configuration registry in
		// the event properties.
		Map<String, Object> eventProps = Maps.newHashMap();
		eventProps.put(EventConstants.ModelStore(), this.modelProjectStore);
		eventProps.put(EventConstants.ConfigurationRegistry(), this.configRegistry);
		eventAdmin.sendEvent(new org.osgi.service.event.Event(EventConstants.ModelLoadedTopic(), eventProps));

		logger.info("Initialized InternalCore and Modules.");
	}

	/**
	 * Moves the state to STARTING_INITIALIZING_CONNECTIONBUS, then initializes the bus only while
	 * the state is ordered before STARTING_HAS_NO_DB, and ends at either STARTING_HAS_NO_DB (with
	 * an exception) or STARTING_HAS_CONNECTIONBUS.
	 */
	private void initializeConnectionBus(boolean isSlave) throws AdminException {
		logger.info("Initializing ConnectionBus...");

		if (this.mystate.ordinal() < RuntimeState.STARTING_INITIALIZING_CONNECTIONBUS.ordinal()) {
			this.mystate = RuntimeState.STARTING_INITIALIZING_CONNECTIONBUS;
		}

		if (this.mystate.ordinal() < RuntimeState.STARTING_HAS_NO_DB.ordinal()) {
			ModelRuntimeSettings runtimeSettings = this.modelProjectStore.getProjectSettings().getModelSettings();

			RoundingMode decimalRoundingMode = runtimeSettings.getDecimalRoundingMode();
			boolean enforceUniqueness = runtimeSettings.getEnforceDataStorageUniqueness();
			boolean useOptimicticLocking = runtimeSettings.getEnableDataStorageOptimisticLocking();

			// Deferred license check handed to the bus; it reads the component field when applied,
			// after initializeCore has set it.
			Function0<BoxedUnit> licenseCheck = new AbstractFunction0<BoxedUnit>() {
				@Override
				public BoxedUnit apply() {
					((LocalComponentImpl)component).licenseUtil().checkRuntimeDuration();
					return BoxedUnit.UNIT;
				}
			};

			ConnectionBusConfig busConfig = new ConnectionBusConfig(decimalRoundingMode, enforceUniqueness, useOptimicticLocking);

			// Each resolver resolves tokens against the main component at call time, using the
			// context and date the bus supplies.
			TokenResolverCreator tokenResolverCreator = (context, date) -> (
					token -> Tokens.resolveTokens(getMainComponent(), (Context) context, token, date));

			DatabaseSynchronizationInformation syncInfo = connectionBus.initialize(
					core,
					busConfig,
					licenseCheck,
					tokenResolverCreator,
					new DatabaseProfilerImpl());

			// Only the first initialization's result is kept; later ones still decide below
			// whether a database is missing.
			if (this.initDbSyncInfo == null) {
			  this.initDbSyncInfo = syncInfo;
			}
            
            // A missing database is reported unless this node is a cluster slave
			if (!isSlave && syncInfo.shouldCreateDatabase()) {
				// Error code 2 carries the database name in the JSON body, which callers of
				// start() can inspect.
				JSONObject errorObject = new JSONObject();
				errorObject.put("dbname", syncInfo.getDatabaseName());
				String message = "The database to be used does not exist.";
				// In development a missing database is logged at debug level only; elsewhere it is
				// an error.
				logger.log(this.configuration.isInDevelopment() ? LogLevel.DEBUG: LogLevel.ERROR, message);
				// Recording STARTING_HAS_NO_DB lets executeDDLCommands create the database and
				// rewind the state for another start().
				this.mystate = RuntimeState.STARTING_HAS_NO_DB;
				throw new AdminException(message,
						2, errorObject);
			} else {
				this.mystate = RuntimeState.STARTING_HAS_CONNECTIONBUS;
			}
		}

		logger.info("Initialized ConnectionBus.");
	}

	/**
	 * Services may register after start() begins, so a miss is retried once after 5 seconds before
	 * failing with an AdminException.
	 */
	private StorageService findConfiguredStorageService(String storageServiceName) throws AdminException {
 		StorageService foundStorageService = selectStorageService(storageServiceName);
		if (foundStorageService == null) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				throw new AdminException("Exception occurred while waiting for storage service '" + storageServiceName + "' to come online");
			}
			foundStorageService = selectStorageService(storageServiceName);
		}

		if (foundStorageService == null) {
			throw new AdminException("Storage service '" + storageServiceName + "' is not available.");
		}

		return foundStorageService;
	}

	private StorageService selectStorageService(String storageServiceName) {
		for (StorageService storageService : this.storageServices) {
			// Matches by prefix of the implementation's package name and returns the first match
			// in list order; for example a name ending in ".s3" would also match a package ending
			// in ".s3extra".
			if (storageService.getClass().getPackage().getName().startsWith(storageServiceName)) {
				return storageService;
			}
		}

		return null;
	}

	/**
	 * Any failure in certificates, license or doFire marks the runtime BROKEN, which makes later
	 * start() calls refuse to run.
	 */
	private void fireZeMissiles(boolean isUpgraded) throws AdminException {
		try {	
			this.readConfiguredCertificates();
			logger.info("Certificates read.");

			logger.info("Initializing license...");

			((LocalComponentImpl)component).licenseUtil().initializeLicense();
			logger.info("Initialized license.");

			doFire(isUpgraded); // includes module init
		} catch (Exception e) {
			this.mystate = RuntimeState.BROKEN;

			// AdminExceptions keep their code and message; other exceptions are wrapped with a
			// generic startup failure message.
			throw e instanceof AdminException ? (AdminException) e : new AdminException("Starting Corvex Runtime failed.", e);
		}
	}

	private void doFire(boolean isUpgraded) throws Exception {
		this.configuration.isInDevelopment();

		new ActionListenerFactory(component);

		// Created before any module or scheduled action so that shutdown and getInstanceId have
		// the node's instance ID.
		nodeManagement = new NodeManagement(core);

		ThumbnailMigrator thumbnailMigrator = new ThumbnailMigrator(component);
		thumbnailMigrator.migrate();

		// initialize the modules
		initializeModules(component);
		// Only on the upgrading leader: object instances are synchronized before the deployment ID
		// is stored, so slaves waiting in waitTillDbIsUpgraded continue only after
		// synchronization.
		if (isUpgraded) {
			new Synchronization(component).synchronizeObjectInstances();
			this.connectionBus.setSystemProperty(RUNTIME_DEPLOYMENT_ID, new Some<String>(this.modelProjectStore.getProject().getDeploymentID()));

			try {
				// Sessions from the previous model are deleted; if that fails, their IDs and CSRF
				// tokens are cleared instead, and only a failure of both aborts startup.
				deleteSessions();
			}
			catch(Exception e) {
				this.logger.error("An exception occurred while deleting sessions after deployment.", e);
				try {
					invalidateSessions();
				} catch (Exception e2) {
					this.logger.error("An exception occurred while invalidating sessions after deployment.", e2);
					throw new AdminException("An exception occurred while invalidating sessions after deployment.");
				}
			}
		}

		// One system context is shared by the language and user role loading that follows.
		IContext systemContext = component.createSystemContext();
		initializeLanguages(languages, core, systemContext);
		initializeSessionManagerCaches(component.sessionManager(), core, systemContext);

		// initialize the task queue
		this.initializeTaskQueue(component, isUpgraded);

		// Run after startup microflow (if any)
		if(StringUtils.isNotEmpty(component.store().getSettings().getModelSettings().getAfterStartupMicroflow())) {
			try {
				logger.info("Running after-startup-action...");
				// The microflow must return a Boolean. A false result fails with code 12, and a
				// null result fails on unboxing, which the general catch also turns into code 12.
				Boolean success = (Boolean) component.core().microflowCall(
								component.store().getSettings().getModelSettings().getAfterStartupMicroflow())
						.execute(systemContext);
				if(!success) {
					logger.error("After-startup action failed.");
					throw new AdminException("After-startup-action failed.", 12);
				}
				logger.info("Successfully ran after-startup-action.");
			} catch (AdminException e) {
				throw e;
			}
			catch (Exception e) {
				logger.error("An exception occurred while running the after-startup-action.", e);
				throw new AdminException("An exception occurred while running the after-startup-action.", 12);
			}
		}
		else {
			logger.debug("No after-startup-action defined.");
		}

		// Periodic actions start only after the after-startup microflow succeeded.
		scheduleActions(component);

		// Registers the resource handler under the empty path and sends the before-running and
		// data broker start events. RUNNING is set last, so reloadModel stays refused until every
		// step above has passed.
		this.updateConnector();
		eventAdmin.sendEvent(new Event(EventConstants.RuntimeBeforeRunningTopic(), Maps.newHashMap()));
		eventAdmin.sendEvent(new Event(EventConstants.DataBrokerStartTopic(), Maps.newHashMap()));
		this.mystate = RuntimeState.RUNNING;

	}

	private void readConfiguredCertificates() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException {
		List<String> caPaths = Lists.newArrayList(this.configuration.getCACertificates());
		List<String> clientPaths = Lists.newArrayList(this.configuration.getClientCertificates());
		List<String> clientPasswords = Lists.newArrayList(this.configuration.getClientCertificatePasswords());

		CertificateProcessor certificateProcessor = new CertificateProcessor(this.logger);
		certificateProcessor.readCertificates(this.configuration, caPaths, clientPaths, clientPasswords, this.configuration.getJavaKeyStorePassword());
	}

	/**
	 * Every node runs the exception handler (first after 2 minutes, then every 2 minutes), session
	 * keep-alive updates and node info updates (first after 1000 ms, then at configured
	 * intervals). Only a node that is not a cluster slave runs leader management, the one-off file
	 * size population and the user-scheduled events.
	 */
	private void scheduleActions(LocalComponent co) {
		// Initialize timed actions
		logger.debug("Scheduling all periodic actions.");

		// run exception handler each 2 minutes
		co.actionManager().scheduleWithFixedDelay(new ExceptionHandler(co.actionManager(), this.core), 2, 2, TimeUnit.MINUTES);

		// run session keep alive update on each node
		co.actionManager().scheduleWithFixedDelay(
				new SessionKeepAliveUpdateAction(co), 1000, this.configuration.getSessionKeepAliveUpdatesInterval(), TimeUnit.MILLISECONDS);

		// run xas node info update on each node
		co.actionManager().scheduleWithFixedDelay(
				new NodeManagementAction(this.nodeManagement, co.configuration(), co.sessionManager(), co.createSystemContext()), 1000,
				this.configuration.getClusterManagerActionInterval(), TimeUnit.MILLISECONDS);

		if (!this.config.isClusterSlave()) {

			// run cluster leader management, cluster leader only
			co.actionManager().scheduleWithFixedDelay(
					new ClusterLeaderManagementAction(co), 1000,
					this.configuration.getClusterManagerActionInterval(), TimeUnit.MILLISECONDS);

			// populate file document sizes 5 seconds after startup
			FileDocumentSizesPopulateAction filePopulateAction = new FileDocumentSizesPopulateAction(co);
			// Runs once, 5 seconds after scheduling, not periodically.
			co.actionManager().schedule(filePopulateAction, 5, TimeUnit.SECONDS);

			// finally, start all user-scheduled actions
			co.actionManager().startScheduledEvents(co);

			logger.debug("Initialized scheduled actions.");
		}
		logger.debug("Scheduled all periodic actions.");
	}	

	private void deleteSessions() {

		logger.debug("Deleting sessions after deployment...");

		Context context = this.component.sessionManager().createSystemContext();
		// Retrieves every System.Session object through the system context and deletes them in one
		// call.
		List<IDravivoObject> sessions = this.core.retrieveXPathQuery(context, "//System.Session");
		this.core.delete(context, sessions);

		logger.debug("Completed deleting sessions.");
	}

	private void invalidateSessions() {
		logger.debug("Invalidating sessions by removing session ids and csrf tokens...");

		Context context = this.component.sessionManager().createSystemContext();
		List<IDravivoObject> sessions = this.core.retrieveXPathQuery(context, "//System.Session");
		// Clearing both attributes and committing keeps the session rows but leaves none usable
		// with its old ID or CSRF token.
		sessions.forEach(session -> {
			session.setValue(context, "CSRFToken", null);
			session.setValue(context, "SessionId", null);
		});
		this.core.commit(context, sessions);
		logger.debug("Invalidated sessions by removing session ids and csrf tokens.");
	}

	/**
	 * Loads every System.UserRole through the system context into the session manager.
	 */
	private void initializeSessionManagerCaches(SessionManager sessionMan, ICore cacheRefresh, IContext systemContext) throws Exception {
		sessionMan.initializeUserRoles(cacheRefresh.retrieveXPathQuery(systemContext, "//System.UserRole"));
	}

	private void initializeLanguages(Languages languages, ICore cacheRefresh, IContext systemContext) throws Exception {
		// Wraps each System.Language object in a Language bound to the component and passes them
		// as a Scala iterator.
		Iterator<Language> iterator = cacheRefresh.retrieveXPathQuery(systemContext, "//System.Language").stream().map(o -> new Language(component,o)).iterator();
		languages.initialize(JavaConverters.asScalaIterator(iterator));
	}

	/**
	 * Initializes all other modules other than the module-internal things that
	 * are already initialized.
	 * 
	 * @throws AdminException
	 */
	private void initializeModules(LocalComponent co) throws AdminException {
		// Local logger named "Module" hides the class field for this method.
		ILogNode logger = this.core.getLogger("Module");

		logger.debug("Initializing other modules....");

		try {
			// The microflow engine is reloaded before the health check is registered; any failure
			// is logged and rethrown as an AdminException.
			co.microflowEngine().reload();
			appContainer.registerMonitoringAction(new CheckHealthAction(co, this));			
		} catch (Exception e) {
			logger.error("An error occurred while initializing modules", e);
			throw new AdminException("An error occurred while initializing modules", e);
		}

		logger.debug("Initializing other modules done.");
	}

	private void initializeTaskQueue(LocalComponent co, boolean isUpgraded) throws AdminException {
		ILogNode logger = this.core.getLogger("Module");

		logger.debug("Initializing task queue module...");

                // Queue migration is requested only when the model was upgraded and this node is
                // not a cluster slave; the factory builds distributed queues with the data storage
                // optimistic locking setting from the model.
                Try queueInitializeResult = co.queueManager().initialize(
				config.taskQueueConfiguration(),
				isUpgraded && !config.isClusterSlave(),
                        co.schemeManager(),
                        DistributedQueue.factory(
												 this.core,
                                                 this.connectionBus,
                                                 co.schemeManager(),
                                                 co.projectStore().getProjectSettings().getModelSettings().getEnableDataStorageOptimisticLocking()
                        )
				);
		// A TaskQueueNotAvailable failure is logged at debug level and startup continues; any
		// other failure aborts startup.
		if (queueInitializeResult.isFailure() && !(queueInitializeResult.failed().get() instanceof TaskQueue.TaskQueueNotAvailable)) {
			logger.error("An error occurred while initializing the queue manager", queueInitializeResult.failed().get());
			throw new AdminException("An error occurred while initializing the queue manager", queueInitializeResult.failed().get());
		} else if (queueInitializeResult.isFailure()) {
			logger.debug("An error occurred while initializing the queue manager", queueInitializeResult.failed().get());
		}

		logger.debug("Initialized task queue module.");
	}

	/**
	 * The empty path registers the resource handler as the connector's default entry.
	 */
	private void updateConnector() {
		// Register standard resource request handler
		this.addRequestHandler("", new ResourceRequestHandler(this.component, this.configuration));
	}

	@Override
	public void addRequestHandler(String path, RequestHandler handler) {
		this.connector.addRequestHandler(path, handler);
	}

	/**
	 * Available once the state is at or after STARTING_HAS_CONNECTIONBUS, even before start()
	 * completes.
	 */
	@Override
	public void startHsqldbGUI() throws AdminException {
		if(this.mystate.ordinal() < RuntimeState.STARTING_HAS_CONNECTIONBUS.ordinal()) {
			throw new AdminException("The ConnectionBus is not fully initialized yet.");
		}
		this.connectionBus.startHsqldbGUI();
	}

	/**
	 * Returns at once if a shutdown is already under way or done. The previous state decides how
	 * much is unwound: RUNNING stops microflows, queue and debugger too, while states ordered
	 * after RUNNING but before STOPPING skip straight to the connector.
	 */
	@Override
	public void shutdown() {
		if (this.mystate.ordinal() >= IMxRuntime.RuntimeState.STOPPING.ordinal()) {
			return;
		}

		IMxRuntime.RuntimeState oldMyState = this.mystate;
		this.mystate = IMxRuntime.RuntimeState.STOPPING;
		// Cleanup for started or partly started runtimes: states up to and including RUNNING go
		// through this block.
		if(oldMyState.ordinal() <= IMxRuntime.RuntimeState.RUNNING.ordinal()) {
			logger.info("Corvex Runtime is shutting down now...");

			if (oldMyState.equals(RuntimeState.RUNNING)) {
				if(StringUtils.isNotEmpty(component.store().getSettings().getModelSettings().getBeforeShutdownMicroflow())) {
					// A failing before-shutdown microflow is logged and shutdown continues.
					try {
						logger.info("Running before-shutdown-action...");
						core.microflowCall(
								component.store().getSettings().getModelSettings().getBeforeShutdownMicroflow())
								.execute(component.createSystemContext());
						logger.info("Successfully ran before-shutdown-action.");
					}
					catch (Exception e) {
						logger.error("Running before-shutdown-action failed.", e);
					}
				}
				else {
					logger.debug("No before-shutdown-action defined.");
				}
				// The queue manager is told which node (by XAS ID) is stopping.
				component.queueManager().shutdown(core.getXASId());
				component.debugger().shutdown();
			}

			eventAdmin.sendEvent(new Event(EventConstants.DataBrokerStopTopic(), Maps.newHashMap()));

			if (component != null) {
				if (component.actionManager() != null) {
					// Make sure all scheduled actions are stopped.

					if (((LocalComponentImpl)component).licenseUtil().isDeveloperEdition()) {
						component.actionManager().shutDownNow();
					} else {
						component.actionManager().shutDown();
					}

					IContext context = component.createSystemContext();
					if (nodeManagement != null) {
						// User-scheduled actions still marked as running for this node's instance
						// ID are recorded as stopped, so they do not stay flagged after the node
						// is gone.
						UserScheduledAction.markRunningActionsStopped(core, context, nodeManagement.instanceId());
					}
				}
			}

			if (oldMyState.equals(RuntimeState.RUNNING)) {
				// remove myself from xas instances
				try {
					// With persistent sessions enabled the session manager is left running so
					// sessions survive; the node's XAS instance record is deleted either way, and
					// failures are only logged.
					if (!this.configuration.enablePersistentSessions()) {
						component.sessionManager().shutDown();
					}
					this.nodeManagement.deleteXasInstance();
				} catch (Exception e1) {
					logger.error("Removing myself failed.", e1);
				}
			}

			if (component != null) {
				if (component.connectionBus() != null) {
					logger.debug("Shutting down ConnectionBus...");
					component.connectionBus().shutdown();
				}
			}
		}

		// The connector is shut down whatever the previous state, because initialize() creates it
		// before start().
		if (this.connector != null) {
			this.logger.debug("Shutting down MxRuntimeConnector...");
			this.connector.shutdown();
		}

		// STOPPED is set even when earlier steps logged errors.
		this.mystate = IMxRuntime.RuntimeState.STOPPED;
		logger.info("Corvex Runtime is now shut down.");
	}

	@Override
	public ILogNode getLogger(String name) {
		return this.logManager.getLogNode(name);
	}

	@Override
	public Date getStartupDateTime() {
		return this.startupDateTime;
	}

	@Override
	public com.dravivo.core.conf.Configuration getConfiguration() {
		return this.configuration;
	}

	@Override
	public ProjectModelStore getModelProjectStore() {
		return this.modelProjectStore;
	}

	@Override
	public I18NProcessor getI18NModule() {
		return this.i18nProcessor;
	}

	@Override
	public Map<String, String> about() {
		// Insertion-ordered, so callers listing the entries see them in the order they are put
		// here.
		Map<String, String> about = Maps.newLinkedHashMap();
		about.put("name", "Corvex Runtime");
		about.put("vendor", "Corvex");
		about.put("copyright", "Copyright © 2003-2020 Corvex bv. All rights reserved.");
		about.put("xasid", this.core.getXASId());
		about.put("java_version", System.getProperty("java.version"));
		about.put("version", this.runtimeVersion);
		String specificationVersion = RuntimeVersion.getSpecificationVersion();
		// Without a specification version, the build falls back to the directory holding this
		// class's code location, or "unreleased" if that cannot be resolved.
		about.put("build", specificationVersion == null ? getRuntimeSourcePath() : specificationVersion);
		if (this.modelProjectStore != null && this.modelProjectStore.getProject() != null) {
			about.put("model_version", this.modelProjectStore.getProject().getModelVersion());
		}
		return about;
	}

	private String getRuntimeSourcePath() {
		String sourcePath;
		try {
			CodeSource codeSource = getClass().getProtectionDomain().getCodeSource();
			sourcePath = new File(codeSource.getLocation().toURI()).getParent();
		}
		catch (Exception e) {
			sourcePath = "unreleased";
		}
		return sourcePath;
	}

	@Override
	public String getAboutText() {
		Map<String, String> about = this.about();
		return String.format("%s %s (build %s). %s%s", about.get("name"), about.get("version"), about.get("build"), about.get("copyright"), System.lineSeparator());
	}

	/**
	 * Passes an incoming request to the MxRuntimeConnector
	 * @param request
	 * @param response
	 */
	public void processRequest(IMxRuntimeRequest request, IMxRuntimeResponse response) {
		this.connector.processRequest(request, response);
	}

	@Override
	public MxRuntimeConnector getConnector() {
		return this.connector;
	}

	@Override
	public void registerLogSubscriber(LogSubscriber subscriber) {
		this.logManager.registerLogSubscriber(subscriber);
	}

	@Override
	public RuntimeState getStatus() {
		return this.mystate;
	}

	/**
	 * Pairs with removeExecutionContext; reloadModel waits until every added context has been
	 * removed.
	 */
	@Override
	public void addExecutionContext(WeakReference<IContext> executionContext) {
		synchronized(this.currentExecutions) {
			this.currentExecutions.add(executionContext);
		}
	}

	@Override
	public void removeExecutionContext(WeakReference<IContext> executionContext) {
		synchronized(this.currentExecutions) {
			this.currentExecutions.remove(executionContext);
			// Wakes reloadModel only when the last execution leaves, not on every removal.
			if(this.currentExecutions.isEmpty()) {
				this.currentExecutions.notifyAll();
			}
		}
	}

	@Override
	public Set<WeakReference<? extends IContext>> getCurrentExecutions() {
		synchronized(this.currentExecutions) {
			// Returns a copy taken under the lock, so callers iterate without holding the monitor
			// and without seeing later changes.
			return new HashSet<WeakReference<? extends IContext>>(this.currentExecutions);
		}
	}

	@Override
	public Set<WeakReference<? extends IContext>> getCurrentExecutions(UUID sessionId) {
		Preconditions.checkArgument(sessionId != null, "Session Id should not be null.");
		// Skips references whose context has been collected and contexts without a session,
		// keeping those whose session ID equals the given one.
		return getCurrentExecutions().stream().filter(ace -> {
			IContext aceValue = ace.get();
			return aceValue != null && aceValue.getSession() != null && aceValue.getSession().getId().equals(sessionId);
		}).collect(Collectors.toSet());
	}

	@Override
	public IContext getExecutionContext(String id) {
		// Returns the first live context with the given execution ID, or null when none matches.
		return this.getCurrentExecutions().stream()
				.map(aeref -> aeref.get())
				.filter(ae -> ae != null && ae.getExecutionId().equals(id))
				.findFirst()
				.orElse(null);
	}

	@Override
	public EventAdmin getEventAdmin() {
		return this.eventAdmin;
	}

	@Override
	public LocalComponent getMainComponent() {
		return this.component;
	}

	@Override
	public List<String> getDDLCommandList() {
		// Initial commands come first, then the collected ones; both are listed in their
		// deparameterized form.
		List<String> commands = Lists.newArrayList();
		commands.addAll(initDbSyncInfo.getDeparameterizedQueries());
		dbSyncInfo.ifPresent(v -> commands.addAll(v.getDeparameterizedQueries()));
		return commands;
	}

	/**
	 * With the state at STARTING_HAS_NO_DB it only creates the database and rewinds to
	 * STARTING_INITIALIZING_CONNECTIONBUS, so the next start() initializes the bus again.
	 * Otherwise it runs the initial commands, then component-level DDL, and empties both command
	 * stores.
	 */
	@Override
	public void executeDDLCommands() throws AdminException {
		this.logger.info("Executing DDL commands...");
		if (mystate == RuntimeState.STARTING_HAS_NO_DB) {
			connectionBus.createDatabase();
			mystate = RuntimeState.STARTING_INITIALIZING_CONNECTIONBUS;
		} else {
			if (initDbSyncInfo.getDDLCommands().size() > 0) {
				try {
					this.connectionBus.executeDDLCommands(core, initDbSyncInfo);
				} catch(Exception ex) {
					// Failures of the initial commands are reported with code 1 under the "Execute
					// DDL commands" label.
					throw new AdminException("Executing initialization DDL commands failed.",
							"Execute DDL commands",
							1,
							ex
							);
				}
			}
			// Cleared only after a successful run, because a failure above throws before this
			// point, so getDDLCommandList still reports the failed commands.
			initDbSyncInfo.clearDDLCommands();
			((LocalComponentImpl)component).executeDDLCommands();
			dbSyncInfo = Optional.empty();
		}
		this.logger.info("Executed DDL commands.");
	}

	@Override
	public void notifyLowOnResources() {
		// Frees resources only by shutting down the debugger.
		this.logger.critical("Got notified system is low on resources. Attempting to free up resources.");

		((LocalComponentImpl)component).debugger().shutdown();
	}

	/**
	 * Depends on nodeManagement, which doFire creates during start().
	 */
	@Override
	public IDravivoIdentifier getInstanceId() {
		return this.nodeManagement.instanceId();
	}

}
