/*
 * Implements the runtime as a component whose log manager and event admin are injected before
 * initialize(), which builds the configuration, the request connector and the first admin actions.
 * start() then goes through guarded phases: load the model project, open the database connection
 * and check the database exists, wait for every component bundle, check the schema, and run each
 * component. Progress is kept in mystate, which the phases and shutdown() compare by enum ordinal,
 * so a start that fails with a result code can be called again and skips the phases it already
 * finished. Running request contexts are tracked as weak references for monitoring and lookup.
 */
package com.dravivo.core.impl;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import akka.actor.ActorSystem;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dravivo.ConnectionBus;
import com.dravivo.UpdatePlan;
import com.dravivo.connectionbus.ConnectionBusException;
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
import com.dravivo.DbSyncInfoBuilder;
import com.dravivo.GetLoggedInUsersAction;
import com.dravivo.InterruptRequestAction;
import com.dravivo.StartHsqldbGuiAction;
import com.dravivo.UpdateAdminUserAction;
import com.dravivo.UpdateConfigurationAction;
import com.dravivo.StopAdminAction;
import com.dravivo.ReloadAdminAction;
import com.dravivo.LogAdminAction;
import com.dravivo.GetLicenseInformationAction;
import com.dravivo.SetLicenseAction;
import com.dravivo.AboutAction;
import com.dravivo.ComponentMonitoringAction;
import com.dravivo.ModuleMonitoringAction;
import com.dravivo.ActionManagerMonitoringAction;
import com.dravivo.CoreMonitoringAction;
import com.dravivo.MainComponentMonitoringAction;
import com.dravivo.RuntimeMonitoringAction;
import com.dravivo.ModuleAdminAction;
import com.dravivo.ModuleAdminActionB;
import com.dravivo.ClusterManagerAction;
import com.dravivo.EventListenerRegistrar;
import com.dravivo.CreateAdminUserAction;
import com.dravivo.DatabaseAdminAction;
import com.dravivo.ModelAdminAction;
import com.dravivo.LicenseAdminAction;
import com.dravivo.MicroflowActionRegistry;
import com.dravivo.externalinterface.connector.MxRuntimeConnector;
import com.dravivo.externalinterface.connector.RequestHandler;
import com.dravivo.externalinterface.connector.ResourceRequestHandler;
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
import com.dravivo.ConnectionManager;
import com.dravivo.DatabaseType;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.ISession;
import com.dravivo.ConnectionSettings;
import com.dravivo.Database;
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.hsqldb.server.Server;
import org.hsqldb.util.DatabaseManagerSwing;
import org.json.JSONObject;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

// IMxRuntime methods called by external app containers
@Component
public class MxRuntimeImpl implements MxRuntime, IMxRuntime {
	/**
	 * Random per-instance id, created at construction; shutdown() uses it to find and delete this
	 * instance's cluster record, and the about cache reports it.
	 */
	private final UUID XASId = UUID.randomUUID();
	private final Date startupDateTime = new Date(System.currentTimeMillis());

	/**
	 * Set once in initialize() from the package's implementation version, falling back to
	 * "unreleased"; it must be set before the about cache is built, which copies it.
	 */
	private String runtimeVersion;

	private ILogNode logger;
	private Configuration configuration;

	/* These don't have a factory, and are injected: */
	private EventAdmin eventAdmin;

	private IAppContainer appContainer;

	private ILogManager logManager;
	private MxRuntimeConnector connector;

	/**
	 * Lifecycle position of the runtime; all phase checks compare ordinals, so they depend on the
	 * declared order of RuntimeState rather than on explicit transitions.
	 */
	private RuntimeState mystate = RuntimeState.FEUT;

	private Map<String, String> about;

	/**
	 * Concurrent set, so contexts can be added and removed while monitoring code iterates.
	 * WeakReference uses identity equality, so removeExecutionContext only removes the same
	 * reference object that was added.
	 */
	private final Set<WeakReference<IContext>> currentExecutions = Collections
			.newSetFromMap(new ConcurrentHashMap<WeakReference<IContext>, Boolean>());

	@Reference
	public void setLogManager(ILogManager lm) {
		logManager = lm;
	}

	@Reference
	public void setEventAdmin(EventAdmin ea) {
		eventAdmin = ea;
	}

	/**
	 * Process-wide handle set by initialize(); getInstance() returns null until then.
	 */
	private static MxRuntime me = null;

	public static MxRuntime getInstance() {
		return me;
	}

