/*
 * Runs the lifecycle of an OSGi-wired application runtime. initialize sets up logging,
 * configuration, the request connector and the admin actions. start then walks a staged state
 * machine: it loads the project model, builds one local component per component store, opens the
 * database connection, checks or applies schema changes, binds a storage service and finally
 * starts every component. Progress is recorded in mystate, and each staged step is skipped once
 * its state is reached, so an admin can call start again after a missing or outdated database is
 * dealt with. executeDDLCommands, bundleComponentLoaded and the storage-service binds feed that
 * sequence from outside, and shutdown undoes it once.
 */
package com.dravivo.core.impl;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import akka.actor.ActorSystem;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dravivo.configuration.ConfigurationRegistry;
import com.dravivo.core.CoreException;
import com.dravivo.core.action.ActionListenerFactory;
import com.dravivo.core.action.admin.CreateAdminUserAction;
import com.dravivo.core.action.admin.ExecuteDDLCommandsAction;
import com.dravivo.core.action.admin.GetCurrentDDLCommandAction;
import com.dravivo.core.action.admin.GetDDLCommandsAction;
import com.dravivo.core.action.admin.GetLoggedInUserNamesAction;
import com.dravivo.core.action.admin.InterruptRequestAction;
import com.dravivo.core.action.admin.ReloadModelAction;
import com.dravivo.core.action.admin.StartHsqldbGUIAction;
import com.dravivo.core.action.admin.UpdateAdminUserAction;
import com.dravivo.core.action.admin.UpdateConfigurationAction;
import com.dravivo.core.action.admin.debugger.DisableDebuggerAction;
import com.dravivo.core.action.admin.debugger.EnableDebuggerAction;
import com.dravivo.core.action.admin.debugger.GetDebuggerStatusAction;
import com.dravivo.core.action.admin.licensing.GetLicenseInfoAction;
import com.dravivo.core.action.admin.licensing.SetLicenseKeyAction;
import com.dravivo.core.action.admin.monitoring.AboutAction;
import com.dravivo.core.action.admin.monitoring.CacheStatisticsAction;
import com.dravivo.core.action.admin.monitoring.CheckHealthAction;
import com.dravivo.core.action.admin.monitoring.GetCurrentExecutions;
import com.dravivo.core.action.admin.monitoring.GetProfilingLogsAction;
import com.dravivo.core.action.admin.monitoring.RuntimeStatisticsAction;
import com.dravivo.core.action.admin.monitoring.RuntimeStatusAction;
import com.dravivo.core.action.admin.monitoring.StartProfilingAction;
import com.dravivo.core.action.admin.monitoring.StopProfilingAction;
import com.dravivo.core.action.system.ClusterManagerAction;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.component.MxRuntime;
import com.dravivo.core.component.internal.LocalComponentImpl;
import com.dravivo.core.conf.CertificateProcessor;
import com.dravivo.core.conf.ConfigurationImpl;
import com.dravivo.core.conf.MxRuntimeConfiguration;
import com.dravivo.core.event.EventConstants;
import com.dravivo.core.session.ActionDispatching;
import com.dravivo.core.session.ActionDispatching$;
import com.dravivo.externalinterface.connector.MxRuntimeConnector;
import com.dravivo.externalinterface.connector.RequestHandler;
import com.dravivo.externalinterface.connector.ResourceRequestHandler;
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
import com.dravivo.modelstorage.ComponentModelStore;
import com.dravivo.modelstorage.ModelClassRegistry;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.modelstorage.i18n.I18NProcessor;
import com.dravivo.modules.microflowengine.actions.MicroflowActionFactory;
import com.dravivo.modules.microflowengine.actions.impl.MicroflowActionRegistry;
import com.dravivo.storage.StorageService;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBus;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.DatabaseSynchronizationInformation;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.util.classloading.Runner;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.lang.ref.WeakReference;
import java.security.CodeSource;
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
import org.json.JSONObject;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

