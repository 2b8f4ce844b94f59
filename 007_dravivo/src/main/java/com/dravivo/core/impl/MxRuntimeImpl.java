/*
 * Central runtime component. The constructor creates an Akka actor system and the model-class and
 * microflow-action registries, and injected setters supply the log manager, event admin and
 * connection bus. The runtime is then driven through initialize, start and shutdown. Progress is
 * held in mystate, and start compares RuntimeState ordinals so that a retried start skips phases
 * that already completed: model load, connection-bus setup and database connection. A successful
 * start loads the project model, builds one LocalComponent per component store, waits for bundle
 * components to signal, validates the database, initializes the components and runs
 * fireZeeMissile, which ends in RUNNING. It also tracks live execution contexts through weak
 * references and collects DDL commands, which it either reports or executes.
 */
package com.dravivo.core.impl;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import akka.actor.ActorSystem;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dravivo.core.CoreException;
import com.dravivo.core.component.InternalCore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.component.LocalComponentImpl;
import com.dravivo.core.component.MxRuntime;
import com.dravivo.core.conf.CertificateProcessor;
import com.dravivo.core.conf.Configuration;
import com.dravivo.core.conf.ConfigurationImpl;
import com.dravivo.core.event.EventConstants;
import com.dravivo.core.session.ActionDispatching;
import com.dravivo.RuntimeAdminAction;
import com.dravivo.ComponentStatusAdminAction;
import com.dravivo.ModelInfoAdminAction;
import com.dravivo.LicenseInformationAction;
import com.dravivo.SetLicenseAction;
import com.dravivo.AboutAction;
import com.dravivo.ConnectionBusMonitoringAction;
import com.dravivo.CheckHealthAction;
import com.dravivo.CurrentRuntimeRequestsAction;
import com.dravivo.ProfilerLogsAction;
import com.dravivo.RuntimeStatisticsAction;
import com.dravivo.RuntimeStatusAction;
import com.dravivo.StartProfilerAction;
import com.dravivo.StopProfilerAction;
import com.dravivo.ClusterManagerAction;
import com.dravivo.ActionListenerRegistrar;
import com.dravivo.MainComponentAdminAction;
import com.dravivo.ShutdownAdminAction;
import com.dravivo.LicenseAdminAction;
import com.dravivo.ConfigurationAdminAction;
import com.dravivo.ConnectionBusAdminAction;
import com.dravivo.ThreadDumpAdminAction;
import com.dravivo.CacheAdminAction;
import com.dravivo.DebugAdminAction;
import com.dravivo.SessionAdminAction;
import com.dravivo.ModelReloadAdminAction;
import com.dravivo.externalinterface.connector.MxRuntimeConnector;
import com.dravivo.externalinterface.connector.RequestHandler;
import com.dravivo.externalinterface.connector.ResourceRequestHandler;
import com.dravivo.ActivityActionFactory;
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
import com.dravivo.modelstorage.ComponentModelStore;
import com.dravivo.modelstorage.ModelClassRegistry;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.modelstorage.i18n.I18NProcessor;
import com.dravivo.modules.microflowengine.actions.MicroflowActionFactory;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBus;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.DatabaseSynchronizationInformation;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.util.classloading.Runner;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.lang.ref.WeakReference;
import java.security.CodeSource;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.json.JSONObject;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

@Component
public class MxRuntimeImpl implements MxRuntime, IMxRuntime {
	/**
	 * Generated once per instance. It is exposed by getXASId and written into the about map as
	 * "xasid".
	 */
	private final UUID XASId = UUID.randomUUID();
	private final Date startupDateTime = new Date(System.currentTimeMillis());

	private ILogNode logger;
	private IAppContainer appContainer;
	private Map<String, String> about;
	/**
	 * Assigned in initialize, not in the constructor, so getInstance returns null until initialize
	 * has run.
	 */
	private static MxRuntime me = null;

	private ILogManager logManager;
	private EventAdmin eventAdmin;
	private MxRuntimeConnector connector;
	private I18NProcessor i18nProcessor;
	private ProjectModelStore modelProjectStore;
	private Configuration configuration;

	public static MxRuntime getInstance() {
		return me;
	}

	/**
	 * Holds weak references, so a registered context is not kept reachable by this set alone. The
	 * set is synchronized, but iterating it still needs its monitor, which the getters below take.
	 */
	private final Set<WeakReference<IContext>> currentExecutions = Collections
			.synchronizedSet(new HashSet<WeakReference<IContext>>());

