/*
 * Manages the application runtime's lifecycle as an OSGi declarative-services component. Injected
 * services arrive through the set and add methods, activate publishes the static instance, and
 * initialize prepares configuration, logging, the request connector and the first admin actions.
 * start then brings the runtime up in resumable stages: it loads the model, builds one local
 * component per component model store, initializes the connection bus and database, and runs the
 * per-component startup in fireZeeMissile and doFire. The shared mystate field records progress,
 * and its ordinal decides which stages a repeated start skips and what shutdown, startHsqldbGUI
 * and executeDDLCommands do. Pending database changes wait in initDbSyncInfo and dbSyncInfos until
 * executeDDLCommands applies them.
 */
package com.dravivo.core.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dravivo.core.action.ActionListenerFactory;
import com.dravivo.core.action.Context;
import com.dravivo.core.action.admin.monitoring.AboutAction;
import com.dravivo.core.action.admin.CacheStatisticsAction;
import com.dravivo.core.action.admin.monitoring.CheckHealthAction;
import com.dravivo.core.action.admin.CreateAdminUserAction;
import com.dravivo.core.action.admin.ExecuteDDLCommandsAction;
import com.dravivo.core.action.admin.GetCurrentDDLCommandAction;
import com.dravivo.core.action.admin.monitoring.GetCurrentExecutions;
import com.dravivo.core.action.admin.GetDDLCommandsAction;
import com.dravivo.core.action.admin.GetLoggedInUserNamesAction;
import com.dravivo.core.action.admin.monitoring.GetProfilingLogsAction;
import com.dravivo.core.action.admin.InterruptRequestAction;
import com.dravivo.core.action.admin.ReloadModelAction;
import com.dravivo.core.action.admin.RuntimeStatisticsAction;
import com.dravivo.core.action.admin.monitoring.RuntimeStatusAction;
import com.dravivo.core.action.admin.StartHsqldbGUIAction;
import com.dravivo.core.action.admin.monitoring.StartProfilingAction;
import com.dravivo.core.action.admin.monitoring.StopProfilingAction;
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
import com.dravivo.core.actionmanagement.ActionRegistry;
import com.dravivo.core.component.InternalCore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.component.MxRuntime;
import com.dravivo.core.component.internal.LocalComponentImpl;
import com.dravivo.core.conf.CertificateProcessor;
import com.dravivo.core.conf.ConfigurationImpl;
import com.dravivo.core.conf.MxRuntimeConfiguration;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBus;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.DatabaseSynchronizationInformation;
import com.dravivo.core.event.EventConstants;
import com.dravivo.core.session.SessionManager;
import com.dravivo.configuration.ConfigurationRegistry;
import com.dravivo.core.CoreException;
import com.dravivo.core.ICore;
import com.dravivo.core.conf.RuntimeVersion;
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
import com.dravivo.model.settings.ModelModelSettings;
import com.dravivo.modelstorage.ComponentModelStore;
import com.dravivo.modelstorage.ModelClassRegistry;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.modelstorage.i18n.I18NProcessor;
import com.dravivo.modelstorage.synchronization.Synchronization;
import com.dravivo.modules.microflowengine.actions.MicroflowActionFactory;
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionRegistry;
import com.dravivo.storage.StorageService;
import com.dravivo.systemwideinterfaces.core.IContext;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

import scala.Option;
import scala.Some;
import scala.concurrent.duration.Deadline;
import scala.concurrent.duration.FiniteDuration;
import scala.runtime.AbstractFunction0;
import scala.runtime.BoxedUnit;

/**
 * Registered under both the MxRuntime and IMxRuntime service interfaces, so a lookup by either
 * interface yields this same instance.
 */
@Component(provide = {MxRuntime.class, IMxRuntime.class})
public class MxRuntimeImpl implements MxRuntime {

	// Key of the connection bus system property that holds the deployment ID of the last upgraded
	// model; isModelUpgraded compares the current project against it, and doFire writes it after
	// an upgrade.
	private final String RUNTIME_DEPLOYMENT_ID = "Dravivo.Runtime.DeploymentID";

	// Random per instance and published as xasid in the about cache; getXASId returns it, whereas
	// id() returns the class-wide ID.
	private final UUID XASId = UUID.randomUUID();

	private final Date startupDateTime = new Date(System.currentTimeMillis());

	private ILogNode logger;

	private Map<String, String> about;

	// Static handle assigned in activate; getInstance returns null until then.
	private static MxRuntime me = null;

	// Created once when the class loads, so every instance from the same class loader reports the
	// same value from id().
	private final static UUID ID = UUID.randomUUID();

	private IAppContainer appContainer;
	private ILogManager logManager;
	private EventAdmin eventAdmin;

	// Assigned by start's first stage and again by reloadModel; nearly every later startup step
	// reads it.
	private ProjectModelStore modelProjectStore;

	/**
	 * Initialized in doFire
	 */
	private I18NProcessor i18nProcessor;

	/**
	 * Initialized in initialize
	 */
	private com.dravivo.core.conf.Configuration configuration;

	// Set only through setConfig, which carries no @Reference, so a caller must supply it before
	// start reads isClusterSlave, storageService and the cluster wait time from it.
	private MxRuntimeConfiguration config;

	/**
	 * Initialized in initialize
	 */
	private MxRuntimeConnector connector;

	/**
	 * Set in activate.
	 */
	public static MxRuntime getInstance() {
		return me;
	}

	/**
	 * Thread safety: thread safe
	 */
	private final Set<WeakReference<IContext>> currentExecutions = Collections.synchronizedSet(new HashSet<WeakReference<IContext>>());

	/**
	 * Volatile: also read outside the start lock, e.g. in shutdown() and getStatus().
	 */
	private volatile RuntimeState mystate = RuntimeState.FEUT;

	// Filled in initialize before initializeAboutCache runs, because that method stores it under
	// the version key.
	private String runtimeVersion;