	/**
	 * Requires setLogManager to have been called first, because logManager is used here both for
	 * the logger and for the configuration and connector. It leaves the state at CREATED, which
	 * start() requires to be below its first phase.
	 */
	public void initialize(IAppContainer appContainer) {
		me = this;
		this.appContainer = appContainer;

		// set up runtime version
		String version = MxRuntime.class.getPackage().getImplementationVersion();
		this.runtimeVersion = version != null ? version : "unreleased";
		// The about cache is built before the logger exists, and its version entry relies on
		// runtimeVersion being set on the line above.
		about = initializeAboutCache();

		logger = this.logManager.getLogNode("Core");

		// The about text always ends with a line separator; splitting on it logs the banner one
		// line per log entry.
		for (String l : getAboutText().split(SystemUtils.LINE_SEPARATOR))
			logger.info(l);

		configuration = new ConfigurationImpl(logManager);

		// The connector exists from this point, so requests and handler registration are possible
		// before start(); the resource handler is added only once the runtime reaches RUNNING.
		this.connector = new MxRuntimeConnector(this.logManager);
		this.registerAdminActions();

		mystate = RuntimeState.CREATED;
	}

	/**
	 * Replaced for each component in doFire(), so after start it holds the instance created for
	 * the last component iterated.
	 */
	private ActionDispatching actionDispatching;

	@Override
	public void registerModelClasses(Map<String, Class<? extends ModelElement>> classMap) {
		this.modelClassRegistry.registerClasses(classMap);
	}

	/**
	 * Registers the admin and monitoring actions that do not need a loaded model; those that need
	 * the main component are registered later in initializeCore() and initializeModules().
	 */
	private void registerAdminActions() {
		appContainer.registerAdminAction(new UpdateConfigurationAction(this));
		appContainer.registerAdminAction(new ModelAdminAction(this));
		appContainer.registerAdminAction(new LicenseAdminAction(this));
		appContainer.registerAdminAction(new DatabaseAdminAction(this));
		appContainer.registerAdminAction(new StartHsqldbGuiAction(this));
		appContainer.registerAdminAction(new InterruptRequestAction(this));
		appContainer.registerMonitoringAction(new AboutAction(this));
		appContainer.registerMonitoringAction(new RuntimeMonitoringAction(this));
		appContainer.registerAdminAction(new StopAdminAction(this));
		appContainer.registerAdminAction(new ReloadAdminAction(this));
		appContainer.registerAdminAction(new LogAdminAction(this));
		appContainer.registerMonitoringAction(new SetLicenseAction(this));
		appContainer.registerMonitoringAction(new GetLicenseInformationAction(this));

	}

	@Override
	public void registerMicroflowActionFactory(MicroflowActionFactory factory,
			Set<Class<? extends ModelMicroflowAction>> actionClasses) {
		this.microflowActionRegistry.register(factory, actionClasses);
	}

	/**
	 * Java initializes fields in textual order, so this actor system exists before
	 * modelClassRegistry below is constructed with it.
	 */
	private final ActorSystem actorSystem = ActorSystem.create("MxRuntimeSystem",
			ConfigFactory.load(MxRuntime.class.getClassLoader()), ActorSystem.class.getClassLoader());

	private final ModelClassRegistry modelClassRegistry = new ModelClassRegistry(actorSystem);

	private final MicroflowActionRegistry microflowActionRegistry = new MicroflowActionRegistry();

	private ProjectModelStore modelProjectStore;

	private I18NProcessor i18nProcessor;

	/**
	 * Components keyed by component name; a second initializeCore() pass replaces entries with the
	 * same name rather than adding duplicates.
	 */
	private final Map<String, LocalComponent> localComponents = Maps.newHashMap();

	private ConnectionManager connectionManager;

	/**
	 * The first database update plan built for this runtime; validateDatabase() appends to it and
	 * executeDDLCommands() runs and clears it. dbSyncInfos holds the per-component plans gathered
	 * in the latest validation.
	 */
	private UpdatePlan initDbSyncInfo;
	private final List<UpdatePlan> dbSyncInfos = Lists.newArrayList();

	/**
	 * Passes a null project to ProjectModelStoreLoader.load, so how the model is found then
	 * depends on that loader.
	 */
	public synchronized void start() throws AdminException {
		start(null);
	}

