/*
 * Runs the lifecycle of the runtime and holds the objects its parts share. initialize builds the
 * about map, configuration and request connector and registers the basic admin actions. start then
 * moves mystate through model loading, connection bus setup, a database check, creation of the
 * local components, DDL validation and finally running each component. Each step is guarded by the
 * ordinal of mystate, so a start repeated after a failure (for example a missing database that
 * executeDDLCommands then creates) skips the steps already done. shutdown walks the same
 * components in reverse concerns. Execution contexts are tracked in a synchronized set of weak
 * references that other code adds to and removes from.
 */
package com.dravivo.core.impl;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import akka.actor.ActorSystem;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dravivo.ConnectionBus;
import com.dravivo.ConnectionManager;
import com.dravivo.DataStoreType;
import com.dravivo.DataStoreDescriptor;
import com.dravivo.DbSyncInfo;
import com.dravivo.DdlExecutor;
import com.dravivo.MicroflowActionRegistry;
import com.dravivo.SyncInfoFactory;
import com.dravivo.ComponentInitializer;
import com.dravivo.RuntimeStartAction;
import com.dravivo.RuntimeStopAction;
import com.dravivo.ModelReloadAction;
import com.dravivo.ConfigReloadAction;
import com.dravivo.LogLevelAction;
import com.dravivo.ThreadDumpAction;
import com.dravivo.RuntimeStatusMonitor;
import com.dravivo.MemoryMonitor;
import com.dravivo.DatabaseAdminAction;
import com.dravivo.DatabaseStatusAction;
import com.dravivo.ModelAdminAction;
import com.dravivo.CacheAdminAction;
import com.dravivo.ConnectionMonitor;
import com.dravivo.ThreadMonitor;
import com.dravivo.ConnectionBusMonitor;
import com.dravivo.ActionManagerMonitor;
import com.dravivo.CertificateAdminAction;
import com.dravivo.SessionAdminAction;
import com.dravivo.ExecutionAdminAction;
import com.dravivo.MicroflowMonitor;
import com.dravivo.ModuleMonitor;
import com.dravivo.ModuleAdminAction;
import com.dravivo.ModuleReloadAction;
import com.dravivo.ComponentMonitor;
import com.dravivo.ClusterManagerAction;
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
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.ISession;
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
import org.hsqldb.server.Server;
import org.hsqldb.util.DatabaseManagerSwing;
import org.json.JSONObject;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

@Component
public class MxRuntimeImpl implements MxRuntime, IMxRuntime {

	/**
	 * Random per instance and fixed for its lifetime; it is copied into the about map under
	 * "xasid".
	 */
	private final UUID XASId = UUID.randomUUID();
	private final Date startupDateTime = new Date(System.currentTimeMillis());
	private ILogNode logger;
	private Map<String, String> about;
	/**
	 * Set by initialize, so getInstance returns null until then, and the most recently initialized
	 * instance wins if there is more than one.
	 */
	private static MxRuntime me = null;
	private IAppContainer appContainer;
	private ILogManager logManager;
	private EventAdmin eventAdmin;
	private ProjectModelStore modelProjectStore;
	private I18NProcessor i18nProcessor;
	private Configuration configuration;

	public static MxRuntime getInstance() {
		return me;
	}

	private boolean isHsqldbServerStarted = false;
	private Server hsqlServer;
	private MxRuntimeConnector connector;
	/**
	 * Weak references let a context be collected while it is still in the set, so every reader
	 * dereferences and skips cleared entries; iteration has to hold the set's own monitor, as the
	 * lookup methods below do.
	 */
	private final Set<WeakReference<IContext>> currentExecutions = Collections.synchronizedSet(new HashSet<WeakReference<IContext>>());
	/**
	 * Starts at FEUT; every ordinal() comparison in this class relies on the declaration order of
	 * RuntimeState.
	 */
	private RuntimeState mystate = RuntimeState.FEUT;
	private String runtimeVersion;
	/**
	 * Created with this object and stopped only in shutdown; the config is loaded through the
	 * class loader of MxRuntime.
	 */
	private final ActorSystem actorSystem = ActorSystem.create("MxRuntimeSystem", ConfigFactory.load(MxRuntime.class.getClassLoader()), ActorSystem.class.getClassLoader());
	private ActionDispatching actionDispatching;
	private final ModelClassRegistry modelClassRegistry = new ModelClassRegistry(actorSystem);
	private final MicroflowActionRegistry microflowActionRegistry = new MicroflowActionRegistry();
	private final Map<String, LocalComponent> localComponents = Maps.newHashMap();
	private ConnectionManager connectionManager;
	private DbSyncInfo initDbSyncInfo;	
	private final List<DbSyncInfo> dbSyncInfos = Lists.newArrayList();
	/**
	 * Starts with zero permits; bundleComponentLoaded adds one per loaded bundle, and start waits
	 * for one permit per local component.
	 */
	private final Semaphore bundleComponentsLoadedLock = new Semaphore(0);