	// Each ProjectModelStoreLoader receives this registry, so model classes must be registered
	// through registerModelClasses before start or reloadModel loads the model.
	private final ModelClassRegistry modelClassRegistry = new ModelClassRegistry();

	// Collects factories from registerMicroflowActionFactory and is handed to every
	// LocalComponentImpl that initializeCore creates.
	private final MicroflowActionRegistry microflowActionRegistry = new MicroflowActionRegistry();

	// Keyed by component store name and filled in initializeCore; it is a HashMap, so doFire,
	// shutdown and executeDDLCommands visit components in an unspecified order.
	private final Map<String, LocalComponent> localComponents = Maps.newHashMap();

	private ConnectionBus connectionBus;

	// Copy-on-write because services bind and unbind dynamically while selectStorageService
	// iterates; each iteration walks a snapshot of the list.
	private List<StorageService> storageServices = new CopyOnWriteArrayList<>();

	// Assigned from the first connection bus initialization only. Later start attempts keep this
	// object, and initializeConnectionBusAnyway clears and refills its DDL commands.
	private DatabaseSynchronizationInformation initDbSyncInfo;

	// Holds at most one synchronization snapshot per start attempt; initializeConnectionBusAnyway
	// rebuilds it and executeDDLCommands empties it.
	private final List<DatabaseSynchronizationInformation> dbSyncInfos = Lists.newArrayList();

	/**
	 * Released once for every loaded component bundle
	 */
	private final Semaphore bundleComponentsLoadedLock = new Semaphore(0);

	/**
	 * Guards start()
	 */
	private final Object startLock = new Object();

	private ConfigurationRegistry configRegistry;

	private InternalCore core;

	private ActionRegistry actionRegistry;

	// Optional and dynamic, so core can be null or can change at run time; initializeCore captures
	// the current value into each LocalComponentImpl it builds.
	@Reference(optional = true, dynamic = true, unbind = "unsetCore")
	public void setCore(InternalCore core) {
		this.core = core;
	}

	public void unsetCore(InternalCore core) {
		// Clears the field only when the departing service is the one held, so an unbind that
		// arrives after a newer core was bound leaves the newer core in place.
		if (this.core == core) {
			this.core = null;
		}
	}

	@Reference
	public void setLogManager(ILogManager logManager) {
		this.logManager = logManager;
	}

	@Reference
	public void setEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	@Reference
	public void setConnectionBus(ConnectionBus connectionBus) {
		this.connectionBus = connectionBus;
	}

	// A mandatory multiple reference: activation needs at least one bound storage service, and
	// further services can come and go afterwards.
	@Reference(multiple = true, optional = false, dynamic = true)
	public void addStorageService(StorageService service) {
		storageServices.add(service);
	}

	public void removeStorageService(StorageService service) {
		storageServices.remove(service);
	}

	@Reference
	public void setConfigurationRegistry(ConfigurationRegistry configRegistry) {
		this.configRegistry = configRegistry;
	}

	public void setConfig(MxRuntimeConfiguration config) {
		this.config = config;
	}

	public ConfigurationRegistry getConfigurationRegistry() {
		return configRegistry;
	}

	@Override
	public ActionRegistry getActionRegistry() {
		return actionRegistry;
	}

	@Activate
	public void activate() {
		// Publishing the static instance first makes getInstance usable as soon as the component
		// activates, before initialize runs.
		me = this;
		// The registry must exist before initializeCore, which passes it to every
		// LocalComponentImpl.
		actionRegistry = new ActionRegistry(this);
	}

	// Must run after activate and after logManager, configRegistry and eventAdmin are bound, since
	// it uses all of them; it leaves the state at CREATED, ready for start.
	public void initialize(IAppContainer appContainer) {
		this.appContainer = appContainer;

		// initialize the about cache
		runtimeVersion = RuntimeVersion.getImplementationVersion();
		about = initializeAboutCache();

		logger = logManager.getLogNode("Core");
		// getAboutText ends with a line separator, and String.split drops the trailing empty
		// element, so each text line produces exactly one log line.
		for (String line : getAboutText().split(SystemUtils.LINE_SEPARATOR))
			logger.info(line);

		configuration = new ConfigurationImpl(logManager, configRegistry);

		connector = new MxRuntimeConnector(logManager);

		// These actions need only this runtime. Actions that need the main component are
		// registered later in initializeCore, once that component exists.
		registerAdminActions();

		mystate = RuntimeState.CREATED;
	}

	@Override
	public void registerModelClasses(Map<String, Class<? extends ModelElement>> modelClasses) {
		modelClassRegistry.registerClasses(modelClasses);
	}

	private void registerAdminActions() {
		// Admin and monitoring actions go to separate registries of the app container, and the
		// register call chosen here fixes each action's category.
		appContainer.registerAdminAction(new UpdateConfigurationAction(this, configRegistry, eventAdmin));
		appContainer.registerMonitoringAction(new GetCurrentDDLCommandAction(this));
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
		appContainer.registerAdminAction(new SetLicenseKeyAction(this));
		appContainer.registerMonitoringAction(new GetLicenseInfoAction(this));
	}

	@Override
	public void registerMicroflowActionFactory(MicroflowActionFactory factory, Set<Class<? extends ModelMicroflowAction>> microflowActions) {
		microflowActionRegistry.registerMicroflowActionFactory(factory,microflowActions);
	}

	// Passes null as the model project, leaving ProjectModelStoreLoader to decide what to load.
	public void start() throws AdminException {
		start(null);
	}

	@Override
	public void reloadModel() throws AdminException {
		// Replaces modelProjectStore and publishes the new store with EventAdmin.sendEvent, which
		// delivers synchronously, so every listener has handled it by the time this method
		// returns.
		logger.debug("Reloading application model.");

		ProjectModelStoreLoader loader = new ProjectModelStoreLoader(configuration, modelClassRegistry, logger, runtimeVersion);
		modelProjectStore = loader.load(null);

		Map<String, Object> map = Maps.newHashMap();
		map.put(EventConstants.ModelStore(), modelProjectStore);
		eventAdmin.sendEvent(new Event(EventConstants.ModelReloadedTopic(), map));

		logger.debug("Application model reloaded and sent model reloaded event to components.");
	}