	/**
	 * Synchronized so two admin requests cannot run the phases concurrently. Each phase is skipped
	 * when mystate already passed it, which is how a retry after result code 2 or 3 resumes.
	 */
	@Override
	public synchronized void start(final ModelProject project) throws AdminException {
		// A runtime that is running or further on cannot be started again; only states before
		// RUNNING pass.
		if (mystate.ordinal() >= RuntimeState.RUNNING.ordinal()) {
			throw new AdminException("Acme Runtime has already been started!", 6);
		}
		if (RuntimeState.BROKEN.equals(mystate)) {
			throw new AdminException("Acme Runtime is in a broken state right now, starting already failed!", 6);
		}

		try {
			// The model store is loaded only once; later retries reuse it and go on to the
			// database phase.
			if (mystate.ordinal() < RuntimeState.STARTING_HAS_MODELCONF.ordinal()) {
				this.modelProjectStore = new ProjectModelStoreLoader(configuration, modelClassRegistry, logger,
						runtimeVersion).load(project);
				mystate = RuntimeState.STARTING_HAS_MODELCONF;
			}

			// Initialize controller for application/model
			if (mystate.ordinal() < RuntimeState.STARTING_HAS_CONNECTIONBUS.ordinal()) {
				// On a thrown AdminException mystate stays below STARTING_HAS_CONNECTIONBUS, so
				// the next start() call enters initializeCore() again.
				initializeCore();
				mystate = RuntimeState.STARTING_HAS_CONNECTIONBUS;
			}

			// The semaphore starts with no permits and gains one per bundleComponentLoaded() call.
			// With 3 components, 3 calls let tryAcquire(3) succeed; with only 2, it waits 10
			// seconds and throws. With no components it succeeds at once.
			try {
				// Wait until all required module bundles are loaded and have a
				// factory
				if (!this.bundleComponentsLoadedLock.tryAcquire(localComponents.size(), 10L, TimeUnit.SECONDS)) {
					throw new AdminException("Component bundles are not loaded.");
				}
				// The permits are returned so that a later start() call, for example after a
				// database update, can pass the same wait again.
				this.bundleComponentsLoadedLock.release(localComponents.size());
			} catch (InterruptedException e) {
				throw new AdminException("Exception occurred while waiting for the component bundles being loaded.", e);
			}
			// Sends the model-loaded event synchronously with the loaded store, so listeners have
			// run before the schema is validated.
			final Map<String, Object> props = Maps.newHashMap();
			props.put(EventConstants.ModelStore(), this.modelProjectStore);
			this.eventAdmin.sendEvent(new Event(EventConstants.ModelLoadedTopic(), props));
		} catch (AdminException ae) {
			throw ae;
		}

		// May stop the start with result code 3 when schema changes are still pending; components
		// are initialized only after this passes.
		validateDatabase();

		for (final LocalComponent component : localComponents.values()) {
			component.initialize();
		}

		// We start doing actual work here:
		fireZeeMissile();

		logger.info("Acme Runtime successfully started, the application is now available.");
	}

	// Create a core, called on app init or on database reset
	private void initializeCore() throws AdminException {
		// Every failure leaves as an AdminException: ones already of that type are rethrown, and
		// any other exception is wrapped.
		try {
			logger.debug("Initializing InternalCore and Modules...");

			// The state is moved to INITIALIZING before the database is created. If creation
			// throws, a later call creates the connection again.
			if (mystate.ordinal() < RuntimeState.STARTING_INITIALIZED_CONNECTIONBUS.ordinal()) {
				// The state moves to INITIALIZING before the database object is created; if
				// creation throws, the state stays below INITIALIZED and a later call creates the
				// connection again.
				mystate = RuntimeState.STARTING_INITIALIZING_CONNECTIONBUS;
				final Database database = Database.create(configuration.getDataStoreConfiguration(),
						logManager.getLogNode("ConnectionBus"));
				database.initialize();
				connectionManager = new ConnectionManager(database, configuration.isInDevelopment());
				mystate = RuntimeState.STARTING_INITIALIZED_CONNECTIONBUS;
			}

			// Builds an update plan against the live connection; only the first plan is stored,
			// and later builds serve just for the existence check.
			if (mystate.ordinal() < RuntimeState.STARTING_HAS_NO_DB.ordinal()) {
				final UpdatePlan dbSyncInfo = DbSyncInfoBuilder.build(connectionManager);
				if (initDbSyncInfo == null) {
					initDbSyncInfo = dbSyncInfo;
				}
				// A dry-run plan is how a missing database shows here; the error carries result
				// code 2 and the database name, logged at DEBUG in development and ERROR
				// otherwise.
				if (dbSyncInfo.isDryRun()) {
					final JSONObject data = new JSONObject();
					data.put("dbname", dbSyncInfo.getSourceDescription());
					final String errMsg = "The database to be used does not exist.";
					logger.log(configuration.isInDevelopment() ? LogLevel.DEBUG : LogLevel.ERROR, errMsg);
					throw new AdminException(errMsg, 2, data);
				}
				mystate = RuntimeState.STARTING_HAS_CONNECTIONBUS;
			}

			// Creates one component per component store in the model, each sharing the same
			// connection manager.
			for (final ComponentModelStore subModel : modelProjectStore.getComponentStores()) {
				localComponents.put(subModel.getComponentName(),
						new LocalComponentImpl(this, modelProjectStore, subModel, connectionManager));
			}

			// These registrations need the main component, so they come after the component map is
			// filled; if no component is stored under the main name they receive null.
			appContainer.registerMonitoringAction(new MainComponentMonitoringAction(this, getMainComponent()));
			appContainer.registerMonitoringAction(
					new ActionManagerMonitoringAction(this, getMainComponent().actionManager()));

			// Must have main component set at this point:
			appContainer.registerAdminAction(new CreateAdminUserAction(getMainComponent(), this));
			appContainer.registerAdminAction(new UpdateAdminUserAction(getMainComponent(), this));
			appContainer.registerAdminAction(new GetLoggedInUsersAction(getMainComponent(), this));
			appContainer.registerMonitoringAction(new ComponentMonitoringAction(getMainComponent(), this));

		} catch (Exception userException) {
			if (userException instanceof AdminException) {
				AdminException adminException = (AdminException) userException;
				// Result code 2 marks the missing-database case; moving to STARTING_HAS_NO_DB lets
				// executeDDLCommands() create the database instead of running a sync plan.
				if (adminException.getResultCode() == 2) {
					mystate = RuntimeState.STARTING_HAS_NO_DB;
				}
				throw adminException;
			} else {
				throw new AdminException("An error occurred while initializing the Runtime", userException);
			}
		}
	}