@Component
public class MxRuntimeImpl implements MxRuntime, IMxRuntime {
   /**
    * Random for each instance and reported as xasid in the about map; it is distinct from the
    * class-wide ID returned by id().
    */
   private final UUID XASId = UUID.randomUUID();
   /**
    * Taken when the instance is constructed, not when start succeeds.
    */
   private final Date startupDateTime = new Date(System.currentTimeMillis());
   private ILogNode logger;
   private Map<String, String> about;
   /**
    * Set by initialize, so getInstance returns null before that call, and the last instance to
    * initialize replaces any earlier one.
    */
   private static MxRuntime me;
   /**
    * Assigned once in the static block, so every instance loaded through this class reports the
    * same value, unlike the per-instance XASId.
    */
   private static final UUID ID;
   private IAppContainer appContainer;
   private ILogManager logManager;
   private EventAdmin eventAdmin;
   private ProjectModelStore modelProjectStore;
   private I18NProcessor i18nProcessor;
   private com.dravivo.core.conf.Configuration configuration;
   private MxRuntimeConfiguration config;
   private MxRuntimeConnector connector;
   /**
    * Holds weak references, so registering a context does not keep it alive; an entry whose
    * context was collected stays until it is removed, and the lookups skip it. Iteration must hold
    * the set's own lock, as Collections.synchronizedSet requires.
    */
   private final Set<WeakReference<IContext>> currentExecutions = Collections.synchronizedSet(new HashSet<>());
   /**
    * Every lifecycle check compares ordinals, so the code relies on RuntimeState declaring its
    * stages in start order.
    */
   private RuntimeState mystate = RuntimeState.FEUT;
   private String runtimeVersion;
   /**
    * Created at construction with configuration loaded through MxRuntime's class loader; shutdown
    * always stops it, whether or not start got far enough to build components.
    */
   private final ActorSystem actorSystem = ActorSystem.create("MxRuntimeSystem",
         ConfigFactory.load(MxRuntime.class.getClassLoader()), ActorSystem.class.getClassLoader());
   private ActionDispatching actionDispatching;
   /**
    * Uses the actor system from the field above, and instance fields initialize in textual order,
    * so actorSystem must stay declared first.
    */
   private final ModelClassRegistry modelClassRegistry = new ModelClassRegistry(actorSystem);
   private final MicroflowActionRegistry microflowActionRegistry = new MicroflowActionRegistry();
   /**
    * Keyed by component store name; initializeCore fills it and most later steps read it. It is a
    * plain HashMap, so the order in which components are visited is not fixed.
    */
   private final Map<String, LocalComponent> localComponents = Maps.newHashMap();
   private ConnectionBus connectionBus;
   /**
    * Copy-on-write, so selectStorageService iterates over a snapshot while services are bound or
    * unbound dynamically.
    */
   private List<StorageService> storageServices = new CopyOnWriteArrayList<>();
   /**
    * Keeps only the first connection result; later attempts leave it unchanged, and every
    * validation appends the initial database commands to its DDL list.
    */
   private DatabaseSynchronizationInformation initDbSyncInfo;
   /**
    * Holds one entry for each component whose validation returned information; it is cleared
    * before each validation and after the DDL runs.
    */
   private final List<DatabaseSynchronizationInformation> dbSyncInfos = Lists.newArrayList();
   /**
    * Starts with no permits; each bundleComponentLoaded call adds one, and initializeCore needs
    * one permit for each local component.
    */
   private final Semaphore bundleComponentsLoadedLock = new Semaphore(0);
   /**
    * Serializes start calls, so two callers cannot run the staged steps at the same time.
    */
   private final Object startLock = new Object();
   private ConfigurationRegistry configRegistry;