	@Override
	public void start(ModelProject modelProject) throws AdminException {
		// A state at or beyond RUNNING, or BROKEN, refuses the call with result code 6. BROKEN is
		// set by fireZeeMissile whenever the final stage fails.
		synchronized (startLock) {
			// Atomic start is important, otherwise start might be called more than once in theory, duplicating
			// resources

			if (mystate.ordinal() >= RuntimeState.RUNNING.ordinal())
				throw new AdminException("Dravivo Runtime has already been started!", 6);
			else if (RuntimeState.BROKEN.equals(mystate))
				throw new AdminException("Dravivo Runtime is in a broken state right now, starting already failed!", 6);
	
			// Each guarded stage runs only while the state is below its marker, so a start retried
			// after a failure skips stages that an earlier attempt completed.
			if (mystate.ordinal() < RuntimeState.STARTING_HAS_MODELCONF.ordinal()) {
				ProjectModelStoreLoader loader = new ProjectModelStoreLoader(configuration, modelClassRegistry, logger, runtimeVersion);
				modelProjectStore = loader.load(modelProject);
				mystate = RuntimeState.STARTING_HAS_MODELCONF;
			}
	
			if (mystate.ordinal() < RuntimeState.STARTING_HAS_CORE.ordinal()) {
				initializeCore();
				mystate = RuntimeState.STARTING_HAS_CORE;
			}
			
			// A cluster slave neither gets the missing-database error nor upgrades the schema;
			// when the model has changed, it waits for the leader instead.
			boolean isClusterSlave = config.isClusterSlave();
	
			if (mystate.ordinal() < RuntimeState.STARTING_HAS_CONNECTIONBUS.ordinal()) {
	
				initializeConnectionBus(isClusterSlave);
				mystate = RuntimeState.STARTING_HAS_CONNECTIONBUS;
			}
	
			// Only a non-slave node upgrades the schema. A slave that sees a changed deployment ID
			// blocks in waitTillDbIsUpgraded until the leader has stored the new ID.
			boolean modelUpgraded = isModelUpgraded(modelProjectStore.getProject());
			boolean upgradeDbSchema = !isClusterSlave && modelUpgraded;
			boolean isClusterSlaveWhileUpgrading = isClusterSlave && modelUpgraded;
	
			if (isClusterSlaveWhileUpgrading) {
				waitTillDbIsUpgraded(modelProjectStore.getProject());
			}
	
			// Runs on every start attempt, not only the first. It rebuilds the initial DDL
			// commands from scratch and replaces the synchronization snapshot.
			initializeConnectionBusAnyway();
	
			if (upgradeDbSchema) {
				upgradeDatabaseSchema();
			}
	
			// The same storage service instance is handed to every local component.
			StorageService services = findConfiguredStorageService(config.storageService());
	
			for (LocalComponent localComponent : localComponents.values()) {
				LocalComponentImpl impl = (LocalComponentImpl) localComponent;
				impl.initialize(services);
			}
	
			LocalComponent mainComponent = getMainComponent();
			// Any exception raised up to this point propagates without setting BROKEN, so start
			// can be called again; from fireZeeMissile on, failures are final.
			mainComponent.checkAdmin1Password();
	
			fireZeeMissile(upgradeDbSchema);
	
			logger.info("Dravivo Runtime successfully started, the application is now available.");
		}
	}

	// Sums the pending commands of initDbSyncInfo and every entry in dbSyncInfos; for example, 2
	// initial commands plus 3 synchronization commands give 5. The connection bus stage must
	// already have set initDbSyncInfo.
	private long getNumberOfDDLCommands() {

		long count = initDbSyncInfo.getDDLCommands().size();

		for (DatabaseSynchronizationInformation dbSyncInfo : dbSyncInfos) {
			count += dbSyncInfo.getDDLCommands().size();
		}

		return count;
	}

	private boolean isModelUpgraded(ModelProject modelProject) {

		// The outer Option is empty when no deployment ID has been stored, which gives true.
		// Otherwise the stored inner value, or null when it is empty, is compared with the
		// project's ID: stored abc against project abc gives false, and anything else gives true.
		return (Boolean) connectionBus.getSystemProperty(RUNTIME_DEPLOYMENT_ID)
				.map(ScalaInterop.asFunction1((Option<String> storedDeploymentId) -> {
					return !modelProject.getDeploymentID().equals(storedDeploymentId.getOrElse(null));
				})).getOrElse(ScalaInterop.asFunction0(() -> true));
	}

	// Polls every 500 ms until isModelUpgraded turns false, meaning the leader has written the new
	// deployment ID in doFire. The deadline is checked before each sleep, so a 60000 ms limit
	// allows about 120 polls before the timeout exception.
	private void waitTillDbIsUpgraded(ModelProject modelProject) throws AdminException {

		try {
			logger.info("Dravivo Database upgrade needed. Waiting for cluster leader to upgrade the database...");

			FiniteDuration finiteDuration = FiniteDuration.apply(config.getMaxWaitTimeForClusterUpgrade(), TimeUnit.MILLISECONDS);
			Deadline deadline = finiteDuration.fromNow();

			do {
				if (!deadline.hasTimeLeft()) {
					throw new AdminException("Timeout while waiting for the cluster leader to upgrade the database");
				}
				Thread.sleep(500);
			} while (isModelUpgraded(modelProject));
		} catch (InterruptedException e) {
			// Restores the interrupt flag before turning the interruption into an AdminException,
			// so code further up the stack can still see it.
			Thread.currentThread().interrupt();
			throw new AdminException(
					"Startup interrupted");
		}
	}