	/**
	 * Collects every pending schema change into initDbSyncInfo and dbSyncInfos. If there are any
	 * and the initial plan is not a dry run, the start stops with result code 3; the caller can
	 * then read the statements through getDDLCommandList() and run them through
	 * executeDDLCommands() before calling start() again.
	 */
	private void validateDatabase() throws AdminException {
		// Add the datastore's own commands to the initial sync info.
		final List<String> dropCommands = connectionManager.getDatabase().getDatabaseObjects(configuration);
		// The database's own object commands are added to the initial plan, so they count toward
		// and run with the schema changes.
		initDbSyncInfo.addCommands(dropCommands);
		// Cleared first so a repeated validation does not keep plans from an earlier start
		// attempt.
		dbSyncInfos.clear();

		// Validate all data stores
		for (LocalComponent component : localComponents.values()) {
			final UpdatePlan componentSyncInfo = component.validateDataStore();
			if (componentSyncInfo != null) {
				dbSyncInfos.add(componentSyncInfo);
			}
		}
		// Example: 2 commands in the initial plan and component plans of 3 and 1 give 6, and the
		// message reads "(6 database change queries needed)".
		if (getNumberOfDDLCommands() > 0) {
			if (!initDbSyncInfo.isDryRun()) {
				final long ddlCommandCount = getNumberOfDDLCommands();

				final JSONObject data = new JSONObject();
				data.put("dbname", initDbSyncInfo.getSourceDescription());
				// The reported reason is the phase of the first component plan when one exists,
				// otherwise the phase of the initial plan.
				data.put("synchronizationreason",
						dbSyncInfos.size() > 0 ? dbSyncInfos.get(0).getPhase() : initDbSyncInfo.getPhase());
				data.put("numberofcommands", ddlCommandCount);
				final StringBuilder sb = new StringBuilder("The database has to be updated. (");
				sb.append(ddlCommandCount).append(" database change queries needed)");
				throw new AdminException(sb.toString(), 3, data);
			}
			// Reached only when the initial plan is a dry run, as after creating a missing
			// database, so the changes run without a separate request.
			executeDDLCommands();
		}
	}

	/**
	 * Total command count over the initial plan and every component plan gathered by the last
	 * validation.
	 */
	private long getNumberOfDDLCommands() {
		long result = this.initDbSyncInfo.getCommands().size();
		for (UpdatePlan dbSyncInfo : dbSyncInfos) {
			result += dbSyncInfo.getCommands().size();
		}
		return result;
	}

	// Called to fire up the runtime, throws AdminExceptions if it
	// fails.
	private void fireZeeMissile() throws AdminException {
		// This call is outside the try below, so a license failure propagates without marking the
		// runtime BROKEN.
		getMainComponent().licenseUtil().initializeLicense();

		// Any failure from doFire() sets BROKEN, and start() refuses a BROKEN runtime, so a failed
		// run cannot be retried in this process.
		try {
			doFire();
		} catch (AdminException ae) {
			// This is already an AdminException, so skipping further handling
			mystate = RuntimeState.BROKEN;
			throw ae;
		} catch (Exception e) {
			mystate = RuntimeState.BROKEN;
			throw new AdminException("Starting Acme Runtime failed.", e);
		}
	}