	/**
	 * Initial value; initialize moves it to CREATED. All later checks compare ordinals, so the
	 * declaration order of RuntimeState decides which phases a start skips.
	 */
	private RuntimeState mystate = RuntimeState.FEUT;

	private String runtimeVersion;

	/**
	 * Created in the constructor and shut down at the end of shutdown. It is shared with the
	 * model-class registry and the action dispatching.
	 */
	private final ActorSystem actorSystem;

	private ActionDispatching actionDispatching;
	private ConnectionBus connectionBus;
	private final ModelClassRegistry modelClassRegistry;
	private final ActivityActionFactory microflowActionRegistry;

	/**
	 * Keyed by component name and filled by initializeCore from the model's component stores.
	 * getMainComponent reads one fixed key from it.
	 */
	private final Map<String, LocalComponent> localComponents = Maps.newHashMap();

	/**
	 * Connection-level sync info from the first successful database connection. It is only
	 * assigned while null, so it survives retried starts, and validateDatabase and
	 * getDDLCommandList require it to be set.
	 */
	private DatabaseSynchronizationInformation initDbSyncInfo;
	private final List<DatabaseSynchronizationInformation> dbSyncInfos = Lists.newArrayList();

	/**
	 * Starts with zero permits. Each bundleComponentLoaded call adds one, and start waits for one
	 * permit per local component.
	 */
	private final Semaphore bundleComponentsLoadedLock;

	/**
	 * Serializes start calls, so two callers cannot run the phase steps concurrently.
	 */
	private final Object startLock = new Object();