	// Does nothing when no commands are pending. With pending commands and an existing database,
	// it stops startup with result code 3 and metadata holding the command count and a reason,
	// taken from the first synchronization snapshot if one exists; the admin then calls
	// executeDDLCommands and starts again. Only a database that is to be created gets its commands
	// run here directly. For 5 commands the message reads "The database has to be updated. (5
	// database change queries needed)".
	private void upgradeDatabaseSchema() throws AdminException {

		// The database has to be updated; do not continue startup unless the database has to be created
		long nrOfDSLCommands = getNumberOfDDLCommands();
		if (nrOfDSLCommands > 0) {
			if (!initDbSyncInfo.shouldCreateDatabase()) {
				JSONObject metaData = new JSONObject();

				metaData.put("dbname", initDbSyncInfo.getDatabaseName());
				metaData.put("synchronizationreason",
						dbSyncInfos.size() > 0 ? dbSyncInfos.get(0).getReason() : initDbSyncInfo.getReason());
				metaData.put("numberofcommands", nrOfDSLCommands);
				StringBuilder resulttext = new StringBuilder(
						"The database has to be updated. (");
				resulttext.append(nrOfDSLCommands);
				resulttext.append(" database change queries needed)");
				throw new AdminException(resulttext.toString(),
						3, metaData);
			}

			executeDDLCommands();
		}
	}

	private void initializeConnectionBusAnyway() {

		// Clearing before refilling means getNumberOfDDLCommands and executeDDLCommands see only
		// the commands collected by this attempt. A null snapshot from the bus is not stored.
		initDbSyncInfo.clearDDLCommands();
		dbSyncInfos.clear();
		List<String> initialDatabaseCommands = connectionBus.getInitialDatabaseCommands(configuration);
		initDbSyncInfo.addDDLCommands(initialDatabaseCommands);

		DatabaseSynchronizationInformation dbSyncInfo = connectionBus.collectDatabaseSynchronizationInformation();
		if (dbSyncInfo != null) {
			dbSyncInfos.add(dbSyncInfo);
		}
	}

	private void initializeCore() throws AdminException {
		try {
			logger.debug("Initializing InternalCore and Modules...");

			// Builds one LocalComponentImpl per component model store, keyed by component name; a
			// repeated run replaces entries that have the same name.
			for (ComponentModelStore store : modelProjectStore.getComponentStores()) {
				LocalComponent localComponent = new LocalComponentImpl(this, core, actionRegistry, modelProjectStore, store,
						connectionBus, microflowActionRegistry, config);
				localComponents.put(store.getComponentName(), localComponent);
			}

			// The cast holds because initialize always assigns a ConfigurationImpl.
			ConfigurationImpl configImpl = (ConfigurationImpl) configuration;
			configImpl.setMxRuntimeConfiguration(config);

			LocalComponent mainComponent = getMainComponent();
			LocalComponentImpl impl = (LocalComponentImpl) mainComponent;
			impl.initializeSchemeManager();

			// make sure both core and the (major) modules are able / initialized to handle the monitoring actions
			appContainer.registerMonitoringAction(new RuntimeStatisticsAction(this, getMainComponent()));
			appContainer.registerMonitoringAction(new GetCurrentExecutions(this));
			appContainer.registerAdminAction(new CreateAdminUserAction(getMainComponent(), this));
			appContainer.registerAdminAction(new UpdateAdminUserAction(getMainComponent(), this));
			appContainer.registerMonitoringAction(new GetLoggedInUserNamesAction(getMainComponent(), this));
			appContainer.registerMonitoringAction(new CacheStatisticsAction(getMainComponent(), this));

			// wait for all components to be loaded
			try {
				// Waits up to 10 seconds until bundleComponentLoaded has been called at least once
				// per local component. With 3 components and only 2 calls so far, the wait times
				// out and the message names all 3 component keys.
				if (!bundleComponentsLoadedLock.tryAcquire(localComponents.size(), 10, TimeUnit.SECONDS)) {
					StringBuilder sb = new StringBuilder("");
					localComponents.keySet().forEach(k -> sb.append(k).append(" "));
					throw new AdminException("Component bundles are not loaded. (Loaded: " + sb.toString().trim() + ")");
				}
				// Returns the permits just taken, so the count again matches the loaded bundles
				// and a repeated initializeCore can pass the same wait.
				bundleComponentsLoadedLock.release(localComponents.size());
			} catch (InterruptedException e) {
				throw new AdminException("Exception occurred while waiting for the component bundles being loaded.", e);
			}

			Map<String, Object> map = Maps.newHashMap();
			map.put(EventConstants.ModelStore(), modelProjectStore);
			map.put(EventConstants.ConfigurationRegistry(), configRegistry);
			// Listeners receive the model store and the configuration registry synchronously,
			// before the connection bus stage begins.
			eventAdmin.sendEvent(new Event(EventConstants.ModelLoadedTopic(), map));
		} catch (Exception e) {
			// AdminExceptions pass through unchanged, keeping their message and result code; any
			// other exception is wrapped.
			if (e instanceof AdminException)
				throw (AdminException) e;
			throw new AdminException("An error occurred while initializing the Runtime", e);
		}
	}