	/**
	 * Loads certificates, then prepares and runs each component in turn, and registers the
	 * resource handler. Only after every component passes does it send the before-running event
	 * and set RUNNING.
	 */
	private void doFire() throws Exception {
		boolean inDevelopment = configuration.isInDevelopment();

		logger.debug("Reading certificates (if present)...");
		// Copied into mutable lists so development mode can append the model's certificates
		// without changing the configuration's lists.
		List<String> caCertificates = Lists.newArrayList(configuration.getCACertificates());
		List<String> keyStores = Lists.newArrayList(configuration.getClientCertificates());
		List<String> keyStorePasswords = Lists.newArrayList(configuration.getClientCertificatePasswords());
		// trusted certificates and keystores are manually added in development fashion
		if (inDevelopment) {
			caCertificates.addAll(modelProjectStore.getCACertificates());
			keyStores.addAll(modelProjectStore.getClientCertificates());

			// all client certs added by model use the fixed password "1"
			for (int i = 0; i < modelProjectStore.getClientCertificates().size(); i++) {
				// One password per model client certificate keeps the password list growing by the
				// same count as keyStores; with 2 model certificates, two "1" entries are added.
				keyStorePasswords.add("1");
			}
		}

		new CertificateProcessor(logger).readCertificates(configuration, caCertificates, keyStores, keyStorePasswords,
				configuration.getJavaKeyStorePassword());

		// Built on the main component's core, so translations use that component even when several
		// components exist.
		i18nProcessor = new I18NProcessor(getMainComponent().core(), modelProjectStore);

		// Map iteration order decides the order in which components are prepared, and so which
		// component's action dispatcher remains in the field.
		for (final LocalComponent component : localComponents.values()) {
			new EventListenerRegistrar(component);
			initializeModules(component);

			// Only the main component runs the synchronization step.
			if (component.isMainComponent()) {
				component.synchronization().synchronize();
			}

			if (!StringUtils.isEmpty(component.store().getSettings().getAfterStartupMicroflow())) {
				logger.info("Running after-startup-action...");
				Boolean output = Boolean.FALSE;
				try {
					// The after-startup microflow gets an empty map as its single argument; any
					// exception it throws becomes result code 12.
					output = (Boolean) component.core().execute(component.createSystemContext(),
							component.store().getSettings().getAfterStartupMicroflow(),
							new Object[] { Maps.newHashMap() });
				} catch (Exception e) {
					logger.error("An exception occurred while running the after-startup-action.", e);
					throw new AdminException("An exception occurred while running the after-startup-action.", 12);
				}

				// A false result also fails the start with code 12, which fireZeeMissile turns
				// into the BROKEN state.
				if (!output) {
					logger.error("After-startup action failed.");
					throw new AdminException("After-startup-action failed.", 12);
				} else {
					logger.info("Successfully ran after-startup-action.");
				}
			} else {
				logger.debug("No after-startup-action defined.");
			}

			logger.debug("Initializing scheduled actions...");
			actionDispatching = new ActionDispatching(component, configuration, actorSystem);
			// The cluster manager action first runs 1 ms after scheduling and then repeats with
			// the configured delay in milliseconds.
			component.actionManager().scheduleWithFixedDelay(new ClusterManagerAction(component.core()), 1,
					configuration.getClusterManagerActionInterval(), TimeUnit.MILLISECONDS);
			component.actionManager().startScheduledEvents(component);

			// Runs once per component and writes the same key each time, so the model version is
			// simply refreshed.
			addModelVersionToAboutCache();
		}
		// Requests for the empty path are served only from here on, once every component has been
		// prepared.
		updateConnector();

		// The event goes out just before the state turns RUNNING, so listeners still see the
		// runtime in its starting state.
		eventAdmin.sendEvent(new Event(EventConstants.RuntimeBeforeRunningTopic(), Maps.newHashMap()));
		mystate = RuntimeState.RUNNING;
	}