	public MxRuntimeImpl() {
		super();

		// The config is loaded through MxRuntime's class loader, while the actor system itself is
		// given Akka's class loader. This matters when each bundle has its own class loader.
		actorSystem = ActorSystem.create("MxRuntimeSystem", ConfigFactory.load(MxRuntime.class.getClassLoader()),
				ActorSystem.class.getClassLoader());

		modelClassRegistry = new ModelClassRegistry(actorSystem);
		microflowActionRegistry = new ActivityActionFactory();
		bundleComponentsLoadedLock = new Semaphore(0);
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

	/**
	 * First phase of initializing the runtime.
	 */
	public void initialize(IAppContainer appContainer) {
		// Published first, so getInstance returns this runtime even if a later step of initialize
		// throws.
		me = this;

		this.appContainer = appContainer;

		// Read from the package manifest, so it is null when the class is not loaded from a
		// packaged jar. initializeAboutCache needs it, so it must be set before that call.
		runtimeVersion = MxRuntime.class.getPackage().getImplementationVersion();

		about = initializeAboutCache();
		logger = logManager.getLogNode("Core");

		// getAboutText ends with a line separator. Splitting on it yields the text line by line,
		// and the trailing empty piece is dropped by split.
		for (String line : this.getAboutText().split(SystemUtils.LINE_SEPARATOR)) {
			logger.info(line);
		}

		configuration = new ConfigurationImpl(logManager);
		connector = new MxRuntimeConnector(logManager);

		// configuration and connector are created first because the actions registered here
		// receive this runtime and may read them.
		registerAdminActions();

		// Marks the end of the first phase; start then takes the runtime towards RUNNING.
		mystate = RuntimeState.CREATED;
	}

	@Override
	public void registerModelClasses(Map<String, Class<? extends ModelElement>> classes) {
		modelClassRegistry.registerClasses(classes);
	}

	/**
	 * Only actions that need just the runtime are registered here. Actions needing the main
	 * component are added in initializeCore, and per-component profiler and health actions in
	 * initializeModules.
	 */
	private void registerAdminActions() {
		appContainer.registerAdminAction(new ModelReloadAdminAction(this));

		appContainer.registerAdminAction(new LicenseAdminAction(this));
		appContainer.registerAdminAction(new ConfigurationAdminAction(this));
		appContainer.registerAdminAction(new ShutdownAdminAction(this));
		appContainer.registerAdminAction(new DebugAdminAction(this));
		appContainer.registerAdminAction(new ThreadDumpAdminAction(this));

		appContainer.registerMonitoringAction(new AboutAction(this));
		appContainer.registerMonitoringAction(new RuntimeStatusAction(this));

		appContainer.registerAdminAction(new RuntimeAdminAction(this));
		appContainer.registerAdminAction(new ComponentStatusAdminAction(this));
		appContainer.registerAdminAction(new ModelInfoAdminAction(this));
		appContainer.registerAdminAction(new CacheAdminAction(this));

		appContainer.registerMonitoringAction(new SetLicenseAction(this));
		appContainer.registerMonitoringAction(new LicenseInformationAction(this));
	}

	@Override
	public void registerMicroflowActionFactory(MicroflowActionFactory microflowActionFactory,
			Set<Class<? extends ModelMicroflowAction>> actionClasses) {
		microflowActionRegistry.register(microflowActionFactory, actionClasses);
	}

	public void start() throws AdminException {
		start(null);
	}

	/**
	 * Builds a fresh model store from a null project and broadcasts it. EventAdmin.sendEvent
	 * delivers synchronously, so listeners have handled the new store before the debug line runs.
	 * localComponents are not rebuilt here.
	 */
	@Override
	public void reloadModel() throws AdminException {
		logger.debug("Reloading application model.");

		ProjectModelStoreLoader projectModelStoreLoader = new ProjectModelStoreLoader(configuration,
				modelClassRegistry, logger, runtimeVersion);
		modelProjectStore = projectModelStoreLoader.load(null);

		Map<String, Object> eventProperties = Maps.newHashMap();
		eventProperties.put(EventConstants.ModelStore(), modelProjectStore);

		eventAdmin.sendEvent(new Event(EventConstants.ModelReloadedTopic(), eventProperties));
		logger.debug("Application model reloaded and sent model reloaded event to components.");
	}

	@Override
	public void start(ModelProject project) throws AdminException {
		synchronized (startLock) {
			// Refuses any state at or past RUNNING, which includes a runtime that is stopping or
			// stopped.
			if (mystate.ordinal() >= RuntimeState.RUNNING.ordinal()) {
				throw new AdminException("Acme Runtime has already been started!", 6);
			}

			if (RuntimeState.BROKEN.equals(mystate)) {
				// Throw an administrative exception in case the runtime is
				// already in broken state.
				throw new AdminException("Acme Runtime is in a broken state right now, starting already failed!", 6);
			}

			try {
				// Each phase runs only if the state has not yet reached it. For example, after a
				// failure with result code 2 and a later executeDDLCommands call, the state is
				// STARTING_INITIALIZED_CONNECTIONBUS. The retry then skips loading the model and
				// re-enters initializeCore at the database-connection step.
				if (mystate.ordinal() < RuntimeState.STARTING_HAS_MODELCONF.ordinal()) {
					ProjectModelStoreLoader projectModelStoreLoader = new ProjectModelStoreLoader(configuration,
							modelClassRegistry, logger, runtimeVersion);
					modelProjectStore = projectModelStoreLoader.load(project);

					mystate = RuntimeState.STARTING_HAS_MODELCONF;
				}

				if (mystate.ordinal() < RuntimeState.STARTING_HAS_CONNECTIONBUS.ordinal()) {
					initializeCore();
					mystate = RuntimeState.STARTING_HAS_CONNECTIONBUS;
				}

				try {
					// Waits at most 10 seconds for one permit per component, then releases them
					// all so the count stays available for a later start. With two components and
					// only one bundleComponentLoaded call, this times out and throws. With no
					// components it succeeds immediately.
					if (!bundleComponentsLoadedLock.tryAcquire(localComponents.size(), 10, TimeUnit.SECONDS)) {
						throw new AdminException("Component bundles are not loaded.");
					}
					bundleComponentsLoadedLock.release(localComponents.size());
				} catch (InterruptedException ex) {
					throw new AdminException("Exception occurred while waiting for the component bundles being loaded.",
							ex);
				}

				Map<String, Object> eventProperties = Maps.newHashMap();
				eventProperties.put(EventConstants.ModelStore(), modelProjectStore);
				// Listeners receive the loaded store synchronously before the database is
				// validated.
				eventAdmin.sendEvent(new Event(EventConstants.ModelLoadedTopic(), eventProperties));
			} catch (AdminException e) {
				throw e;
			}

			// May throw with result code 3. The state stays STARTING_HAS_CONNECTIONBUS, so after
			// executeDDLCommands a new start resumes from the bundle wait.
			validateDatabase();

			// Components are initialized only after the database schema has been found up to date
			// or has just been created.
			for (LocalComponent localComponent : localComponents.values()) {
				localComponent.initialize();
			}

			// Any failure from here on sets BROKEN, which makes every later start refuse
			// immediately.
			fireZeeMissile();

			logger.info("Acme Runtime successfully started, the application is now available.");
		}
	}

	private void initializeCore() throws AdminException {
		try {
			logger.debug("Initializing InternalCore and Modules...");

			// The state is set before the connection manager is initialized. If initialization
			// throws, the state stays STARTING_INITIALIZING_CONNECTIONBUS and this step is run
			// again on the next attempt.
			if (mystate.ordinal() < RuntimeState.STARTING_INITIALIZED_CONNECTIONBUS.ordinal()) {
				// The connection manager is built from the datastore configuration before any
				// connection is opened.
				mystate = RuntimeState.STARTING_INITIALIZING_CONNECTIONBUS;
				connectionBus.initializeConnectionManager(configuration.getDataStoreConfiguration());
				mystate = RuntimeState.STARTING_INITIALIZED_CONNECTIONBUS;
			}

			if (mystate.ordinal() < RuntimeState.STARTING_HAS_NO_DB.ordinal()) {
				// The connection is opened with the connection bus's class loader as the context,
				// through Runner.
				DatabaseSynchronizationInformation dbSynchInfo = new Runner<DatabaseSynchronizationInformation>() {
					protected DatabaseSynchronizationInformation initializeConnection() throws Exception {
						return connectionBus.initializeConnection();
					}

					@Override
					protected DatabaseSynchronizationInformation execute() throws Exception {
						return initializeConnection();
					}
				}.doRunUsingClassLoaderOf(connectionBus.getClass());

				if (initDbSyncInfo == null) {
					initDbSyncInfo = dbSynchInfo;
				}

				// A missing database is reported with result code 2 and the database name. It is
				// logged at DEBUG in development and at ERROR otherwise. The catch block below
				// turns code 2 into STARTING_HAS_NO_DB.
				if (dbSynchInfo.shouldCreateDatabase()) {
					JSONObject additionalInfo = new JSONObject();
					additionalInfo.put("dbname", dbSynchInfo.getDatabaseName());

					String error = "The database to be used does not exist.";
					logger.log(configuration.isInDevelopment() ? LogLevel.DEBUG : LogLevel.ERROR, error);
					throw new AdminException(error, 2, additionalInfo);
				}

				mystate = RuntimeState.STARTING_HAS_CONNECTIONBUS;
			}

			// Components are keyed by name, so a repeated initializeCore replaces existing entries
			// rather than adding duplicates.
			for (ComponentModelStore componentModelStore : modelProjectStore.getComponentStores()) {
				localComponents.put(componentModelStore.getComponentName(), new LocalComponentImpl(this,
						modelProjectStore, componentModelStore, connectionBus));
			}

			// Action dispatching and the actions below are bound to the component stored under
			// getMainComponent's fixed key. That is why they are registered only once
			// localComponents has been filled.
			actionDispatching = new ActionDispatching(getMainComponent(), actorSystem);

			appContainer.registerMonitoringAction(new RuntimeStatisticsAction(this, this.getMainComponent()));
			appContainer.registerMonitoringAction(new CurrentRuntimeRequestsAction(this, this.getMainComponent()
					.actionManager()));
			appContainer.registerAdminAction(new MainComponentAdminAction(getMainComponent(), this));
			appContainer.registerAdminAction(new SessionAdminAction(getMainComponent(), this));
			appContainer.registerAdminAction(new ConnectionBusAdminAction(getMainComponent(), this));
			appContainer.registerMonitoringAction(new ConnectionBusMonitoringAction(getMainComponent(), this));
		} catch (Exception e) {
			// Code 2 records STARTING_HAS_NO_DB so that executeDDLCommands creates the database
			// instead of running DDL. Any exception that is not an AdminException is wrapped in a
			// generic AdminException.
			if (e instanceof AdminException) {
				AdminException adminException = (AdminException) e;

				// result code 2: the database does not exist yet
				if (adminException.getResultCode() == 2) {
					mystate = RuntimeState.STARTING_HAS_NO_DB;
				}
				throw adminException;
			} else {
				throw new AdminException("An error occurred while initializing the Runtime", e);
			}
		}
	}

	private void validateDatabase() throws AdminException {
		// The connection-level initial commands are appended to initDbSyncInfo. Component results
		// are rebuilt from scratch on every call, and a null result from validateDataStore means
		// that component needs no change.
		List<String> ddlCommands = connectionBus.getInitialDatabaseCommands(configuration);
		initDbSyncInfo.addDDLCommands(ddlCommands);
		dbSyncInfos.clear();

		for (LocalComponent localComponent : localComponents.values()) {
			DatabaseSynchronizationInformation dbSyncInfo = localComponent.validateDataStore();
			if (dbSyncInfo != null) {
				dbSyncInfos.add(dbSyncInfo);
			}
		}

		// If the database is flagged for creation, the pending commands run now. Otherwise start
		// stops with code 3. For example, 2 initial commands plus 3 from one component give
		// numberofcommands 5 and the message "The database has to be updated. (5 database change
		// queries needed)". The reason comes from the first component entry if there is one,
		// otherwise from the connection-level info.
		if (getNumberOfDDLCommands() > 0) {
			if (initDbSyncInfo.shouldCreateDatabase()) {
				executeDDLCommands();
			} else {
				long numberOfDDLCommands = getNumberOfDDLCommands();

				JSONObject additionalInfo = new JSONObject();
				additionalInfo.put("dbname", initDbSyncInfo.getDatabaseName());
				additionalInfo.put("synchronizationreason",
						dbSyncInfos.size() > 0 ? dbSyncInfos.get(0).getReason() : initDbSyncInfo.getReason());
				additionalInfo.put("numberofcommands", numberOfDDLCommands);

				StringBuilder err = new StringBuilder("The database has to be updated. (");
				err.append(numberOfDDLCommands).append(" database change queries needed)");

				throw new AdminException(err.toString(), 3, additionalInfo);
			}
		}
	}

	private long getNumberOfDDLCommands() {
		// Total equals the connection-level command count plus the count of every component entry
		// in dbSyncInfos.
		long numberOfDDLCommands = initDbSyncInfo.getDDLCommands().size();

		for (DatabaseSynchronizationInformation databaseSynchronizationInformation : dbSyncInfos) {
			numberOfDDLCommands += databaseSynchronizationInformation.getDDLCommands().size();
		}

		return numberOfDDLCommands;
	}

	private void fireZeeMissile() throws AdminException {
		// License initialization runs outside the try, so a failure there propagates without
		// setting BROKEN.
		getMainComponent().licenseUtil().initializeLicense();

		try {
			doFire();
		} catch (AdminException e) {
			mystate = RuntimeState.BROKEN;
			throw e;
		} catch (Exception e) {
			mystate = RuntimeState.BROKEN;
			throw new AdminException("Starting Acme Runtime failed.", e);
		}
	}

	/**
	 * For each component, in order: register action listeners, initialize modules, synchronize
	 * (main component only), run the after-startup microflow, and start scheduled actions. The
	 * resource handler, the event and the RUNNING state follow only once every component has
	 * completed.
	 */
	private void doFire() throws Exception {
		configuration.isInDevelopment();

		logger.debug("Reading certificates (if present)...");
		// Certificate settings are copied into new lists before being handed to the certificate
		// processor.
		List<String> trustedCaCerts = Lists.newArrayList(configuration.getCACertificates());
		List<String> privateKeys = Lists.newArrayList(configuration.getClientCertificates());
		List<String> passwords = Lists.newArrayList(configuration.getClientCertificatePasswords());

		CertificateProcessor certificateProcessor = new CertificateProcessor(logger);
		certificateProcessor.readCertificates(configuration, trustedCaCerts, privateKeys, passwords,
				configuration.getJavaKeyStorePassword());

		i18nProcessor = new I18NProcessor(getMainComponent().core(), modelProjectStore);

		for (LocalComponent localComponent : localComponents.values()) {
			new ActionListenerRegistrar(localComponent);

			initializeModules(localComponent);

			if (localComponent.isMainComponent()) {
				localComponent.synchronization().synchronize();
			}

			if (!StringUtils.isEmpty(localComponent.store().getSettings().getAfterStartupMicroflow())) {
				logger.info("Running after-startup-action...");

				Boolean afterStartupResponse = false;

				try {
					// The microflow runs in a system context with a single empty map as its
					// argument, and its result is cast to Boolean. An exception or a false result
					// aborts the start with result code 12, which fireZeeMissile turns into
					// BROKEN.
					afterStartupResponse = (Boolean) localComponent.core().execute(
							localComponent.createSystemContext(), localComponent.store().getSettings()
									.getAfterStartupMicroflow(), new Object[] { Maps.newHashMap() });
				} catch (Exception e) {
					logger.error("An exception occurred while running the after-startup-action.", e);
					throw new AdminException("An exception occurred while running the after-startup-action.", 12);
				}

				if (!afterStartupResponse) {
					logger.error("After-startup action failed.");
					throw new AdminException("After-startup-action failed.", 12);
				}

				logger.info("Successfully ran after-startup-action.");
			} else {
				logger.debug("No after-startup-action defined.");
			}

			logger.debug("Initializing scheduled actions...");

			// Starts after 1 ms, then repeats with the configured interval in milliseconds between
			// runs.
			localComponent.actionManager().scheduleWithFixedDelay(new ClusterManagerAction(localComponent.core()), 1,
					configuration.getClusterManagerActionInterval(), TimeUnit.MILLISECONDS);
			localComponent.actionManager().startScheduledEvents(localComponent);

			// Runs once per component and writes the same project model version under
			// "model_version" each time.
			addModelVersionToAboutCache();
		}

		updateConnector();

		// RUNNING is set only after this synchronous event has been delivered. Listeners therefore
		// still see a starting state.
		eventAdmin.sendEvent(new Event(EventConstants.RuntimeBeforeRunningTopic(), Maps.<String, Object> newHashMap()));
		mystate = RuntimeState.RUNNING;
	}

	private void initializeModules(LocalComponent localComponent) throws AdminException {
		// Uses a "Module" log node from the component's core, which shadows the runtime's own
		// logger within this method.
		ILogNode logger = localComponent.core().getLogger("Module");

		logger.debug("Initializing other modules....");
		try {
			// Failures in microflow engine setup or action registration are logged and rethrown as
			// AdminException.
			localComponent.microflowEngine().initialize(localComponent, microflowActionRegistry);

			this.appContainer.registerMonitoringAction(new ProfilerLogsAction(this, localComponent.core()));
			this.appContainer.registerAdminAction(new StartProfilerAction(this, localComponent.core()));
			this.appContainer.registerAdminAction(new StopProfilerAction(this, localComponent.core()));
			this.appContainer.registerMonitoringAction(new CheckHealthAction(localComponent, this));
		} catch (Exception e) {
			logger.error("An error occurred while initializing modules", e);
			throw new AdminException("An error occurred while initializing modules", e);
		}

		logger.debug("Initializing other modules done");
	}

	private void updateConnector() {
		ResourceRequestHandler resourceRequestHandler = new ResourceRequestHandler(this.getMainComponent(),
				this.configuration);
		// The empty path is where the resource handler is registered. This is done only after
		// every component has started.
		addRequestHandler("", resourceRequestHandler);
	}

	@Override
	public void addRequestHandler(String path, RequestHandler handler) {
		connector.addRequestHandler(path, handler);
	}

	@Override
	public void startHsqldbGUI() throws AdminException {
		// Requires the connection-bus phase to have completed; earlier states are refused.
		if (mystate.ordinal() < RuntimeState.STARTING_HAS_CONNECTIONBUS.ordinal()) {
			throw new AdminException("The ConnectionBus is not fully initialized yet.");
		}

		connectionBus.startHsqldbGUI();
	}

	@Override
	public void shutdown() {
		// Returns at once when shutdown already ran or is running, so repeated calls do nothing.
		if (this.mystate.ordinal() >= RuntimeState.STOPPING.ordinal()) {
			return;
		}

		RuntimeState oldState = mystate;
		this.mystate = RuntimeState.STOPPING;

		for (LocalComponent localComponent : localComponents.values()) {
			// Components are shut down only if the state before this call was at or before
			// RUNNING. The before-shutdown microflow, the debugger shutdown and the
			// instance-record removal additionally require RUNNING itself.
			if (oldState.ordinal() <= RuntimeState.RUNNING.ordinal()) {
				logger.info("Acme Runtime is shutting down now...");

				if (oldState.equals(RuntimeState.RUNNING)) {
					if (!StringUtils.isEmpty(localComponent.store().getSettings().getBeforeShutdownMicroflow())) {
						try {
							logger.info("Running before-shutdown-action...");
							localComponent.core().execute(
									localComponent.createSystemContext(), localComponent.store().getSettings()
											.getBeforeShutdownMicroflow(), new Object[] { Maps.newHashMap() });
							logger.info("Successfully ran before-shutdown-action.");
						} catch (CoreException e) {
							logger.error("Running before-shutdown-action failed.", e);
						}
					} else {
						logger.debug("No before-shutdown-action defined.");
					}
					localComponent.debugger().shutdown();

					try {
						localComponent.sessionManager().shutDown();

						// Looks up the System.XASInstance record for the core's XASId and deletes
						// it only when exactly one matches. Any error is logged and ignored.
						@SuppressWarnings("deprecation")
						List<IDravivoObject> retrieved = localComponent.core().retrieveXPathQuery(
								localComponent.sessionManager().createSystemContext(),
								"//System.XASInstance[XASId ='" + localComponent.core().getXASId() + "']");
						if (retrieved.size() == 1) {
							localComponent.core().delete(localComponent.sessionManager().createSystemContext(),
									new IDravivoObject[] { retrieved.get(0) });
						}
					} catch (Exception e) {
						logger.error("Removing myself failed.", e);
					}
				}

				if (localComponent.actionManager() != null) {
					// A developer edition stops scheduled actions immediately with shutDownNow;
					// otherwise the ordered shutDown is used.
					if (localComponent.licenseUtil().isDeveloperEdition()) {
						localComponent.actionManager().shutDownNow();
					} else {
						localComponent.actionManager().shutDown();
					}
				}

				if (localComponent.connectionBus() != null) {
					logger.debug("Shutting down ConnectionBus...");
					localComponent.connectionBus().shutdown();
				}

				if (localComponent.mxObjectCache() != null) {
					logger.debug("Shutting down Ehcache...");
					localComponent.mxObjectCache().shutdown();
				}
			}
		}

		logger.debug("Shutting down actor system...");
		// The actor system and the connector are shut down whatever the earlier state was,
		// including when no component was touched.
		actorSystem.shutdown();

		if (connector != null) {
			logger.debug("Shutting down MxRuntimeConnector...");
			connector.shutdown();
		}

		mystate = RuntimeState.STOPPED;
		logger.info("Acme Runtime is now shut down.");
	}

	@Override
	public ILogNode getLogger(String name) {
		return logManager.getLogNode(name);
	}

	@Override
	public Date getStartupDateTime() {
		return startupDateTime;
	}

	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	public InternalCore.Mode getMode() {
		return configuration.getDTAPMode();
	}

	@Override
	public Configuration getConfiguration() {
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

	/**
	 * Returns the cached map with 'about' info, initialized in
	 * {@link #initializeAboutCache()}. For more info, see
	 * {@link #initializeAboutCache()}.
	 */
	@Override
	public Map<String, String> about() {
		return about;
	}

	/**
	 * Returns the info for 'about' returned by {@link #about()}.
	 */
	private Map<String, String> initializeAboutCache() {
		// A linked map keeps insertion order, so getAboutText and callers iterating about() see a
		// fixed key order.
		Map<String, String> map = Maps.newLinkedHashMap();
		map.put("name", "Acme Runtime");
		map.put("vendor", "Acme");
		map.put("copyright", "Copyright © 2003-2014 Acme bv. All rights reserved.");

		map.put("xasid", getXASId().toString());
		map.put("version", runtimeVersion);
		// The specification version comes from the jar manifest. When it is null, the build entry
		// is the directory containing the code source, which getRuntimeSourcePath resolves.
		String specificationVersion = MxRuntime.class.getPackage().getSpecificationVersion();
		if (specificationVersion != null) {
			map.put("build", specificationVersion);
		} else {
			// no version implied, running from source code
			map.put("build", getRuntimeSourcePath());
		}
		return map;
	}

	private void addModelVersionToAboutCache() {
		// Writes into the same map that about() returns, so callers holding that map see
		// "model_version" once startup reaches this point.
		about.put("model_version", getModelProjectStore().getProject().getModelVersion());
	}

	private String getRuntimeSourcePath() {
		try {
			// Returns the parent directory of the location this class was loaded from. A missing
			// code source or a URI conversion error gives "unreleased".
			CodeSource codeSource = this.getClass().getProtectionDomain().getCodeSource();
			return new File(codeSource.getLocation().toURI()).getParent();
		} catch (Exception e) {
			return "unreleased";
		}
	}

	@Override
	public String getAboutText() {
		StringBuilder aboutString = new StringBuilder();
		aboutString.append(about.get("name"));
		aboutString.append(' ').append(about.get("version")).append(" (build ").append(about.get("build"))
				.append("). ");
		aboutString.append(about.get("copyright")).append(SystemUtils.LINE_SEPARATOR);
		return aboutString.toString();
	}

	public void processRequest(IMxRuntimeRequest request, IMxRuntimeResponse response) throws Exception {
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
	public void addExecutionContext(WeakReference<IContext> contextRef) {
		currentExecutions.add(contextRef);
	}

	@Override
	public void removeExecutionContext(WeakReference<IContext> contextRef) {
		currentExecutions.remove(contextRef);
	}

	@Override
	public Set<WeakReference<? extends IContext>> getCurrentExecutions() {
		// The copy is made under the set's monitor, so callers can iterate it without locking.
		// Copied references may still be cleared afterwards.
		Set<WeakReference<? extends IContext>> copy = null;

		synchronized (currentExecutions) {
			copy = new HashSet<WeakReference<? extends IContext>>(currentExecutions);
		}

		return copy;
	}

	@Override
	public Set<WeakReference<? extends IContext>> getCurrentExecutions(UUID sessionId) {
		// A null session id throws IllegalArgumentException. Cleared references and contexts
		// without a session are skipped.
		Preconditions.checkArgument(sessionId != null, "Session Id should not be null.");

		Set<WeakReference<? extends IContext>> currentSessionExecutions = Sets.newHashSet();

		synchronized (currentExecutions) {
			for (WeakReference<? extends IContext> contextRef : currentExecutions) {
				IContext context = contextRef.get();
				if (context != null && context.getSession() != null && context.getSession().getId().equals(sessionId)) {
					currentSessionExecutions.add(contextRef);
				}
			}
		}
		return currentSessionExecutions;
	}

	@Override
	public IContext getExecutionContext(String executionId) {
		// Returns the first live context whose execution id matches, or null when none does.
		IContext executionContext = null;

		synchronized (currentExecutions) {
			for (WeakReference<IContext> contextRef : currentExecutions) {
				// get() is read once, so a context collected after the null check is still held
				// here. executionId must not be null.
				IContext context = contextRef.get();
				if (context != null && executionId.equals(context.getExecutionId())) {
					executionContext = context;
					break;
				}
			}
		}

		return executionContext;
	}

	@Override
	public EventAdmin getEventAdmin() {
		return eventAdmin;
	}

	@Override
	public ActionDispatching getActionDispatching() {
		return actionDispatching;
	}

	@Override
	public void bundleComponentLoaded() {
		// Adds exactly one permit per call; start needs as many permits as there are local
		// components.
		bundleComponentsLoadedLock.release();
	}

	@Override
	public LocalComponent getMainComponent() {
		// Fixed key lookup; returns null before initializeCore has filled localComponents, or when
		// no component has that name.
		return localComponents.get("MyFirstComponent");
	}

	public LocalComponent getSourceComponent(String name) {
		return localComponents.get(name);
	}

	public Collection<LocalComponent> getSourceComponents() {
		// Returns the map's live values view, so it reflects components added later by
		// initializeCore.
		return localComponents.values();
	}

	@Override
	public ActorSystem getActorSystem() {
		return actorSystem;
	}

	@Override
	public List<String> getDDLCommandList() {
		// Connection-level queries come first, then each component's queries in dbSyncInfos order.
		// initDbSyncInfo must already be set by a database connection.
		List<String> ddl = Lists.newArrayList();

		ddl.addAll(initDbSyncInfo.getDeparameterizedQueries());

		for (DatabaseSynchronizationInformation dbSynchInfo : dbSyncInfos) {
			ddl.addAll(dbSynchInfo.getDeparameterizedQueries());
		}

		return ddl;
	}

	@Override
	public void executeDDLCommands() throws AdminException {
		// After a code-2 failure, this only creates the database and moves the state back. The
		// next start then reconnects and collects the DDL again.
		if (mystate == RuntimeState.STARTING_HAS_NO_DB) {
			connectionBus.createDatabase();

			mystate = RuntimeState.STARTING_INITIALIZED_CONNECTIONBUS;
		} else {
			// Otherwise the initial commands run with the connection bus's class loader as
			// context, and a failure is reported with result code 1. Commands are then cleared and
			// each component runs its own, so a following validateDatabase should find nothing
			// pending.
			if (initDbSyncInfo.getDDLCommands().size() > 0) {
				try {
					new Runner<Boolean>() {
						protected Boolean runDdlCommands() throws Exception {
							connectionBus.executeDDLCommands(getMainComponent().core(), initDbSyncInfo);
							return true;
						}

						@Override
						protected Boolean execute() throws Exception {
							return runDdlCommands();
						}
					}.doRunUsingClassLoaderOf(connectionBus.getClass());
				} catch (Exception ex) {
					throw new AdminException("Executing initialization DDL commands failed.",
							"Execute DDL commands", 1, ex);
				}
			}

			initDbSyncInfo.clearDDLCommands();

			for (LocalComponent localComponent : localComponents.values()) {
				localComponent.executeDDLCommands();
			}

			dbSyncInfos.clear();
		}
	}

	@Override
	public void notifyLowOnResources() {
		logger.warn("Got notified system is low on resources. Attempting to free up resources.");

		// Only the components' debuggers are shut down to free resources; other services keep
		// running.
		for (LocalComponent localComponent : localComponents.values()) {
			localComponent.debugger().shutdown();
		}
	}
}