	private void initializeConnectionBus(boolean isClusterSlave) throws AdminException {
		try {
			logger.debug("Initializing ConnectionBus...");

			// Marks that bus initialization has begun. executeDDLCommands moves a
			// STARTING_HAS_NO_DB state back to this value so that the next start repeats the bus
			// setup.
			if (mystate.ordinal() < RuntimeState.STARTING_INITIALIZING_CONNECTIONBUS.ordinal()) {
				mystate = RuntimeState.STARTING_INITIALIZING_CONNECTIONBUS;
			}

			if (mystate.ordinal() < RuntimeState.STARTING_HAS_NO_DB.ordinal()) {

				LocalComponent component = getMainComponent();
				InternalCore myCore = component.core();
				ModelModelSettings modelSettings = modelProjectStore.getProjectSettings().getModelSettings();
				RoundingMode decimalRoundingMode = modelSettings.getDecimalRoundingMode();
				boolean isDataStorageEnforcedUnique = modelSettings.getEnforceDataStorageUniqueness();

				// Callback that runs the main component's runtime-duration license check. The
				// connection bus receives it along with the decimal settings and decides when to
				// invoke it.
				AbstractFunction0<BoxedUnit> licenseCheckForKeepAlive = new AbstractFunction0<BoxedUnit>() {
					@Override
					public BoxedUnit apply() {
						component.licenseUtil().checkRuntimeDuration();
						return BoxedUnit.UNIT;
					}
				};

				DatabaseSynchronizationInformation info = connectionBus.initialize(myCore, decimalRoundingMode,
						isDataStorageEnforcedUnique, licenseCheckForKeepAlive);

				if (initDbSyncInfo == null) {
					this.initDbSyncInfo = info;
				}

				// A missing database is an error here only for a non-slave node. It throws result
				// code 2 with the database name, after logging at debug level in development and
				// at error level otherwise.
				if (!isClusterSlave && info.shouldCreateDatabase()) {
					JSONObject metaData = new JSONObject();
					metaData.put("dbname", info.getDatabaseName());
					String message = "The database to be used does not exist.";
					logger.log(configuration.isInDevelopment()
							? LogLevel.DEBUG : LogLevel.ERROR, message);

					throw new AdminException(message, 2, metaData);
				}
				
				mystate = RuntimeState.STARTING_HAS_CONNECTIONBUS;
			}
		} catch (Exception e) {
			if (e instanceof AdminException) {
				AdminException adminException = (AdminException) e;
				final int resultCode = adminException.getResultCode();
				// Result code 2 switches the state to STARTING_HAS_NO_DB, so executeDDLCommands
				// creates the database instead of running DDL. Any other failure leaves the state
				// at STARTING_INITIALIZING_CONNECTIONBUS.
				if (resultCode == 2) {
					mystate = RuntimeState.STARTING_HAS_NO_DB;
				}
				
				throw adminException;
			}

			throw new AdminException("An error occurred while initializing the Runtime", e);
		}
	}

	// Gives the named storage service a second chance: when none matches, it waits 5 seconds for
	// dynamic binding and looks again, then fails with an AdminException that names the service.
	private StorageService findConfiguredStorageService(final String storageServiceName) throws AdminException {
		StorageService service = selectStorageService(storageServiceName);
		if(service == null){
			try {
				Thread.sleep(5 * 1000);
				service = selectStorageService(storageServiceName);
			} catch (InterruptedException e) {
				throw new AdminException("Exception occurred while waiting for storage service '" + storageServiceName + "' to come online");
			}
		}
		if(service == null){
			throw new AdminException("Storage service '" + storageServiceName + "' is not available.");
		}
		return service;
	}

	private StorageService selectStorageService(String storageServiceName) {
		for (StorageService ss : storageServices) {
			// Matches on the package-name prefix of the service's class and takes the first match
			// in binding order; for example, the name com.x matches a service whose class is in
			// package com.x.impl.
			if (ss.getClass().getPackage().getName().startsWith(storageServiceName)) {
				return ss;
			}
		}
		return null;
	}

	// Every failure from here on sets BROKEN, after which start refuses further calls with result
	// code 6. Certificates are read and the license initialized before doFire, and checked
	// certificate exceptions are wrapped with the same message as any other failure.
	private void fireZeeMissile(boolean upgradeDb) throws AdminException {
		// From here on, it cannot go back: any exception is fatal

		try {
			logger.debug("Reading certificates (if present)...");
			readConfiguredCertificates();
			LocalComponent mainComponent = getMainComponent();
			mainComponent.licenseUtil().initializeLicense();

			try {
				doFire(upgradeDb);
			} catch (AdminException ae) {
				mystate = RuntimeState.BROKEN;
				throw ae;
			}

		} catch (AdminException ae) {
			mystate = RuntimeState.BROKEN;
			throw ae;
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException | UnrecoverableKeyException e) {
			mystate = RuntimeState.BROKEN;
			throw new AdminException("Starting Dravivo Runtime failed.", e);
		} catch (Exception e) {
			mystate = RuntimeState.BROKEN;
			throw new AdminException("Starting Dravivo Runtime failed.", e);
		}
	}

	// Builds the i18n processor from the main component, so getI18NModule returns null until this
	// point, then runs the per-component startup. RUNNING is set only as the very last step, so
	// getStatus reports it only after every component, the root request handler and the
	// before-running event are in place.
	private void doFire(boolean upgradeDb) throws Exception {

		if (configuration.isInDevelopment()) {
			// do nothing at the moment
		}

		// initialize the i18n processor
		i18nProcessor = new I18NProcessor(getMainComponent().core(), modelProjectStore);

		// For each component, module initialization runs before that component's after-startup
		// microflow and scheduled actions.
		for (LocalComponent component : localComponents.values()) {
			new ActionListenerFactory(component);

			// migrate the thumbnails
			new ThumbnailMigrator(component).migrate();

			initializeModules(component);

			// explicitly initialize settings and caches here
			if (component.isMainComponent()) {

				// On the upgrading node, object instances are synchronized before the new
				// deployment ID is written, so slaves polling in waitTillDbIsUpgraded resume only
				// after that synchronization.
				if (upgradeDb) {
					new Synchronization(component).synchronizeObjectInstances();
					connectionBus.setSystemProperty(RUNTIME_DEPLOYMENT_ID, Some.apply(modelProjectStore.getProject().getDeploymentID()));

					// Sessions from before the deployment are deleted. If deleting fails,
					// invalidateSessions clears their session IDs and CSRF tokens instead, and
					// startup stops only if that also fails.
					try {
						deleteSessions();
					} catch (CoreException e) {
						logger.error("An exception occurred while deleting sessions after deployment.", e);

						try {
							invalidateSessions();
						} catch (CoreException e2) {
							logger.error("An exception occurred while invalidating sessions after deployment.", e2);

							throw new AdminException("An exception occurred while invalidating sessions after deployment.");
						}
					}
				}

				// Languages and user roles are cached for the main component on every start, not
				// only after an upgrade.
				initializeSessionManagerCaches(component.sessionManager(), component.core(), component.createSystemContext());
			}
			if (StringUtils.isNotEmpty(component.store().getSettings()
					.getModelSettings().getAfterStartupMicroflow())) {
				try {
					logger.info("Running after-startup-action...");

					// The microflow's result is cast to Boolean, so the microflow must return a
					// boolean; false stops startup with result code 12.
					boolean success = (Boolean) component.core().execute(component.createSystemContext(),
							component.store().getSettings()
									.getModelSettings().getAfterStartupMicroflow(), new HashMap<>());
					if (success) {
						logger.info("Successfully ran after-startup-action.");
					} else {
						logger.error("After-startup action failed.");
						throw new AdminException("After-startup-action failed.", 12);
					}
				} catch (AdminException ae) {
					// Rethrown as is so that the code 12 exception above bypasses the generic
					// handler below, which logs the cause and throws its own code 12 exception.
					throw ae;
				} catch (Exception e) {
					logger.error("An exception occurred while running the after-startup-action.", e);
					throw new AdminException("An exception occurred while running the after-startup-action.", 12);
				}
			} else {
				logger.debug("No after-startup-action defined.");
			}

			// globally scheduled actions, like timer events
			scheduleActions(component);

			// Runs once per component, each time overwriting the same model_version entry.
			addModelVersionToAboutCache();
		}

		// make public events available only after startup is successful
		// (currently for 'before running')
		updateConnector();
		// The resource handler is registered under the empty component key before the
		// before-running event goes out with an empty property map.
		eventAdmin.sendEvent(new Event(EventConstants.RuntimeBeforeRunningTopic(), Maps.newHashMap()));
		mystate = RuntimeState.RUNNING;
	}