	/**
	 * Starts the component's microflow engine with the shared action registry, then registers the
	 * per-component monitoring and module admin actions; any failure is logged to the component's
	 * "Module" log node and wrapped.
	 */
	private void initializeModules(final LocalComponent component) throws AdminException {
		final ILogNode logger = component.core().getLogger("Module");
		logger.debug("Initializing other modules....");
		try {
			component.microflowEngine().initialize(component, microflowActionRegistry);
			appContainer.registerMonitoringAction(new CoreMonitoringAction(this, component.core()));
			appContainer.registerAdminAction(new ModuleAdminAction(this, component.core()));
			appContainer.registerAdminAction(new ModuleAdminActionB(this, component.core()));
			appContainer.registerMonitoringAction(new ModuleMonitoringAction(component, this));

		} catch (Exception e) {
			logger.error("An error occurred while initializing modules", e);
			throw new AdminException("An error occurred while initializing modules", e);
		}
		logger.debug("Initializing other modules done");
	}

	private void updateConnector() {
		addRequestHandler("", new ResourceRequestHandler(getMainComponent(), configuration));
	}

	@Override
	public void addRequestHandler(String path, RequestHandler handler) {
		this.connector.addRequestHandler(path, handler);
	}

	/**
	 * Guards the embedded server so repeated GUI requests start it only once; the management
	 * window opens on every call.
	 */
	private boolean isHsqldbServerStarted = false;

	@Override
	public void startHsqldbGUI() throws AdminException {
		// starts an HSQLDB server and its management GUI, only meant for debugging
		if (mystate.ordinal() < RuntimeState.STARTING_HAS_CONNECTIONBUS.ordinal()) {
			throw new AdminException("The ConnectionBus is not fully initialized yet.");
		}

		// Only an HSQLDB main data store can be served this way; other database types are rejected
		// before any server is created.
		if (!isHsqldbServerStarted) {
			ConnectionSettings settings = getMainComponent().connectionBus().getMainDataStore().getConnectionSettings();
			if (!DatabaseType.HSQLDB.equals(settings.getType())) {
				throw new AdminException("Cannot start HSQLDB Management GUI: Main DataStore is not of type HSQLDB");
			}

			Server server = new Server();
			server.setLogWriter(null);

			StringBuilder databasePath = new StringBuilder();

			databasePath.append("file:");

			String dbname = settings.getDatabaseName();
			// Example: for a database named "app" the location becomes "file:<built-in database
			// path>/hsqldb/app/app;ifexists=true", so the server opens only an existing database.
			StringBuilder path = new StringBuilder("hsqldb/").append(dbname).append("/").append(dbname);

			File dbPath = new File(this.getConfiguration().getBuiltInDatabasePath(), path.toString());

			databasePath.append(dbPath.toString()).append(";ifexists=true");

			@SuppressWarnings("deprecation")
			String dbLocation = databasePath.toString();
			// Slot 0 is the server's first database; the GUI then connects to the server's default
			// URL on localhost with user "sa".
			server.setDatabasePath(0, dbLocation);

			// use 'userfriendly' name
			server.setDatabaseName(0, "");

			server.start();

			// Set only after start() returns, so a failed server start is tried again on the next
			// call.
			isHsqldbServerStarted = true;
		}
		DatabaseManagerSwing.main(
				new String[] { "--noexit", "--driver", "org.hsqldb.jdbcDriver", "--url", "jdbc:hsqldb:hsql://localhost/",
						"--user", "sa" });
	}