	/**
	 * Serializes start calls so two callers cannot advance mystate through the startup steps at
	 * once.
	 */
	private final Object startLock = new Object();
	
	@Reference
	public void setLogManager(ILogManager newLogManager) {
		logManager = newLogManager;		
	}

	@Reference
	public void setEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}
	
	public void initialize(IAppContainer appContainer) {
		me = this;
		this.appContainer = appContainer;
		runtimeVersion = MxRuntime.class.getPackage()
				.getImplementationVersion();
		// runtimeVersion must already be set here because initializeAboutCache copies it into the
		// map; it is null when the package manifest carries no Implementation-Version.
		this.about = initializeAboutCache();
		this.logger = logManager.getLogNode("Core");

		// getAboutText ends with a line separator, and String.split drops the trailing empty
		// string, so only the text line itself is logged.
		for (String line : getAboutText().split(
				SystemUtils.LINE_SEPARATOR)) {
			logger.info(line);
		}
		
		configuration = new ConfigurationImpl(logManager);

		connector = new MxRuntimeConnector(logManager);

		registerAdminActions();

		this.mystate = RuntimeState.CREATED;
	}
	
	@Override
	public void registerModelClasses(Map<String,Class<? extends ModelElement>> classes) {
		modelClassRegistry.registerClasses(classes);
	}

	/**
	 * Registers only actions that need nothing but this runtime; actions bound to a component are
	 * added later in initializeCore and initializeModules, once the components exist.
	 */
	private void registerAdminActions() {
		appContainer.registerAdminAction(new RuntimeStartAction(this));
		appContainer.registerAdminAction(new RuntimeStopAction(this));
		appContainer.registerAdminAction(new ModelReloadAction(this));
		appContainer.registerAdminAction(new ConfigReloadAction(this));
		appContainer.registerAdminAction(new LogLevelAction(this));
		appContainer.registerAdminAction(new ThreadDumpAction(this));
		appContainer.registerMonitoringAction(new RuntimeStatusMonitor(this));
		appContainer.registerMonitoringAction(new MemoryMonitor(this));
		appContainer.registerAdminAction(new DatabaseAdminAction(this));
		appContainer.registerAdminAction(new DatabaseStatusAction(this));
		appContainer.registerAdminAction(new ModelAdminAction(this));
		appContainer.registerAdminAction(new CacheAdminAction(this));
		appContainer.registerMonitoringAction(new ConnectionMonitor(this));
		appContainer.registerMonitoringAction(new ThreadMonitor(this));
	}
	
	@Override
	public void registerMicroflowActionFactory(MicroflowActionFactory factory, Set<Class<? extends ModelMicroflowAction>> classes) {
		microflowActionRegistry.register(factory, classes);
	}

	public void start() throws AdminException {
		// Passes a null project, the same value reloadModel hands to the loader.
		start(null);
	}
	
	@Override
	public void reloadModel() throws AdminException {
		logger.debug("Reloading application model.");
		// Replaces the shared store that getModelProjectStore returns; the event below carries the
		// new store to listeners.
		modelProjectStore = new ProjectModelStoreLoader(configuration, modelClassRegistry, logger, runtimeVersion).load(null);
		
		Map<String, Object> properties = Maps.newHashMap();
		properties.put(EventConstants.ModelStore(), modelProjectStore);
		// OSGi sendEvent is synchronous, so every handler has run before the debug line is logged.
		eventAdmin.sendEvent(new Event(EventConstants.ModelReloadedTopic(), properties));
		logger.debug("Application model reloaded and sent model reloaded event to components.");
	}
	
	@Override 
	public void start(ModelProject project) throws AdminException {
		synchronized(startLock) {
			// Running and every state after it in the enum count as already started.
			if (mystate.ordinal() >= RuntimeState.RUNNING.ordinal()) {
				throw new AdminException("Dravivo Runtime has already been started!", 6);
			} else if (RuntimeState.BROKEN.equals(mystate)) {
				throw new AdminException("Dravivo Runtime is in a broken state right now, starting already failed!", 6);
			} else {
				try {
					// Each phase runs only while mystate is below the state it sets, so a repeated
					// start resumes where the last one stopped instead of reloading the model or
					// rebuilding the bus.
					if (mystate.ordinal() < RuntimeState.STARTING_HAS_MODELCONF.ordinal()) {
						modelProjectStore = new ProjectModelStoreLoader(configuration, modelClassRegistry, logger, runtimeVersion).load(project);	
						mystate = RuntimeState.STARTING_HAS_MODELCONF;			
					}
					
					if (mystate.ordinal() < RuntimeState.STARTING_HAS_CONNECTIONBUS.ordinal()) {
						initializeCore();
						mystate = RuntimeState.STARTING_HAS_CONNECTIONBUS;
					}
					
					try {
						// Waits up to ten seconds for one permit per component, then gives them
						// back so a later start passes the same check; with two components and two
						// bundleComponentLoaded calls it acquires two and leaves two. An empty
						// component map acquires zero and passes at once.
						if (bundleComponentsLoadedLock.tryAcquire(localComponents.size(), 10, TimeUnit.SECONDS) == false) {
							throw new AdminException("Component bundles are not loaded.");
						}
						bundleComponentsLoadedLock.release(localComponents.size());
					} catch (InterruptedException e) {
						throw new AdminException("Exception occurred while waiting for the component bundles being loaded.", e);
					}
					
					Map<String, Object> properties = Maps.newHashMap();
					properties.put(EventConstants.ModelStore(), modelProjectStore);
					eventAdmin.sendEvent(new Event(EventConstants.ModelLoadedTopic(), properties));
				
				} catch (AdminException e) {
					throw e;
				}
				
				// Runs before the components are initialized, so pending schema changes on an
				// existing database stop the start with result code 3.
				validateDatabase();
				
				for (LocalComponent component : localComponents.values()) {
					component.initialize();
				}
				
				// Initializes the license and runs the components; it marks the state BROKEN on
				// failure, which blocks any further start.
				fireZeeMissile();
				logger.info("Dravivo Runtime successfully started, the application is now available.");
			}
		}
	}
	
	/**
	 * Initializes the connection bus, checks that the database exists, creates the
	 * local components and registers the component related admin and monitoring actions.
	 */
	private void initializeCore() throws AdminException {
		// Any failure that is not an AdminException is wrapped; result code 2 means the database
		// is missing and moves mystate to STARTING_HAS_NO_DB, which executeDDLCommands checks for.
		try {
			logger.debug("Initializing InternalCore and Modules...");
		
			// The connection bus and its manager are built only once; a repeated call that already
			// passed this state reuses them.
			if(mystate.ordinal() < RuntimeState.STARTING_INITIALIZED_CONNECTIONBUS.ordinal()) {
				mystate = RuntimeState.STARTING_INITIALIZING_CONNECTIONBUS;
				
				ConnectionBus connectionBus = ConnectionBus.create(configuration.getDataStoreConfiguration(), logManager.getLogNode("ConnectionBus"));
				connectionBus.initialize();
								
				connectionManager = new ConnectionManager(connectionBus);
				
				mystate = RuntimeState.STARTING_INITIALIZED_CONNECTIONBUS;
			}
						
			if (mystate.ordinal() < RuntimeState.STARTING_HAS_NO_DB.ordinal()) {
				DbSyncInfo syncInfo = SyncInfoFactory.create(connectionManager, logManager).build();
				// Only the first sync info is kept; later calls build a fresh one just to test for
				// the database and leave initDbSyncInfo as it was.
				if (initDbSyncInfo == null) {
					initDbSyncInfo = syncInfo;
				}
				
				if (syncInfo.isDatabaseMissing()) {
					JSONObject details = new JSONObject();
					details.put("dbname", syncInfo.getDatabaseName());
					String msg = "The database to be used does not exist.";
					// A missing database is logged at DEBUG in development and at ERROR otherwise;
					// the exception carries result code 2 and the database name in its details.
					logger.log(configuration.isInDevelopment() ? LogLevel.DEBUG : LogLevel.ERROR,msg);
					throw new AdminException(msg, 2, details);
				} else {
					mystate = RuntimeState.STARTING_HAS_CONNECTIONBUS;
				}
			}
			
			// Components are keyed by their name, so a repeated call replaces entries of the same
			// name; all of them share the one connectionManager.
			for (ComponentModelStore componentModel : modelProjectStore.getComponentStores()) {
				localComponents.put(componentModel.getComponentName(), new LocalComponentImpl(this, modelProjectStore, componentModel, connectionManager));
			}
			
			// getMainComponent looks up a fixed key, so the project must contain a component store
			// with that name for this and the registrations below.
			actionDispatching = new ActionDispatching(getMainComponent(), actorSystem);
			
			appContainer.registerMonitoringAction(new ConnectionBusMonitor(this, getMainComponent()));
			appContainer.registerMonitoringAction(new ActionManagerMonitor(this, getMainComponent().actionManager()));
			appContainer.registerAdminAction(new CertificateAdminAction(getMainComponent(), this));
			appContainer.registerAdminAction(new SessionAdminAction(getMainComponent(), this));
			appContainer.registerAdminAction(new ExecutionAdminAction(getMainComponent(), this));
			appContainer.registerMonitoringAction(new MicroflowMonitor(getMainComponent(), this));
			
		} catch (Exception e) {			
			if (e instanceof AdminException) {
				AdminException ae = (AdminException) e;
				if (ae.getResultCode() == 2) {
					mystate = RuntimeState.STARTING_HAS_NO_DB;
				}
				throw ae;
			} else {
				throw new AdminException("An error occurred while initializing the Runtime", e);
			}
		}
		
	}

	/**
	 * Loads the data stores into the initial sync info, then collects one sync info from each
	 * component; a null from validateDataStore means that component has nothing to report.
	 */
	private void validateDatabase() throws AdminException {
		final List dataStores = connectionManager.getDataStoreManager().loadDataStores(configuration);
		initDbSyncInfo.setDataStores(dataStores);
		dbSyncInfos.clear();
		
		for (LocalComponent localComponent : localComponents.values()) {
			DbSyncInfo syncInfo = localComponent.validateDataStore();
			if (syncInfo != null) {
				dbSyncInfos.add(syncInfo);
			}
		}

		
		// Example: two initial commands plus three and zero from two components gives five; on an
		// existing database the exception reads "(5 database change queries needed)" with result
		// code 3, while a database marked missing runs the commands right away.
		if (getNumberOfDDLCommands() > 0) {
			if (!initDbSyncInfo.isDatabaseMissing()) {
				long numberOfDDLCommands = getNumberOfDDLCommands();
				JSONObject details = new JSONObject();
				details.put("dbname",
						initDbSyncInfo.getDatabaseName());
				details.put("synchronizationreason",
						dbSyncInfos.size() > 0 ? dbSyncInfos.get(0).getSyncReason() : initDbSyncInfo.getSyncReason());
				details.put("numberofcommands", numberOfDDLCommands);
				StringBuilder exMessage = new StringBuilder();
				exMessage.append(
						"The database has to be updated. (")
						.append(numberOfDDLCommands)
						.append(" database change queries needed)");
				throw new AdminException(exMessage.toString(),
						3,
						details);
			} else {
				// Must execute the DDL commands before executing the startup actions.
				executeDDLCommands();
			}
		}
	}
	
	/**
	 * Sums the initial command count with every component's count, as a long.
	 */
	private long getNumberOfDDLCommands() {
		long ddlCmdsCount = initDbSyncInfo.getDDLCommands().size();
		for (DbSyncInfo dbSyncInfo : dbSyncInfos) {
			ddlCmdsCount += dbSyncInfo.getDDLCommands().size();
		}
		return ddlCmdsCount;				
	}

	/**
	 * Initializes the license and runs all the components, including their
	 * after-startup microflows. Marks the runtime as broken when this fails.
	 */
	private void fireZeeMissile() throws AdminException {
		// Called before the try, so a license failure propagates without setting BROKEN.
		getMainComponent().licenseUtil().initializeLicense();
		
		try {
			
			doFire();
			
		} catch (AdminException e){
			mystate = RuntimeState.BROKEN;
			throw e;
		} catch (Exception e){
			mystate = RuntimeState.BROKEN;
			throw new AdminException("Starting Dravivo Runtime failed.", e);
		}
	}

	private void doFire() throws Exception {
		configuration.isInDevelopment();
		
		logger.debug("Reading certificates (if present)...");
		// Each configured list is copied into a new list before it is passed to the certificate
		// reader.
		List<String> certificates = Lists.newArrayList(configuration.getCACertificates());
		List<String> clientCertificates = Lists.newArrayList(configuration.getClientCertificates());
		List<String> clientCertificatePasswords = Lists.newArrayList(configuration.getClientCertificatePasswords());

		CertificateProcessor cp = new CertificateProcessor(this.logger);
		cp.readCertificates(configuration, certificates, clientCertificates, clientCertificatePasswords, configuration.getJavaKeyStorePassword());

		// Built on the main component's core and the current model store, so both must be ready at
		// this point.
		i18nProcessor = new I18NProcessor(getMainComponent().core(), modelProjectStore);

		// Per component the order is module setup, synchronization (main component only),
		// after-startup microflow, then scheduled actions, so scheduled work starts only after the
		// microflow has succeeded.
		for (LocalComponent localComponent : localComponents.values()) {
			new ComponentInitializer(localComponent);
			initializeModules(localComponent);

			if (localComponent.isMainComponent()) {
				localComponent.synchronization().synchronize();
			}

			
			// The microflow named in the component settings runs with a system context and one
			// argument, an empty map.
			if (StringUtils.isNotEmpty(localComponent.store().getSettings().getAfterStartupMicroflow())) {
				logger.info("Running after-startup-action...");
				Object result = false;
				
				try {
					result = localComponent.core().execute(localComponent.createSystemContext(), 
						localComponent.store().getSettings().getAfterStartupMicroflow(), new Object[]{Maps.newHashMap()});
				} catch (Exception e) {
					logger.error("An exception occurred while running the after-startup-action.", e);
					throw new AdminException("An exception occurred while running the after-startup-action.", 12);
				}
	
				// The result must be a Boolean; false or an exception both end the start with
				// result code 12, and the exception itself is only logged.
				if ((Boolean) result == false) {
					logger.error("After-startup action failed.");
					throw new AdminException("After-startup-action failed.", 12);
				} else {
					logger.info("Successfully ran after-startup-action.");
				}
			} else {
				logger.debug("No after-startup-action defined.");
			}
			
			logger.debug("Initializing scheduled actions...");
			// Schedules the cluster manager action with an initial delay of 1 ms and the
			// configured interval, also in milliseconds.
			localComponent.actionManager().scheduleWithFixedDelay(new ClusterManagerAction(localComponent.core()), 1, configuration.getClusterManagerActionInterval(), TimeUnit.MILLISECONDS);
			localComponent.actionManager().startScheduledEvents(localComponent);			
			
			// Runs once per component and stores the same project model version each time.
			addModelVersionToAboutCache();
		}
		

		updateConnector();
		
		// The event is sent before RUNNING is set, and RUNNING is the last step, so any earlier
		// failure leaves mystate below it.
		eventAdmin.sendEvent(new Event(EventConstants.RuntimeBeforeRunningTopic(), Maps.newHashMap()));
		mystate = RuntimeState.RUNNING;
	}


	/**
	 * The microflow engine receives the shared action registry, so factories added through
	 * registerMicroflowActionFactory must be registered before start reaches this point; any
	 * failure is logged and wrapped in an AdminException.
	 */
	private void initializeModules(final LocalComponent localComponent) throws AdminException {
		ILogNode moduleLogger = localComponent.core().getLogger("Module");
		moduleLogger.debug("Initializing other modules....");
		try {
			localComponent.microflowEngine().initialize(localComponent, microflowActionRegistry);

			// register monitoring actions for each module
			appContainer.registerMonitoringAction(new ModuleMonitor(this, localComponent.core()));
			// register admin actions for each module
			appContainer.registerAdminAction(new ModuleAdminAction(this, localComponent.core()));
			// These registrations repeat for every component, so each gets its own module and
			// component actions.
			appContainer.registerAdminAction(new ModuleReloadAction(this, localComponent.core()));
			// register monitoring action for component
			appContainer.registerMonitoringAction(new ComponentMonitor(localComponent, this));
		} catch (Exception e) {
			moduleLogger.error("An error occurred while initializing modules", e);
			throw new AdminException("An error occurred while initializing modules", e);
		}
		moduleLogger.debug("Initializing other modules done");
	}

	private void updateConnector() {
		// The resource handler is added under the empty path.
		addRequestHandler("", new ResourceRequestHandler(getMainComponent(), configuration));
	}

	@Override
	public void addRequestHandler(String path, RequestHandler handler) {
		connector.addRequestHandler(path, handler);
	}

	@Override
	public void startHsqldbGUI() throws AdminException {

		// Needs the connection bus, since the main data store is read through it.
		if (mystate.ordinal() < RuntimeState.STARTING_HAS_CONNECTIONBUS.ordinal()) {
			throw new AdminException("The ConnectionBus is not fully initialized yet.");
		}
		
		// The server is started once and reused; later calls only open another manager window.
		if (isHsqldbServerStarted == false) {

			DataStoreDescriptor mds = getMainComponent().connectionBus().getDataStoreManager().getMainDataStore();
			if (!DataStoreType.HSQLDB.equals(mds.getType())) {
				throw new AdminException("Cannot start HSQLDB Management GUI: Main DataStore is not of type HSQLDB");
			}
			
			hsqlServer = new org.hsqldb.server.Server();

			// A null log writer turns off the server's own log output.
			hsqlServer.setLogWriter(null);

			StringBuilder sbuilder = new StringBuilder();
			sbuilder.append("file:");
			String dbName = mds.getName();
			// Example: built-in path /data and database name app give
			// "file:/data/hsqldb/app/app;ifexists=true"; ifexists=true keeps HSQLDB from creating
			// a new database there.
			StringBuilder sb2 = new StringBuilder("hsqldb/").append(dbName).append("/").append(dbName);
			sbuilder.append(new File(getConfiguration().getBuiltInDatabasePath(), sb2.toString()).toString());
			sbuilder.append(";ifexists=true");

			hsqlServer.setDatabasePath(0, sbuilder.toString());
			hsqlServer.setDatabaseName(0, "");
			hsqlServer.start();
			isHsqldbServerStarted = true;
		}

		// --noexit keeps the JVM running when the manager window is closed.
		DatabaseManagerSwing.main(new String[] { "--noexit", "--driver", "org.hsqldb.jdbcDriver", "--url",
				"jdbc:hsqldb:hsql://localhost/", "--user", "sa" });
	}

	@Override
	public void shutdown() {
		// Repeated calls return at once; STOPPING and every later state count as already stopping.
		if (this.mystate.ordinal() >= RuntimeState.STOPPING.ordinal()) {
			return;
		}
		
		RuntimeState previousState = this.mystate;
		this.mystate = RuntimeState.STOPPING;

		for (LocalComponent localComponent : localComponents.values()) {
		
			// Components are stopped only when startup had not passed RUNNING; the previous state
			// decides this because mystate is already STOPPING.
			if (previousState.ordinal() <= RuntimeState.RUNNING.ordinal()) {
				logger.info("Dravivo Runtime is shutting down now...");
	
				// The before-shutdown microflow, debugger and session cleanup apply only to a
				// runtime that reached RUNNING.
				if (previousState.equals(RuntimeState.RUNNING)) {
					if (StringUtils.isNotEmpty(localComponent.store().getSettings().getBeforeShutdownMicroflow())) {
						try {
							logger.info("Running before-shutdown-action...");
							localComponent.core().execute(localComponent.createSystemContext(), localComponent.store().getSettings()
									.getBeforeShutdownMicroflow(), new Object[] {Maps.newHashMap() });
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
						// remove the XASInstance object of this runtime
						List<IDravivoObject> xaslist = localComponent.core().retrieveXPathQuery(
								localComponent.sessionManager().createSystemContext(),
								"//System.XASInstance[XASId ='"
										+ localComponent.core().getXASId() + "']");
						if (xaslist.size() == 1) {
							localComponent.core().delete(localComponent.sessionManager().createSystemContext(),
									new IDravivoObject[] { xaslist.get(0) });
						}
					} catch (Exception e) {
						logger.error("Removing myself failed.", e);
					}
				}
	
				if (localComponent.actionManager() != null) {
					// The developer edition uses shutDownNow, the other editions shutDown.
					if (localComponent.licenseUtil().isDeveloperEdition())
						localComponent.actionManager().shutDownNow();
					else
						localComponent.actionManager().shutDown();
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

		// These run whatever the previous state was, including when no component was ever created.
		logger.debug("Shutting down actor system...");
		actorSystem.shutdown();
		if (connector != null) {
			logger.debug("Shutting down MxRuntimeConnector...");
			connector.shutdown();
		}
		if (hsqlServer != null) {
			hsqlServer.stop();
		}

		this.mystate = RuntimeState.STOPPED;
		logger.info("Dravivo Runtime is now shut down.");
	}

	@Override
	public ILogNode getLogger(String node) {
		return logManager.getLogNode(node);
	}

	@Override
	public Date getStartupDateTime() {
		return startupDateTime;
	}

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

	@Override
	public Map<String, String> about() {
		return about;
	}

	private Map<String, String> initializeAboutCache() {
		// LinkedHashMap keeps insertion order, so the about entries come back in the order they
		// are put here.
		Map<String, String> about = Maps.newLinkedHashMap();
		about.put("name", "Dravivo Runtime");
		about.put("vendor", "Dravivo");
		about.put("copyright", "Copyright \u00A9 2003-2014 Dravivo bv. All rights reserved.");
		about.put("xasid", getXASId().toString());
		about.put("version", runtimeVersion);

		String buildNumber = MxRuntime.class.getPackage()
				.getSpecificationVersion();
		// The build is the package Specification-Version when present, otherwise the directory
		// holding this class's code source.
		if (buildNumber != null) {
			about.put("build", buildNumber);
		} else {
			about.put("build", getRuntimeSourcePath());
		}

		return about;
	}

	/**
	 * Adds the version of the loaded model to the about cache.
	 */
	private void addModelVersionToAboutCache() {
		// Needs a loaded model store; each call overwrites the previous value.
		about.put("model_version", getModelProjectStore().getProject().getModelVersion());
	}

	/**
	 * Returns the parent directory of the jar or class folder this class came from; any failure,
	 * including a missing code source, yields "unreleased".
	 */
	private String getRuntimeSourcePath() {
		try {
			CodeSource codeSource = getClass().getProtectionDomain()
					.getCodeSource();
			return new File(codeSource.getLocation().toURI()).getParent();
		} catch (Exception e) {
			return "unreleased";
		}
	}

	@Override
	public String getAboutText() {
		StringBuilder ret = new StringBuilder();

		ret.append(about.get("name"));
		ret.append(' ').append(about.get("version")).append(" (build ")
				.append(about.get("build")).append("). ");
		ret.append(about.get("copyright"));
		ret.append(SystemUtils.LINE_SEPARATOR);

		return ret.toString();
	}
	
	public void processRequest(IMxRuntimeRequest request, IMxRuntimeResponse response) throws Exception {
		// Passes every request to the connector without checking mystate.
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
	public void addExecutionContext(WeakReference<IContext> context) {
		currentExecutions.add(context);
	}

	@Override
	public void removeExecutionContext(WeakReference<IContext> context) {
		currentExecutions.remove(context);
	}

	@Override
	public Set<WeakReference<? extends IContext>> getCurrentExecutions() {
		// Copies under the set's lock so callers can iterate without holding it; cleared
		// references are copied as well.
		synchronized(currentExecutions){
			return new HashSet<WeakReference<? extends IContext>>(currentExecutions);
		}
	}
	
	@Override
	public Set<WeakReference<? extends IContext>> getCurrentExecutions(ISession session) {
		// A null session raises IllegalArgumentException; otherwise contexts match by session id,
		// skipping cleared references and contexts without a session.
		Preconditions.checkArgument(session != null,"Session should not be null.");
		Set<WeakReference<? extends IContext>> contextSet = Sets.newHashSet();
		synchronized(currentExecutions){
			for (WeakReference<IContext> context : currentExecutions){			
				IContext dereferenced = context.get();
				if(dereferenced!= null 
						&& dereferenced.getSession() != null 
						&& dereferenced.getSession().getId().equals(session.getId())){
					contextSet.add(context);
				}
			}
		}
		return contextSet;
	}

	@Override
	public IContext getExecutionContext(String executionId) {
		IContext context = null;
		synchronized (currentExecutions) {
			for (WeakReference<IContext> c : currentExecutions) {
				IContext candidate = c.get();
				// executionId must not be null because equals is called on it; the first match
				// wins and null is returned when none is found.
				if (candidate != null && executionId.equals(candidate.getExecutionId())) {
					context = candidate;
					break;
				}
			}
		}
		return context;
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
		// Release a permit for bundle that loaded successfully.
		bundleComponentsLoadedLock.release();
	}
	
	@Override
	public LocalComponent getMainComponent() {
		// The main component is always the entry under this fixed name; it is null before
		// initializeCore has filled the map.
		return localComponents.get("MyFirstComponent");
	}

	public LocalComponent getSourceComponent(String componentName) {
		return localComponents.get(componentName);
	}

	public Collection<LocalComponent> getSourceComponents() {
		// Returns the map's live values view, not a copy.
		return localComponents.values();
	}

	@Override
	public ActorSystem getActorSystem() {
		return actorSystem;
	}
	
	@Override
	public List<String> getDDLCommandList() {		
		List<String> ddlCommands = Lists.newArrayList();
		
		// Initial commands come first, then each component's commands in map iteration order.
		ddlCommands.addAll(initDbSyncInfo.getDDLCommandStrings());
		for (DbSyncInfo syncInfo : dbSyncInfos) {
			ddlCommands.addAll(syncInfo.getDDLCommandStrings());
		}
		
		return ddlCommands;
	}

	@Override
	public void executeDDLCommands() throws AdminException {
		// With no database yet, the data store manager creates it and mystate drops back to
		// STARTING_INITIALIZED_CONNECTIONBUS, so the next start skips rebuilding the connection
		// bus.
		if (mystate == RuntimeState.STARTING_HAS_NO_DB) {
			// No database available yet
			connectionManager.getDataStoreManager().executeDDLCommands();
			mystate = RuntimeState.STARTING_INITIALIZED_CONNECTIONBUS;
		} else {
			if (initDbSyncInfo.getDDLCommands().size() > 0) {
				try {
					// Initial commands run through the main component's core; a connection bus
					// failure is reported with result code 1.
					DdlExecutor.execute(getMainComponent().core(), connectionManager, initDbSyncInfo);
				} catch (ConnectionBusException e) {
					throw new AdminException("Executing initialization DDL commands failed.", "Execute DDL commands", 1, e);
				}
				
			}
			// Both command lists are emptied after they run, so getNumberOfDDLCommands drops back
			// to zero for the next validation.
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
		
		// Only each component's debugger is shut down to free resources; everything else keeps
		// running.
		for (LocalComponent localComponent : localComponents.values()) {
			// Try to free up some resources
			localComponent.debugger().shutdown();
		}
	}
}