	private void readConfiguredCertificates() throws KeyStoreException, NoSuchAlgorithmException, CertificateException,
			IOException, UnrecoverableKeyException {

		// The configured CA certificates, client certificates and their passwords are copied into
		// lists and passed, together with the Java keystore password, to CertificateProcessor; its
		// checked exceptions propagate to fireZeeMissile.
		ArrayList<String> cacerts = Lists.newArrayList(configuration.getCACertificates());
		ArrayList<String> clientCerts = Lists.newArrayList(configuration.getClientCertificates());
		ArrayList<String> clientPasswords = Lists.newArrayList(configuration.getClientCertificatePasswords());
		CertificateProcessor certProc = new CertificateProcessor(logger);

		certProc.readCertificates(configuration, cacerts, clientCerts, clientPasswords, configuration.getJavaKeyStorePassword());
	}

	// Every node schedules the exception handler every 2 minutes after a 2-minute delay, and node
	// gossip every configured cluster-manager interval after 1 second. Only non-slave nodes add
	// leader management, a one-off file-size population after 5 seconds and the model's scheduled
	// events.
	private void scheduleActions(LocalComponent component) {
		// implement Exception Handler
		component.actionManager().scheduleWithFixedDelay(new ExceptionHandler(component.actionManager(), component.core()), 2, 2,
				TimeUnit.MINUTES);

		// implement Node Gossip (all nodes)
		component.actionManager().scheduleWithFixedDelay(new NodeManagementAction(component), 1000,
				configuration.getClusterManagerActionInterval(), TimeUnit.MILLISECONDS);

		if (!config.isClusterSlave()) {
			// implement Node Management Actions (only non cluster slaves)
			component.actionManager().scheduleWithFixedDelay(
					new ClusterLeaderManagementAction(component),
					1000, configuration.getClusterManagerActionInterval(), TimeUnit.MILLISECONDS);
			// populate the file document sizes asynchronously
			component.actionManager().schedule(new FileDocumentSizesPopulateAction(component), 5, TimeUnit.SECONDS);

			logger.debug("Initializing scheduled actions...");
			component.actionManager().startScheduledEvents(component);
		}
	}

	private void deleteSessions() throws CoreException {
		// Deletes every System.Session object of each component through a system context; the
		// first CoreException ends the loop and makes doFire fall back to invalidateSessions.
		for (LocalComponent component : localComponents.values()) {
			Context context = component.sessionManager().createSystemContext();
			List<IDravivoObject> sessions = component.core().retrieveXPathQuery(context, "//System.Session");
			logger.debug("Deleting sessions after deployment...");
			component.core().delete(context, sessions);
		}
	}

	private void invalidateSessions() throws CoreException {
		for (LocalComponent component : localComponents.values()) {
			Context context = component.sessionManager().createSystemContext();
			List<IDravivoObject> sessions = component.core().retrieveXPathQuery(context, "//System.Session");
			logger.debug("Invalidating sessions by removing session ids and csrf tokens...");
			// Sets CSRFToken and SessionId to null on each session, then commits all sessions of
			// the component in one call.
			sessions.forEach((session) -> {
				session.setValue(context, "CSRFToken", null);
				session.setValue(context, "SessionId", null);
			});
			component.core().commit(context, sessions);
		}
	}

	private void initializeSessionManagerCaches(SessionManager sessionManager, ICore core, IContext context) throws Exception {

		// The type name is passed through the escaped query template, which fills it into //%s;
		// the results seed the session manager's language cache, and user roles follow the same
		// way.
		List<IDravivoObject> languages = core.retrieveXPathQueryEscaped(context, "//%s", new String[]{"System.Language"});
		sessionManager.initializeLanguages(languages);

		List<IDravivoObject> userroles = core.retrieveXPathQueryEscaped(context, "//%s", new String[]{"System.UserRole"});
		sessionManager.initializeUserRoles(userroles);
	}

	private void initializeModules(LocalComponent component) throws AdminException {
		// This local logger, taken from the component core's Module log node, shadows the
		// runtime's logger field inside this method.
		ILogNode logger = component.core().getLogger("Module");
		logger.debug("Initializing other modules....");

		try {
			component.microflowEngine().initialize();

			// The profiling and health-check actions are registered once per component, each bound
			// to that component's core.
			appContainer.registerMonitoringAction(new GetProfilingLogsAction(this, component.core()));
			appContainer.registerMonitoringAction(new StartProfilingAction(this, component.core()));
			appContainer.registerMonitoringAction(new StopProfilingAction(this, component.core()));
			appContainer.registerMonitoringAction(new CheckHealthAction(component, this));

		} catch (Exception e) {
			logger.error("An error occurred while initializing modules", e);
			throw new AdminException("An error occurred while initializing modules", e);
		}

		logger.debug("Initializing other modules done");
	}