	/**
	 * Returns at once when already stopping or stopped, so repeated calls do nothing. Component
	 * cleanup runs only when the previous state was at or before RUNNING, and the before-shutdown
	 * microflow, debugger, session and cluster-record steps only when it was exactly RUNNING.
	 */
	@Override
	public void shutdown() {
		if (this.mystate.ordinal() >= RuntimeState.STOPPING.ordinal()) {
			return;
		}

		// The state before stopping is kept because mystate is set to STOPPING right away, which
		// makes concurrent or repeated calls return.
		RuntimeState oldState = mystate;

		mystate = RuntimeState.STOPPING;

		for (final LocalComponent component : localComponents.values()) {
			if (oldState.ordinal() <= RuntimeState.RUNNING.ordinal()) {
				logger.info("Acme Runtime is shutting down now...");

				if (oldState.equals(RuntimeState.RUNNING)) {

					// A failing before-shutdown microflow is logged with the error and shutdown
					// continues.
					if (!StringUtils.isEmpty(component.store().getSettings().getBeforeShutdownMicroflow())) {
						try {
							logger.info("Running before-shutdown-action...");
							component.core().execute(component.createSystemContext(),
									component.store().getSettings().getBeforeShutdownMicroflow(),
									new Object[] { Maps.newHashMap() });
							logger.info("Successfully ran before-shutdown-action.");
						} catch (CoreException e) {

							logger.error("Running before-shutdown-action failed.", e);
						}
					} else {
						logger.debug("No before-shutdown-action defined.");
					}

					// Disconnect debugger from workflow
					// It might be running, we like to be able to abort
					component.debugger().shutdown();

					// Session shutdown and removal of this instance's cluster record share one
					// try, so a failure in either is logged and the rest of shutdown still runs.
					try {
						// remove the HTTP sessions
						component.sessionManager().shutDown();

						// remove from list of active cluster members

						final List<IDravivoObject> resultList = component.core().retrieveXPathQuery(
								component.sessionManager().createSudoContext(),
								"//System.XASInstance[XASId ='" + component.core().getXASId() + "']");

						// The record is deleted only when exactly one match exists for this
						// instance's id; zero or several matches leave the table unchanged.
						if (resultList.size() == 1) {
							component.core().delete(component.sessionManager().createSudoContext(),
									resultList.get(0));
						}
					} catch (Exception e) {
						// We tried, we tried...
						logger.error("Removing myself failed.", e);
					}
				}

				if (component.actionManager() != null) {
					// The developer edition stops scheduled work immediately through shutDownNow;
					// other editions use shutDown.
					if (component.licenseUtil().isDeveloperEdition()) {
						component.actionManager().shutDownNow();
					} else {
						component.actionManager().shutDown();
					}
				}
				if (component.connectionBus() != null) {
					logger.debug("Shutting down ConnectionBus...");
					// Pending data is flushed before the cache below is shut down.
					component.connectionBus().flush();
				}

				if (component.mxObjectCache() != null) {
					logger.debug("Shutting down Ehcache...");
					component.mxObjectCache().shutdown();
				}
			}
		}

		logger.debug("Shutting down actor system...");
		// The actor system and connector are stopped after the component loop, whatever state the
		// runtime was in before.
		actorSystem.shutdown();
		if (connector != null) {
			logger.debug("Shutting down MxRuntimeConnector...");
			connector.shutdown();
		}

		mystate = RuntimeState.STOPPED;
		logger.info("Acme Runtime is now shut down.");
	}

	@Override
	public ILogNode getLogger(String node) {
		return this.logManager.getLogNode(node);
	}

	@Override
	public Date getStartupDateTime() {
		return this.startupDateTime;
	}

	@Deprecated
	@Override
	public InternalCore.Mode getMode() {
		return configuration.getDTAPMode();
	}

	@Override
	public Configuration getConfiguration() {
		return this.configuration;
	}

	@Override
	public UUID getXASId() {
		return this.XASId;
	}

	@Override
	public ProjectModelStore getModelProjectStore() {
		return this.modelProjectStore;
	}

	@Override
	public I18NProcessor getI18NModule() {
		return this.i18nProcessor;
	}

	// ------- Various information methods to accomodate various runtime
	// users --------

	@Override
	public Map<String, String> about() {
		// Intentionally returns the original map rather than a copy.
		return about;
	}

	private Map<String, String> initializeAboutCache() {
		Map<String, String> result = Maps.newLinkedHashMap();
		result.put("name", "Acme Runtime");
		result.put("vendor", "Acme");
		result.put("copyright", "Copyright \u00a9 2003-2014 Acme bv. All rights reserved.");
		result.put("xasid", getXASId().toString());
		result.put("version", runtimeVersion);
		String buildversion = MxRuntime.class.getPackage().getSpecificationVersion();
		if (buildversion != null) {
			result.put("build", buildversion);
		} else {
			// Without a specification version in the package, the build entry shows the directory
			// the runtime's classes were loaded from.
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
			// The parent of the code source location is used; any failure, such as a missing code
			// source, gives "unreleased".
			return new File(cs.getLocation().toURI()).getParent();
		} catch (Exception e) {
			return "unreleased";
		}
	}

	@Override
	public String getAboutText() {
		StringBuilder about = new StringBuilder();

		about.append(this.about.get("name"));
		about.append(' ').append(this.about.get("version")).append(" (build ").append(this.about.get("build"))
				.append("). ");
		about.append(this.about.get("copyright")).append(SystemUtils.LINE_SEPARATOR);

		return about.toString();
	}

	/**
	 * Passes every request straight to the connector, which picks a handler by path.
	 */
	public void processRequest(IMxRuntimeRequest server, IMxRuntimeResponse response) throws Exception {
		this.connector.processRequest(server, response);
	}

	@Override
	public MxRuntimeConnector getConnector() {
		return this.connector;
	}

	@Override
	public void registerLogSubscriber(LogSubscriber ls) {
		this.logManager.registerLogSubscriber(ls);
	}