   public static MxRuntime getInstance() {
      return me;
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
    * Mandatory, multiple and dynamic: services may come and go while the runtime runs. Each bound
    * service is appended in bind order, and that order decides which match selectStorageService
    * finds first.
    */
   @Reference(
      multiple = true,
      optional = false,
      dynamic = true
   )
   public void addStorageService(StorageService service) {
      this.storageServices.add(service);
   }

   /**
    * Removes the service by equals, so later storage lookups no longer find it.
    */
   public void removeStorageService(StorageService service) {
      this.storageServices.remove(service);
   }

   @Reference
   public void setConfigurationRegistry(ConfigurationRegistry configRegistry) {
      this.configRegistry = configRegistry;
   }

   /**
    * Not bound by the framework; it must be set before start, because initializeCore and start
    * both read it.
    */
   public void setConfig(MxRuntimeConfiguration config) {
      this.config = config;
   }

   public ConfigurationRegistry getConfigurationRegistry() {
      return this.configRegistry;
   }

   /**
    * Must run before start or reloadModel, because it creates the logger, configuration and
    * connector they use; logManager and configRegistry must already be bound. The about map is
    * built before the logger because getAboutText reads it, and each line of that text is logged
    * separately. The method ends in state CREATED.
    */
   public void initialize(IAppContainer appContainer) {
      me = this;
      this.appContainer = appContainer;
      // Null when the package carries no implementation version, in which case null is stored
      // under version.
      this.runtimeVersion = MxRuntime.class.getPackage().getImplementationVersion();
      this.about = this.initializeAboutCache();
      this.logger = this.logManager.getLogNode("Core");
      for (String line : this.getAboutText().split(SystemUtils.LINE_SEPARATOR)) {
         this.logger.info(line);
      }
      // Its runtime configuration is attached later, in initializeCore.
      this.configuration = new ConfigurationImpl(this.logManager, this.configRegistry);
      this.connector = new MxRuntimeConnector(this.logManager);
      this.registerAdminActions();
      this.mystate = RuntimeState.CREATED;
   }

   @Override
   public void registerModelClasses(Map<String, Class<? extends ModelElement>> classes) {
      this.modelClassRegistry.registerClasses(classes);
   }

   /**
    * Registers the actions that need only this instance. Actions that need the main component are
    * registered in initializeCore, and the per-component profiling and health actions in
    * initializeModules.
    */
   private void registerAdminActions() {
      this.appContainer.registerAdminAction(new UpdateConfigurationAction(this, this.configRegistry, this.eventAdmin));
      this.appContainer.registerAdminAction(new GetCurrentDDLCommandAction(this));
      this.appContainer.registerAdminAction(new GetDDLCommandsAction(this));
      this.appContainer.registerAdminAction(new ExecuteDDLCommandsAction(this));
      this.appContainer.registerAdminAction(new StartHsqldbGUIAction(this));
      this.appContainer.registerAdminAction(new InterruptRequestAction(this));
      this.appContainer.registerMonitoringAction(new AboutAction(this));
      this.appContainer.registerMonitoringAction(new RuntimeStatusAction(this));
      this.appContainer.registerAdminAction(new DisableDebuggerAction(this));
      this.appContainer.registerAdminAction(new EnableDebuggerAction(this));
      this.appContainer.registerAdminAction(new GetDebuggerStatusAction(this));
      this.appContainer.registerAdminAction(new ReloadModelAction(this));
      this.appContainer.registerMonitoringAction(new SetLicenseKeyAction(this));
      this.appContainer.registerMonitoringAction(new GetLicenseInfoAction(this));
   }

   @Override
   public void registerMicroflowActionFactory(MicroflowActionFactory actionFactory, Set<Class<? extends ModelMicroflowAction>> modelMicroflowAction) {
      this.microflowActionRegistry.registerMicroflowActionFactory(actionFactory, modelMicroflowAction);
   }

   /**
    * Runs the same staged start, passing a null project to the model step.
    */
   public void start() throws AdminException {
      this.start((ModelProject)null);
   }

   @Override
   public void reloadModel() throws AdminException {
      this.logger.debug("Reloading application model.");
      this.modelProjectStore = new ProjectModelStoreLoader(this.configuration, this.modelClassRegistry, this.logger, this.runtimeVersion).load((ModelProject)null);
      Map<String, Object> eventHashmap = Maps.newHashMap();
      eventHashmap.put(EventConstants.ModelStore(), this.modelProjectStore);
      this.eventAdmin.sendEvent(new Event(EventConstants.ModelReloadedTopic(), eventHashmap));
      this.logger.debug("Application model reloaded and sent model reloaded event to components.");
   }

   @Override
   public void start(ModelProject project) throws AdminException {
      synchronized(this.startLock) {
         // Both refusals use code 6. BROKEN is set only in fireZeeMissile, and once it is set
         // every later start is refused.
         if (this.mystate.ordinal() >= RuntimeState.RUNNING.ordinal()) {
            throw new AdminException("Dravivo Runtime has already been started!", 6);
         } else if (RuntimeState.BROKEN.equals(this.mystate)) {
            throw new AdminException("Dravivo Runtime is in a broken state right now, starting already failed!", 6);
         } else {
            try {
               // The project argument matters only here, on the first call that reaches this step.
               if (this.mystate.ordinal() < RuntimeState.STARTING_HAS_MODELCONF.ordinal()) {
                  this.modelProjectStore = new ProjectModelStoreLoader(this.configuration, this.modelClassRegistry, this.logger, this.runtimeVersion).load(project);
                  this.mystate = RuntimeState.STARTING_HAS_MODELCONF;
               }

               if (this.mystate.ordinal() < RuntimeState.STARTING_HAS_CORE.ordinal()) {
                  this.initializeCore();
                  this.mystate = RuntimeState.STARTING_HAS_CORE;
               }

               if (this.mystate.ordinal() < RuntimeState.STARTING_HAS_CONNECTIONBUS.ordinal()) {
                  this.initializeConnectionBus();
                  this.mystate = RuntimeState.STARTING_HAS_CONNECTIONBUS;
               }
            } catch (AdminException e) {
               throw e;
            }
            // Runs on every call that gets this far; it may apply schema changes itself or stop
            // the start with code 3.
            this.validateDatabase();
            // When no bound storage service matches yet, this waits about five more seconds before
            // failing.
            StorageService storageService = this.findConfiguredStorageService(this.config.storageService());
            // Every component receives the same storage service instance.
            for (LocalComponent component : this.localComponents.values()) {
               ((LocalComponentImpl) component).initialize(storageService);
            }

            // Any failure inside doFire from here on leaves the runtime BROKEN.
            this.fireZeeMissile();
            this.logger.info("Dravivo Runtime successfully started, the application is now available.");
         }
      }
   }

   /**
    * Builds the local components, then the main component's dispatching and scheme manager, then
    * waits for the component bundles to report in before announcing the loaded model. Any
    * exception that is not an AdminException is wrapped, so callers only ever see AdminException.
    * A retry after a failure here rebuilds every component and replaces the map entries of the
    * same name.
    */
   private void initializeCore() throws AdminException {
      try {
         this.logger.debug("Initializing InternalCore and Modules...");
         for (ComponentModelStore store : this.modelProjectStore.getComponentStores()) {
            // When two stores share a name, the later store replaces the earlier component.
            this.localComponents.put(store.getComponentName(), new LocalComponentImpl(this, this.modelProjectStore, store, this.connectionBus, this.microflowActionRegistry, this.config));
         }

         ((ConfigurationImpl) this.configuration).setMxRuntimeConfiguration(this.config);

         this.actionDispatching = ActionDispatching$.MODULE$.apply(this.getMainComponent(), this.actorSystem);
         ((LocalComponentImpl) this.getMainComponent()).initializeSchemeManager();

         this.appContainer.registerMonitoringAction(new RuntimeStatisticsAction(this, this.getMainComponent()));
         this.appContainer.registerMonitoringAction(new GetCurrentExecutions(this));
         this.appContainer.registerAdminAction(new CreateAdminUserAction(this.getMainComponent(), this));
         this.appContainer.registerAdminAction(new UpdateAdminUserAction(this.getMainComponent(), this));
         this.appContainer.registerAdminAction(new GetLoggedInUserNamesAction(this.getMainComponent(), this));
         this.appContainer.registerMonitoringAction(new CacheStatisticsAction(this.getMainComponent(), this));

         // Wait until every component bundle has reported itself loaded, then hand the permits back.
         try {
            // Example: with three components and only two bundleComponentLoaded calls so far, this
            // waits ten seconds and then fails. With no components it succeeds at once, because
            // zero permits are requested.
            if (!this.bundleComponentsLoadedLock.tryAcquire(this.localComponents.size(), 10L, TimeUnit.SECONDS)) {
               throw new AdminException("Component bundles are not loaded.");
            }

            // Giving the permits back lets a retried start pass this same wait without new bundle
            // notifications.
            this.bundleComponentsLoadedLock.release(this.localComponents.size());
         } catch (InterruptedException e) {
            throw new AdminException("Exception occurred while waiting for the component bundles being loaded.", e);
         }

         Map<String, Object> eventHashmap = Maps.newHashMap();
         eventHashmap.put(EventConstants.ModelStore(), this.modelProjectStore);
         eventHashmap.put(EventConstants.ConfigurationRegistry(), this.configRegistry);
         // Sent synchronously only after all bundles have loaded, and it carries both the model
         // store and the configuration registry.
         this.eventAdmin.sendEvent(new Event(EventConstants.ModelLoadedTopic(), eventHashmap));
      } catch (Exception e) {
         if (e instanceof AdminException) {
            throw (AdminException) e;
         } else {
            throw new AdminException("An error occurred while initializing the Runtime", e);
         }
      }
   }

   /**
    * Has two guarded steps: initialize the connection manager once, then open the connection and
    * check that the database exists. The catch sets STARTING_HAS_NO_DB on code 2 so that
    * executeDDLCommands knows to create the database; other failures are wrapped.
    */
   private void initializeConnectionBus() throws AdminException {
      try {
         this.logger.debug("Initializing ConnectionBus...");
         // Skipped after executeDDLCommands has created the database, because it leaves
         // STARTING_INITIALIZED_CONNECTIONBUS.
         if (this.mystate.ordinal() < RuntimeState.STARTING_INITIALIZED_CONNECTIONBUS.ordinal()) {
            this.mystate = RuntimeState.STARTING_INITIALIZING_CONNECTIONBUS;

            (new Runner<Boolean>() {
               protected Boolean execute() throws Exception {
                  MxRuntimeImpl.this.connectionBus.initializeConnectionManager(MxRuntimeImpl.this.configuration.getDataStoreConfiguration());
                  return true;
               }
            }).doRunUsingClassLoaderOf(this.connectionBus.getClass());

            this.mystate = RuntimeState.STARTING_INITIALIZED_CONNECTIONBUS;
         }

         if (this.mystate.ordinal() < RuntimeState.STARTING_HAS_NO_DB.ordinal()) {
            DatabaseSynchronizationInformation dbInfo = (new Runner<DatabaseSynchronizationInformation>() {
               protected DatabaseSynchronizationInformation execute() throws Exception {
                  return MxRuntimeImpl.this.connectionBus.initializeConnection();
               }
            }).doRunUsingClassLoaderOf(this.connectionBus.getClass());
            // Keeps the result of the first connection attempt, for example the one that found the
            // database missing; validateDatabase later reads shouldCreateDatabase from this kept
            // result.
            if (this.initDbSyncInfo == null) {
               this.initDbSyncInfo = dbInfo;
            }

            if (dbInfo.shouldCreateDatabase()) {
               JSONObject json = new JSONObject();
               json.put("dbname", dbInfo.getDatabaseName());
               String msg = "The database to be used does not exist.";
               // Logged at DEBUG in development and at ERROR otherwise; the JSON carries the
               // database name to the admin side.
               this.logger.log(this.configuration.isInDevelopment() ? LogLevel.DEBUG : LogLevel.ERROR, msg);
               throw new AdminException(msg, 2, json);
            }

            // Sets the same marker that start assigns after this call returns.
            this.mystate = RuntimeState.STARTING_HAS_CONNECTIONBUS;
         }

      } catch (Exception ex) {
         if (ex instanceof AdminException) {
            AdminException e = (AdminException)ex;
            // Only code 2 changes the state. Other failures leave the intermediate state, so a
            // failure in the connection-manager step repeats that step on the next call, while a
            // later failure skips it.
            if (e.getResultCode() == 2) {
               this.mystate = RuntimeState.STARTING_HAS_NO_DB;
            }

            throw e;
         } else {
            throw new AdminException("An error occurred while initializing the Runtime", ex);
         }
      }
   }

   /**
    * Example: a configured name of a.b matches a service whose class is in package a.b.impl. If
    * nothing matches, it sleeps five seconds once and looks again before failing.
    */
   private StorageService findConfiguredStorageService(String storageService) throws AdminException {
      StorageService svc = this.selectStorageService(storageService);
      if (svc == null) {
         try {
            Thread.sleep(5000L);
         } catch (InterruptedException e) {
            throw new AdminException("Exception occurred while waiting for storage service '" + storageService + "' to come online");
         }

         svc = this.selectStorageService(storageService);
      }

      if (svc == null) {
         throw new AdminException("Storage service '" + storageService + "' is not available.");
      } else {
         return svc;
      }
   }

   /**
    * Matching is a plain string prefix on the package name, so the first bound service in list
    * order whose package starts with the configured text wins; it returns null when none does.
    */
   private StorageService selectStorageService(String storageService) {
      for (StorageService svc : this.storageServices) {
         if (svc.getClass().getPackage().getName().startsWith(storageService)) {
            return svc;
         }
      }

      return null;
   }

   /**
    * Collects schema work from the connection bus and from each component. Pending commands
    * against an existing database stop the start with code 3 and a JSON object holding the
    * database name, the reason and the command count; the admin then runs executeDDLCommands and
    * calls start again. When the kept connection result says the database was to be created, the
    * commands run here instead.
    */
   private void validateDatabase() throws AdminException {
      List ddlCommands = this.connectionBus.getInitialDatabaseCommands(this.configuration);
      this.initDbSyncInfo.addDDLCommands(ddlCommands);
      // A start refused for an outdated database left its components' results here; validated again below.
      this.dbSyncInfos.clear();
      for (LocalComponent component : this.localComponents.values()) {
         DatabaseSynchronizationInformation dbSynchronizationInformation = this.connectionBus.validateLocalComponent(component);
         if (dbSynchronizationInformation != null) {
            this.dbSyncInfos.add(dbSynchronizationInformation);
         }
      }

      // Example: two initial commands plus components needing three and zero give a count of five,
      // so the start stops here unless the database was just created.
      if (this.getNumberOfDDLCommands() > 0L) {
         if (!this.initDbSyncInfo.shouldCreateDatabase()) {
            long count = this.getNumberOfDDLCommands();
            JSONObject object = new JSONObject();
            object.put("dbname", this.initDbSyncInfo.getDatabaseName());
            // The reason comes from the first component entry even when that entry has no
            // commands; the connection result's reason is used only when there are no component
            // entries.
            object.put("synchronizationreason", this.dbSyncInfos.size() > 0 ? this.dbSyncInfos.get(0).getReason() : this.initDbSyncInfo.getReason());
            object.put("numberofcommands", count);
            StringBuilder msg = new StringBuilder("The database has to be updated. (");
            msg.append(count).append(" database change queries needed)");
            throw new AdminException(msg.toString(), 3, object);
         }

         this.executeDDLCommands();
      }

   }

   /**
    * Adds the size of the initial command list to the size of each component's list.
    */
   private long getNumberOfDDLCommands() {
      long count = (long)this.initDbSyncInfo.getDDLCommands().size();

      for (DatabaseSynchronizationInformation dbInfo : this.dbSyncInfos) {
         count += (long)dbInfo.getDDLCommands().size();
      }

      return count;
   }

   /**
    * The license is initialized outside the guarded part, so a license failure propagates without
    * marking the runtime BROKEN. Any failure in doFire sets BROKEN before it is rethrown, and
    * exceptions that are not AdminException are wrapped first.
    */
   private void fireZeeMissile() throws AdminException {
      this.getMainComponent().licenseUtil().initializeLicense();

      try {
         this.doFire();
      } catch (AdminException e) {
         this.mystate = RuntimeState.BROKEN;
         throw e;
      } catch (Exception e) {
         this.mystate = RuntimeState.BROKEN;
         throw new AdminException("Starting Dravivo Runtime failed.", e);
      }
   }

   /**
    * Finishes startup component by component in map order. Certificates are read once; then each
    * component migrates its thumbnails, initializes its modules, runs its after-startup microflow
    * and starts its scheduled work. The connector handler and the before-running event come after
    * the loop, and RUNNING is set last, so getStatus never reports RUNNING while a component is
    * still starting.
    */
   private void doFire() throws Exception {
      this.configuration.isInDevelopment();
      this.logger.debug("Reading certificates (if present)...");
      // The configured certificate values are copied into lists before CertificateProcessor reads
      // them with the keystore password.
      ArrayList caCertificates = Lists.newArrayList(this.configuration.getCACertificates());
      ArrayList clientCertificates = Lists.newArrayList(this.configuration.getClientCertificates());
      ArrayList clientCertificatePasswords = Lists.newArrayList(this.configuration.getClientCertificatePasswords());
      CertificateProcessor certificateReader = new CertificateProcessor(this.logger);
      certificateReader.readCertificates(this.configuration, caCertificates, clientCertificates, clientCertificatePasswords, this.configuration.getJavaKeyStorePassword());
      this.i18nProcessor = new I18NProcessor(this.getMainComponent().core(), this.modelProjectStore);

      for (LocalComponent component : this.localComponents.values()) {
         new ActionListenerFactory(component);
         ThumbnailMigrator thumbnailMigrator = new ThumbnailMigrator(component);
         thumbnailMigrator.migrate();
         this.initializeModules(component);
         // Only the main component synchronizes object instances.
         if (component.isMainComponent()) {
            component.synchronization().synchronizeObjectInstances();
         }

         String afterStartupMicroflow = component.store().getSettings().getModelSettings().getAfterStartupMicroflow();
         if (StringUtils.isNotEmpty(afterStartupMicroflow)) {
            this.logger.info("Running after-startup-action...");
            Boolean result = false;

            try {
               // Runs in a fresh system context with no arguments. Either an exception or a false
               // result ends the start with code 12, which fireZeeMissile turns into BROKEN.
               result = component.core().execute(component.createSystemContext(), component.store().getSettings().getModelSettings().getAfterStartupMicroflow(), new HashMap<String, Object>());
            } catch (Exception e) {
               this.logger.error("An exception occurred while running the after-startup-action.", e);
               throw new AdminException("An exception occurred while running the after-startup-action.", 12);
            }

            if (!result) {
               this.logger.error("After-startup action failed.");
               throw new AdminException("After-startup-action failed.", 12);
            }

            this.logger.info("Successfully ran after-startup-action.");
         } else {
            this.logger.debug("No after-startup-action defined.");
         }

         this.logger.debug("Initializing scheduled actions...");
         // The first run comes after 1 ms and then repeats at the configured interval, which is
         // also in milliseconds.
         component.actionManager().scheduleWithFixedDelay(new ClusterManagerAction(component.core()), 1L, this.configuration.getClusterManagerActionInterval(), TimeUnit.MILLISECONDS);
         component.actionManager().getBackgroundJobRegistry().schedulePruning();
         component.actionManager().startScheduledEvents(component);
         // Runs once per component, each time writing the same project's model version under the
         // same key.
         this.addModelVersionToAboutCache();
      }

      // Registered after the loop, so the handler for the empty name appears only once every
      // component has started.
      this.updateConnector();
      // Synchronous event with no properties, delivered before the state turns RUNNING.
      this.eventAdmin.sendEvent(new Event(EventConstants.RuntimeBeforeRunningTopic(), Maps.newHashMap()));
      this.mystate = RuntimeState.RUNNING;
   }

   /**
    * Any failure, including one from a registration, is logged on the component's Module logger
    * and rethrown as AdminException, which stops doFire.
    */
   private void initializeModules(LocalComponent component) throws AdminException {
      ILogNode startupLogger = component.core().getLogger("Module");
      startupLogger.debug("Initializing other modules....");

      try {
         component.microflowEngine().initialize();
         this.appContainer.registerMonitoringAction(new GetProfilingLogsAction(this, component.core()));
         this.appContainer.registerAdminAction(new StartProfilingAction(this, component.core()));
         this.appContainer.registerAdminAction(new StopProfilingAction(this, component.core()));
         this.appContainer.registerMonitoringAction(new CheckHealthAction(component, this));
      } catch (Exception e) {
         startupLogger.error("An error occurred while initializing modules", e);
         throw new AdminException("An error occurred while initializing modules", e);
      }

      startupLogger.debug("Initializing other modules done");
   }

   /**
    * Binds the empty handler name to a resource handler over the main component.
    */
   private void updateConnector() {
      this.addRequestHandler("", new ResourceRequestHandler(this.getMainComponent(), this.configuration));
   }

   @Override
   public void addRequestHandler(String requestHandlerName, RequestHandler requestHandlerObject) {
      this.connector.addRequestHandler(requestHandlerName, requestHandlerObject);
   }

   @Override
   public void startHsqldbGUI() throws AdminException {
      // Allowed only after start has brought the connection bus up.
      if (this.mystate.ordinal() < RuntimeState.STARTING_HAS_CONNECTIONBUS.ordinal()) {
         throw new AdminException("The ConnectionBus is not fully initialized yet.");
      } else {
         this.connectionBus.startHsqldbGUI();
      }
   }

   @Override
   public void shutdown() {
      if (this.mystate.ordinal() < RuntimeState.STOPPING.ordinal()) {
         // Captured before the state changes, because every per-component decision below depends
         // on how far startup had got.
         RuntimeState mystateBefore = this.mystate;
         this.mystate = RuntimeState.STOPPING;

         for (LocalComponent component : this.localComponents.values()) {
            if (mystateBefore.ordinal() <= RuntimeState.RUNNING.ordinal()) {
               // Logged once per component, because it sits inside the loop.
               this.logger.info("Dravivo Runtime is shutting down now...");
               if (mystateBefore.equals(RuntimeState.RUNNING)) {
                  if (StringUtils.isNotEmpty(component.store().getSettings().getModelSettings().getBeforeShutdownMicroflow())) {
                     try {
                        this.logger.info("Running before-shutdown-action...");
                        // A CoreException from this microflow is logged and does not stop the rest
                        // of the shutdown.
                        component.core().execute(component.createSystemContext(), component.store().getSettings().getModelSettings().getBeforeShutdownMicroflow(), Maps.newHashMap());
                        this.logger.info("Successfully ran before-shutdown-action.");
                     } catch (CoreException e) {
                        this.logger.error("Running before-shutdown-action failed.", e);
                     }
                  } else {
                     this.logger.debug("No before-shutdown-action defined.");
                  }

                  component.debugger().shutdown();

                  // Remove the XASInstance record that belongs to this runtime instance.
                  try {
                     // In a cluster the session manager is left running, but the instance record
                     // is still removed.
                     if (!this.configuration.isClustered()) {
                        component.sessionManager().shutDown();
                     }

                     List<IDravivoObject> xasDravivoObjects = component.core().retrieveXPathQuery(component.sessionManager().createSystemContext(), "//System.XASInstance[XASId ='" + component.core().getXASId() + "']");
                     // Deletes only when exactly one record matches; zero or several matches leave
                     // the records in place.
                     if (xasDravivoObjects.size() == 1) {
                        component.core().delete(component.sessionManager().createSystemContext(), new IDravivoObject[]{xasDravivoObjects.get(0)});
                     }
                  } catch (Exception e) {
                     this.logger.error("Removing myself failed.", e);
                  }
               }

               if (component.actionManager() != null) {
                  // With a developer-edition license the action manager stops at once through
                  // shutDownNow; otherwise the plain shutDown call is used.
                  if (component.licenseUtil().isDeveloperEdition()) {
                     component.actionManager().shutDownNow();
                  } else {
                     component.actionManager().shutDown();
                  }
               }

               if (component.connectionBus() != null) {
                  this.logger.debug("Shutting down ConnectionBus...");
                  component.connectionBus().shutdown();
               }
            }
         }

         // Created with the runtime, so it is shut down even when no component was built.
         this.logger.debug("Shutting down actor system...");
         this.actorSystem.shutdown();

         // Null only if initialize never ran.
         if (this.connector != null) {
            this.logger.debug("Shutting down MxRuntimeConnector...");
            this.connector.shutdown();
         }

         this.mystate = RuntimeState.STOPPED;
         this.logger.info("Dravivo Runtime is now shut down.");
      }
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

   @Override
   public Map<String, String> about() {
      // Returns the live map, so later additions such as model_version are visible to callers who
      // fetched it earlier.
      return this.about;
   }

   /**
    * Insertion-ordered, so about output keeps this key order. The build entry uses the package's
    * specification version when there is one and otherwise falls back to the folder holding the
    * runtime's code.
    */
   private Map<String, String> initializeAboutCache() {
      Map<String, String> about = Maps.newLinkedHashMap();
      about.put("name", "Dravivo Runtime");
      about.put("vendor", "Dravivo");
      about.put("copyright", "Copyright © 2003-2016 Dravivo bv. All rights reserved.");
      about.put("xasid", this.getXASId().toString());
      about.put("version", this.runtimeVersion);
      String buildIdentifier = MxRuntime.class.getPackage().getSpecificationVersion();
      if (buildIdentifier != null) {
         about.put("build", buildIdentifier);
      } else {
         about.put("build", this.getRuntimeSourcePath());
      }

      return about;
   }

   private void addModelVersionToAboutCache() {
      this.about.put("model_version", this.getModelProjectStore().getProject().getModelVersion());
   }

   /**
    * Returns the parent directory of the jar or folder this class was loaded from; any failure,
    * such as a missing code source, gives unreleased.
    */
   private String getRuntimeSourcePath() {
      try {
         CodeSource codeSource = this.getClass().getProtectionDomain().getCodeSource();
         File jarFile = new File(codeSource.getLocation().toURI());
         return jarFile.getParent();
      } catch (Exception e) {
         return "unreleased";
      }
   }

   @Override
   public String getAboutText() {
      StringBuilder version = new StringBuilder();
      version.append(this.about.get("name"));
      version.append(' ').append(this.about.get("version")).append(" (build ").append(this.about.get("build")).append("). ");
      version.append(this.about.get("copyright")).append(SystemUtils.LINE_SEPARATOR);
      return version.toString();
   }

   /**
    * Must come after initialize, which creates the connector.
    */
   public void processRequest(IMxRuntimeRequest request, IMxRuntimeResponse response) throws Exception {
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
   public IMxRuntime.RuntimeState getStatus() {
      return this.mystate;
   }

   @Override
   public void addExecutionContext(WeakReference<IContext> ref) {
      this.currentExecutions.add(ref);
   }

   @Override
   public void removeExecutionContext(WeakReference<IContext> ref) {
      this.currentExecutions.remove(ref);
   }

   @Override
   public Set<WeakReference<? extends IContext>> getCurrentExecutions() {
      synchronized(this.currentExecutions) {
         return new HashSet(this.currentExecutions);
      }
   }

   @Override
   public Set<WeakReference<? extends IContext>> getCurrentExecutions(UUID sessionId) {
      // Contexts that have been collected or that have no session are skipped.
      Preconditions.checkArgument(sessionId != null, "Session Id should not be null.");
      Set<WeakReference<? extends IContext>> contexts = Sets.newHashSet();
      synchronized(this.currentExecutions) {
         for (WeakReference<? extends IContext> ref : this.currentExecutions) {
            IContext context = (IContext) ref.get();
            if (context != null && context.getSession() != null && context.getSession().getId().equals(sessionId)) {
               contexts.add(ref);
            }
         }

         return contexts;
      }
   }

   @Override
   public IContext getExecutionContext(String executionId) {
      IContext result = null;
      synchronized(this.currentExecutions) {
         for (WeakReference<? extends IContext> ref : this.currentExecutions) {
            IContext context = (IContext) ref.get();
            if (context != null && executionId.equals(context.getExecutionId())) {
               result = context;
               break;
            }
         }

         return result;
      }
   }

   @Override
   public EventAdmin getEventAdmin() {
      return this.eventAdmin;
   }

   @Override
   public ActionDispatching getActionDispatching() {
      return this.actionDispatching;
   }

   @Override
   public void bundleComponentLoaded() {
      this.bundleComponentsLoadedLock.release();
   }

   @Override
   public LocalComponent getMainComponent() {
      return this.localComponents.get("MyFirstComponent");
   }

   public LocalComponent getSourceComponent(String componentName) {
      return this.localComponents.get(componentName);
   }

   public Collection<LocalComponent> getSourceComponents() {
      // A live view of the map's values, not a copy.
      return this.localComponents.values();
   }

   @Override
   public ActorSystem getActorSystem() {
      return this.actorSystem;
   }

   @Override
   public List<String> getDDLCommandList() {
      List<String> result = Lists.newArrayList();
      result.addAll(this.initDbSyncInfo.getDeparameterizedQueries());

      for (DatabaseSynchronizationInformation dbSyncinfo : this.dbSyncInfos) {
         result.addAll(dbSyncinfo.getDeparameterizedQueries());
      }

      return result;
   }

   @Override
   public void executeDDLCommands() throws AdminException {
      if (this.mystate == RuntimeState.STARTING_HAS_NO_DB) {
         this.connectionBus.createDatabase();
         this.mystate = RuntimeState.STARTING_INITIALIZED_CONNECTIONBUS;
      } else {
         if (this.initDbSyncInfo.getDDLCommands().size() > 0) {
            try {
               (new Runner<Boolean>() {
                  protected Boolean execute() throws Exception {
                     MxRuntimeImpl.this.connectionBus.executeDDLCommands(MxRuntimeImpl.this.getMainComponent().core(), MxRuntimeImpl.this.initDbSyncInfo);
                     return true;
                  }
               }).doRunUsingClassLoaderOf(this.connectionBus.getClass());
            } catch (Exception e) {
               throw new AdminException("Executing initialization DDL commands failed.", "Execute DDL commands", 1, e);
            }
         }

         // Reached only when the initial commands succeeded or there were none; a failure above
         // throws code 1 first and leaves the commands in place.
         this.initDbSyncInfo.clearDDLCommands();

         for (LocalComponent component : this.localComponents.values()) {
            component.executeDDLCommands();
         }

         this.dbSyncInfos.clear();
      }

   }

   @Override
   public void notifyLowOnResources() {
      this.logger.warn("Got notified system is low on resources. Attempting to free up resources.");

      for (LocalComponent component : this.localComponents.values()) {
         component.debugger().shutdown();
      }

   }

   @Override
   public UUID id() {
      return ID;
   }

   static {
      // Runs once per class load, before any instance exists.
      ID = UUID.randomUUID();
   }
}