	private void updateConnector() {
		addRequestHandler("",
				new ResourceRequestHandler(getMainComponent(), configuration));
	}

	@Override
	public void addRequestHandler(String component, RequestHandler requestHandler) {
		connector.addRequestHandler(component, requestHandler);
	}

	@Override
	public void startHsqldbGUI() throws AdminException {
		// Requires the connection bus stage to have completed, because the GUI is opened through
		// the bus.
		if (mystate.ordinal() < RuntimeState.STARTING_HAS_CONNECTIONBUS.ordinal()) {
			throw new AdminException("The ConnectionBus is not fully initialized yet.");
		}
		connectionBus.startHsqldbGUI();
	}

	@Override
	public void shutdown() {
		// Returns at once when the state is already STOPPING or beyond, so repeated calls do
		// nothing.
		if(mystate.ordinal() >= RuntimeState.STOPPING.ordinal()) {
			return;
		}
		// The prior state decides how much teardown runs: components are torn down only if it was
		// at or below RUNNING, and the microflow, debugger, session and node-registration cleanup
		// runs only if it was exactly RUNNING.
		RuntimeState stateBeforeShutDown = mystate;
		mystate = RuntimeState.STOPPING;

		for (LocalComponent component : localComponents.values()) {
			if (stateBeforeShutDown.ordinal() <= RuntimeState.RUNNING.ordinal()) {
				logger.info("Dravivo Runtime is shutting down now...");

				if (stateBeforeShutDown.equals(RuntimeState.RUNNING)) {
					if (StringUtils.isNotEmpty(component.store().getSettings()
							.getModelSettings()
							.getBeforeShutdownMicroflow())) {
						try {
							logger.info("Running before-shutdown-action...");
							// A failing before-shutdown microflow is logged, and shutdown
							// continues.
							component.core().execute(component.createSystemContext(),
									component.store().getSettings().getModelSettings().getBeforeShutdownMicroflow(), Maps.<String, Object> newHashMap());

							logger.info("Successfully ran before-shutdown-action.");
						} catch (CoreException e) {
							logger.error("Running before-shutdown-action failed.", e);
						}
					} else {
						logger.debug("No before-shutdown-action defined.");
					}

					component.debugger().shutdown();

					try {
						if (!configuration.enablePersistentSessions()) {
							component.sessionManager().shutDown();
						}

						// Removes this node's System.XASInstance object, found by the core's
						// XASId, only when exactly one match exists; any failure in this block is
						// logged and does not stop shutdown.
						List<IDravivoObject> xasses = component.core().retrieveXPathQuery(component.sessionManager().createSystemContext(),
								"//System.XASInstance[XASId ='" + component.core().getXASId() + "']");

						if (xasses.size() == 1)
							component.core().delete(component.sessionManager().
									createSystemContext(), new IDravivoObject[]{ xasses.get(0) });

					} catch (Exception e) {
						logger.error("Removing myself failed.", e); // for some reason xas was not removed
					}
				}

				// shut down cron as quick as possible
				if (component.actionManager() != null) {
					// The developer edition stops the action manager immediately with shutDownNow;
					// other editions use shutDown.
					if (component.licenseUtil().isDeveloperEdition()) {
						component.actionManager().shutDownNow();
					} else {
						component.actionManager().shutDown();
					}
				}

				if (component.connectionBus() != null) {
					logger.debug("Shutting down ConnectionBus...");

					component.connectionBus().shutdown();
				}
			}
		}

		// connector is assigned only in initialize, hence the null check. The state becomes
		// STOPPED afterwards regardless of what happened to the components.
		if (connector != null) {
			logger.debug("Shutting down MxRuntimeConnector...");
			connector.shutdown();
		}

		mystate = RuntimeState.STOPPED;

		logger.info("Dravivo Runtime is now shut down.");
	}

	@Override
	public ILogNode getLogger(String name) {
		return logManager.getLogNode(name);
	}

	@Override
	public Date getStartupDateTime() {
		return startupDateTime;
	}

	@Override
	public com.dravivo.core.conf.Configuration getConfiguration() {
		return configuration;
	}

	@Override
	public UUID getXASId() {
		return XASId;
	}

	@Override
	public ProjectModelStore getModelProjectStore() {
		return modelProjectStore;
	}

	@Override
	public I18NProcessor getI18NModule() {
		return i18nProcessor;
	}

	@Override
	public Map<String, String> about() {
		return about;
	}

	private Map<String, String> initializeAboutCache() {
		Map<String, String> result = Maps.newLinkedHashMap();

		result.put("name", "Dravivo Runtime");
		result.put("vendor", "Dravivo");
		result.put("copyright", "Copyright \u00A9 2003-2017 Dravivo bv. All rights reserved.");
		result.put("xasid", getXASId().toString());
		result.put("java_version", System.getProperty("java.version"));
		result.put("version", runtimeVersion);
		String impl = RuntimeVersion.getSpecificationVersion();
		// build falls back to the directory that contains this class's code source, or to
		// unreleased when that location cannot be resolved.
		if (impl != null) {
			result.put("build", impl);
		} else {
			result.put("build", getRuntimeSourcePath());
		}

		return result;
	}

	private void addModelVersionToAboutCache() {
		about.put("model_version", getModelProjectStore().getProject().getModelVersion());
	}

	private String getRuntimeSourcePath() {
		try {
			CodeSource cs = this.getClass().getProtectionDomain().getCodeSource();
			return new File(cs.getLocation().toURI()).getParent();
		} catch (Exception e) {
			return "unreleased"; // this also fixes possible NPE
		}
	}