	@Override
	public RuntimeState getStatus() {
		return mystate;
	}

	@Override
	public void addExecutionContext(WeakReference<IContext> context) {
		currentExecutions.add(context);
	}

	@Override
	public void removeExecutionContext(WeakReference<IContext> context) {
		currentExecutions.remove(context);
	}

	@Override
	public Set<WeakReference<? extends IContext>> getCurrentExecutions() {
		// we need a copy, the execution creates more...
		return new HashSet<WeakReference<? extends IContext>>(currentExecutions);
	}

	/**
	 * Entries whose context was already collected are skipped; the others match by session id.
	 */
	@Override
	public Set<WeakReference<? extends IContext>> getCurrentExecutions(ISession session) {
		Set<WeakReference<? extends IContext>> result = Sets.newHashSet();
		for (WeakReference<IContext> weakRef : currentExecutions) {
			final IContext context = weakRef.get();
			if (context != null && context.getSession().getId().equals(session.getId())) {
				result.add(weakRef);
			}
		}

		return result;
	}

	/**
	 * Linear scan of the live contexts; returns null when no context has the given execution id or
	 * when it was already collected.
	 */
	@Override
	public IContext getExecutionContext(String executionId) {

		for (WeakReference<IContext> weakRef : currentExecutions) {
			final IContext context = weakRef.get();
			if (context != null && executionId.equals(context.getExecutionId())) {
				return context;
			}
		}

		return null;
	}

	@Override
	public EventAdmin getEventAdmin() {
		return this.eventAdmin;
	}

	@Override
	public ActionDispatching getActionDispatching() {
		return this.actionDispatching;
	}

	/**
	 * Counts components reported as loaded; start() waits on it for as many permits as there are
	 * components.
	 */
	private final Semaphore bundleComponentsLoadedLock = new Semaphore(0);

	@Override
	public void bundleComponentLoaded() {
		this.bundleComponentsLoadedLock.release();
	}

	@Override
	public LocalComponent getMainComponent() {
		// the main component is registered under the name "MyFirstComponent"
		return localComponents.get("MyFirstComponent");
	}

	/**
	 * Returns null for a name with no component; getSourceComponents() returns the map's live
	 * value view, not a copy.
	 */
	public LocalComponent getSourceComponent(final String componentName) {
		return localComponents.get(componentName);
	}

	public Collection<LocalComponent> getSourceComponents() {
		return localComponents.values();
	}

	@Override
	public ActorSystem getActorSystem() {
		return actorSystem;
	}

	/**
	 * The statements of the initial plan come first, then those of each component plan in list
	 * order, matching the order in which executeDDLCommands() runs them.
	 */
	@Override
	public List<String> getDDLCommandList() {
		final List<String> ddlCommandList = Lists.newArrayList();
		ddlCommandList.addAll(initDbSyncInfo.getSqlStatements());

		for (UpdatePlan dbSyncInfo : dbSyncInfos)
			ddlCommandList.addAll(dbSyncInfo.getSqlStatements());

		return ddlCommandList;
	}

	/**
	 * Works in two modes. In the missing-database state it configures the database and moves back
	 * to INITIALIZED, so the next start() rebuilds the update plan. Otherwise it runs the initial
	 * plan, then each component's commands, and clears both.
	 */
	@Override
	public void executeDDLCommands() throws AdminException {
		if (mystate == RuntimeState.STARTING_HAS_NO_DB) {
			this.connectionManager.getDatabase().configureDatabase();
			mystate = RuntimeState.STARTING_INITIALIZED_CONNECTIONBUS;
		} else {
			// Only a non-empty initial plan is run; a failure is reported with result code 1.
			if (initDbSyncInfo.getCommands().size() > 0) {
				try {
					ConnectionBus.executeSyncPlan(getMainComponent().core(), connectionManager, initDbSyncInfo);
				} catch (ConnectionBusException e) {
					throw new AdminException("Executing initialization DDL commands failed.",
							"Execute DDL commands", 1, e);
				}
			}
			// Clearing the commands keeps a repeated validation from counting and running them a
			// second time.
			initDbSyncInfo.clearCommands();

			for (LocalComponent component : localComponents.values()) {
				component.executeDDLCommands();
			}

			dbSyncInfos.clear();
		}
	}

	@Override
	public void notifyLowOnResources() {
		this.logger.warn("Got notified system is low on resources. Attempting to free up resources.");

		// Release some resources
		for (final LocalComponent component : localComponents.values()) {
			// The only resources released here are the components' debuggers.
			component.debugger().shutdown();
		}
	}
}