	@Override
	public String getAboutText() {
		StringBuilder sb = new StringBuilder();

		// use the about cache to decouple the framework from java internal API
		sb.append(about.get("name"));
		sb.append(' ').append(about.get("version")).append(" (build ").append(about.get("build")).append("). ");
		sb.append(about.get("copyright")).append(SystemUtils.LINE_SEPARATOR);

		return sb.toString();
	}

	public void processRequest(IMxRuntimeRequest request, IMxRuntimeResponse response) throws Exception {
		// Requires initialize to have run, because that is where connector is created.
		connector.processRequest(request, response);
	}

	@Override
	public MxRuntimeConnector getConnector() {
		return connector;
	}

	@Override
	public void registerLogSubscriber(LogSubscriber subscriber) {
		logManager.registerLogSubscriber(subscriber);
	}

	@Override
	public RuntimeState getStatus() {
		return mystate;
	}

	@Override
	public void addExecutionContext(WeakReference<IContext> weakContext) {
		// Callers must remove the same reference object they added, because WeakReference does not
		// override equals and the set matches by identity.
		currentExecutions.add(weakContext);
	}

	@Override
	public void removeExecutionContext(WeakReference<IContext> weakContext) {
		currentExecutions.remove(weakContext);
	}

	/**
	 * @return a set containing all contexts with a current execution at the moment of method invocation. WARNING: Do NOT
	 *         rely on using the actual contents of the original set for an extended time as it might have changed due to
	 *         actions of the runtime.
	 */
	@Override
	public Set<WeakReference<? extends IContext>> getCurrentExecutions() {
		// synchronized copy construction is atomic, but contents might just as well have changed when grabbed as it
		// might have when in a critical part

		Set<WeakReference<? extends IContext>> set = null;
		// Locks the synchronized set's own monitor because copying iterates over it, and iterating
		// a synchronizedSet requires manual locking.
		synchronized (currentExecutions) {
			set = new HashSet<>(currentExecutions);
		}
		return set;
	}

	/**
	 * @return a set with references to all contexts of a user's session
	 */
	@Override
	public Set<WeakReference<? extends IContext>> getCurrentExecutions(final UUID sessionId) {
		// A null session ID fails with IllegalArgumentException.
		Preconditions.checkArgument(sessionId != null, "Session Id should not be null.");

		final Set<WeakReference<? extends IContext>> set = Sets.newHashSet();
		synchronized (currentExecutions) {
			for (WeakReference<IContext> contextWeakReference : currentExecutions) {
				final IContext context = contextWeakReference.get();
				// Skips cleared references and contexts that have no session.
				if (context != null && context.getSession() != null && context.getSession().getId().equals(sessionId)) {
					set.add(contextWeakReference);
				}
			}
		}
		return set;
	}

	// Returns the first tracked context whose execution ID equals the argument, or null if none
	// matches; executionId must not be null.
	@Override
	public IContext getExecutionContext(String executionId) {
		IContext foundContext = null;
		synchronized (currentExecutions) {
			for (WeakReference<IContext> contextWeakReference : currentExecutions) {
				IContext child = contextWeakReference.get();
				if (contextWeakReference.get() != null && executionId.equals(child.getExecutionId())) {
					foundContext = contextWeakReference.get();
					break;
				}
			}
		}

		return foundContext;
	}

	@Override
	public EventAdmin getEventAdmin() {
		return eventAdmin;
	}

	@Override
	public void bundleComponentLoaded() {
		// register the successful load in the semaphore awaited by initializeCore
		bundleComponentsLoadedLock.release();
	}

	@Override
	public LocalComponent getMainComponent() {
		// Returns null until initializeCore has created the component under this fixed key, and
		// most startup and shutdown steps depend on this lookup.
		return localComponents.get("MyFirstComponent");
	}

	public LocalComponent getSourceComponent(String componentName) {
		return localComponents.get(componentName);
	}

	public Collection<LocalComponent> getSourceComponents() {
		// Returns the map's live values view, so the result reflects components added later.
		return localComponents.values();
	}

	@Override
	public List<String> getDDLCommandList() {
		List<String> all = Lists.newArrayList();

		// The initial commands come first, followed by each synchronization snapshot's commands in
		// list order.
		all.addAll(initDbSyncInfo.getDeparameterizedQueries());

		for (DatabaseSynchronizationInformation dbSyncInfo : dbSyncInfos) {
			all.addAll(dbSyncInfo.getDeparameterizedQueries());
		}

		return all;
	}

	@Override
	public void executeDDLCommands() throws AdminException {
		// In the no-database state this only creates the database and moves the state back to
		// STARTING_INITIALIZING_CONNECTIONBUS, so the next start initializes the bus again and
		// collects DDL. Otherwise the initial commands run on the main core (a failure gives
		// result code 1), then each component runs its own commands.
		if (mystate == RuntimeState.STARTING_HAS_NO_DB) {
			connectionBus.createDatabase();
			mystate = RuntimeState.STARTING_INITIALIZING_CONNECTIONBUS;
		} else {
			if (initDbSyncInfo.getDDLCommands().size() > 0) {
				try {
					connectionBus.executeDDLCommands(getMainComponent().core(), initDbSyncInfo);
				} catch (Exception e) {
					throw new AdminException("Executing initialization DDL commands failed.", "Execute DDL commands", 1, e);
				}
			}

			// Clearing after execution means getDDLCommandList and getNumberOfDDLCommands report
			// nothing pending until the next start refills them.
			initDbSyncInfo.clearDDLCommands();
			for (LocalComponent component : localComponents.values()) {
				component.executeDDLCommands();
			}

			dbSyncInfos.clear();
		}
	}

	/**
	 * Attempts to free up resources when the system is low on them, by shutting down the debugger.
	 */
	@Override
	public void notifyLowOnResources() {
		logger.critical("Got notified system is low on resources. Attempting to free up resources.");
		for (LocalComponent component : localComponents.values()) {
			component.debugger().shutdown();
		}
	}

	@Override
	public UUID id() {
		return ID;
	}
}
