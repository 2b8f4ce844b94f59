/*
 * Runs the data-access bus through its lifecycle, from start-up to serving requests. The
 * constructor builds and initializes the DataStore, creates the RetrieveDispatcher, announces the
 * bus through EventAdmin and leaves the state at STARTED. From there, validateDatastore builds a
 * sync plan and synchronizeDatabase executes it. The plan may send the state back to STARTED for
 * another pass, or on to DB_HAS_SYNCED. Only then can start() register the model version, create
 * the id reserver and reach RUNNING. Retrievals and changes go to the dispatcher after a
 * runtime-duration check, and the request factories need the query parser of the DatabaseComponent
 * that setDatabaseComponent supplies.
 */
package com.dravivo;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.dravivo.connectionbus.ConnectionBusException;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.DatabaseComponent;
import com.dravivo.core.component.ICore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.event.EventConstants;
import com.dravivo.logging.ILogNode;
import com.dravivo.model.projects.ModelProject;
import com.dravivo.systemwideinterfaces.DravivoException;
import com.dravivo.systemwideinterfaces.connectionbus.QueryParser;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataSet;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IMetaAssociationSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ResultType;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IIdentifierGetRequest;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IOQLTextGetRequest;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IXPathTextGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public final class ConnectionBus
{
  public static final QualifiedName VERSION = QualifiedName.parse("4.0.7");

  /**
   * Every retrieve and execute call ends up here once the license duration check has passed.
   */
  private final RetrieveDispatcher requestHandler;
  /**
   * The same instance is handed to the DataStore in the constructor and returned by getRegistry.
   */
  private final SqlCache registry = new SqlCache();

  private final ILogNode logger;

  /**
   * Assigned only in start(), so nextId needs start() to have got past DB_HAS_SYNCED.
   */
  private ObjectIdReserver idGenerator;

  /**
   * A cached pool that creates threads as needed; it runs only tasks passed to submit.
   */
  private ThreadPoolExecutor executor = null;

  /**
   * Set by validateDatastore and set back to null by synchronizeDatabase once the plan has been
   * handled.
   */
  private SyncPlan syncPlan;
  /**
   * Copied from the plan so it is still available after syncPlan has been cleared.
   */
  private QualifiedName syncOptions;

  /**
   * Every state check compares ordinals, so it treats the states as a sequence ordered by the
   * enum's declaration.
   */
  private State state;

  /**
   * Declaration order is significant, because the lifecycle checks use ordinal comparisons such as
   * ">= HAS_GENERATED_SYNC_QUERIES" and "< RUNNING".
   */
  public enum State {
    STARTED("started"),
    HAS_GENERATED_SYNC_QUERIES("has generated synchronization queries"),
    DB_HAS_SYNCED("database has synced"),
    RUNNING("running");

    private final String description;

    State(String description){
      this.description = description;
    }

    @Override
    public String toString() {
      return description;
    }

  }

  private final LocalComponent component;

  private final DataStore store;

  private final ConnectionManager config;
  private DatabaseComponent databaseComponent;

  public ConnectionBus(LocalComponent component, ConnectionManager config) {
    this.component = component;
    this.config = config;

    // The naming scheme depends on the database type in the configured data store, and it must
    // exist before the DataStore is built.
    NameGenerator nameGenerator = NameGenerator.forDatabase(config.getDataStore().getConfiguration().getDatabaseType());

    logger = component.core().getLogger("ConnectionBus");
    executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();

    logger.debug("Initializing Connection Bus...");
    store = new DataStore(component, config, registry, nameGenerator);
    // The store is initialized before the dispatcher is created, so the dispatcher can reach a
    // ready store through this bus.
    store.initialize();

    requestHandler = new RetrieveDispatcher(this);

    EventAdmin eventAdmin = component.runtime().getEventAdmin();
    Map<String, Object> properties = Maps.newHashMap();
    properties.put(EventConstants.ConnectionBus(), this);
    // EventAdmin.sendEvent delivers synchronously, so handlers of the created topic receive this
    // bus instance before the constructor sets the state.
    eventAdmin.sendEvent(new Event(EventConstants.ConnectionBusCreatedTopic(), properties));

    state = State.STARTED;
  }

  /**
   * This must be called before start(), which rejects a null component, and before any method that
   * reads the query parser.
   */
  public void setDatabaseComponent(DatabaseComponent databaseComponent) {
    this.databaseComponent = databaseComponent;
  }
  
  public QueryParser getQueryParser(){
    return databaseComponent.getQueryParser();
  }

  /**
   * Synchronized, and a no-op once a plan exists or the bus is already past that point. For
   * example, from STARTED a plan with 3 statements moves the state to HAS_GENERATED_SYNC_QUERIES,
   * and an empty plan moves it straight to DB_HAS_SYNCED.
   */
  public synchronized void validateDatastore() {
    if (state.ordinal() >= State.HAS_GENERATED_SYNC_QUERIES.ordinal())
      return;

    logger.debug("Validating datastore...");

    SyncPlanBuilder builder = new SyncPlanBuilder(store);
    syncPlan = builder.build();
    syncOptions = syncPlan.getSyncOptions();
    
    if(logger.isTraceEnabled()){
      for (SqlStatement statement : syncPlan.getStatements())
        logger.trace(statement.getSql());
    }
    
    // With no statements to run, the sync step is skipped entirely and start() can proceed
    // directly.
    if(syncPlan.getStatements().size() > 0)
      state = State.HAS_GENERATED_SYNC_QUERIES;
    else
      state = State.DB_HAS_SYNCED;
  }

  /**
   * Returns silently unless the state is exactly DB_HAS_SYNCED. If the DatabaseComponent check
   * fails, the IllegalArgumentException leaves the state unchanged, even though the version
   * registration and connection test have already run.
   */
  public void start() {
    if (state.ordinal() != State.DB_HAS_SYNCED.ordinal())
      return;

    ModelProject project = component.runtime().getModelProjectStore().getProject();
    ModelVersionRegistrar.register(store, project.getModelVersion(), project.getSprintrProjectName());

    store.testConnection();

    // Id reservation becomes available only here, after the connection test has succeeded.
    idGenerator = new ObjectIdReserver(component.schemeManager(), store);
    
    Preconditions.checkArgument(databaseComponent != null, "DatabaseComponent should not be null");

    state = State.RUNNING;
  }

  public DataStore getStore() {
    return store;
  }

  public SyncPlan getSyncPlan() {
    return syncPlan;
  }

  /**
   * Runs the pending plan's statements, treating a null statement list as zero. It then chooses
   * the next state from needsResync and clears the plan, so a second call without a new
   * validateDatastore only logs a warning.
   */
  public synchronized void synchronizeDatabase(ICore core) throws DravivoException {
    if (syncPlan != null){
      int commandCount = syncPlan.getStatements() != null ? syncPlan.getStatements().size() : 0;
      
      if(commandCount > 0){
        logger.info("Executing " + commandCount + " database synchronization command(s)...");
        
        executeSyncPlan(core, config, syncPlan);

        logger.info("Executing database synchronization commands finished.");
      }

      // A plan that needs another pass sends the bus back to validation
      if (syncPlan.needsResync())
        state = State.STARTED;
      else {
        logger.debug("Main datastore is in sync with domain model.");
        state = State.DB_HAS_SYNCED;
      }
      
      // Clearing the plan also makes getSyncInfo return null from now on.
      syncPlan = null;
    }
    else
      logger.warn("No DDL commands available. Have you already synchronized the database or have you not restarted the MxRuntime after previously calling this?");
  }

  /**
   * Static, so the plan can run without a bus instance. The plan prepares the runner before any
   * statement executes.
   */
  public static void executeSyncPlan(ICore core, ConnectionManager cnfg, SyncPlan plan)
      throws ConnectionBusException {
    
    List<SqlStatement> statements = plan.getStatements();
    MigrationRunner runner = new MigrationRunner(cnfg);
    
    plan.prepare(runner);

    executeCommands(core, runner, statements);
  }

  /**
   * Being static synchronized, it locks the class, so sync executions from any bus instance run
   * one at a time.
   */
  private static synchronized void executeCommands(ICore core, MigrationRunner runner, List<SqlStatement> statements)
      throws ConnectionBusException {
    core.getLogger("ConnectionBus_Synchronize").debug("Executing " + statements.size() + " database synchronization command(s)...");
    runner.execute(statements);
  }

  public SyncInfo getSyncInfo() {
    // Reading the field once means the null check and the call both see the same plan, even if
    // synchronizeDatabase clears it in between.
    SyncPlan plan = syncPlan;
    if (plan != null)
      return plan.getSyncInfo();
    return null;
  }

  /**
   * This only shuts the store down; nothing here re-initializes it.
   */
  public void refreshStore() {
    store.shutdown();
  }

  /**
   * The task itself serves as the returned Future, so its result and cancellation go through the
   * caller's RunnableFuture.
   */
  public <V> Future<V> submit(RunnableFuture<V> task) {
    executor.execute(task);
    return task;
  }

  /**
   * The duration check runs before every retrieval, and anything it throws stops the request
   * before it reaches the dispatcher.
   */
  public IDataSet retrieve(IContext context, IGetRequest request) throws ConnectionBusException {
    component.licenseUtil().checkRuntimeDuration();
    return requestHandler.retrieve(context, request);
  }

  public void execute(IContext context, Change... changes) throws ConnectionBusException {
    component.licenseUtil().checkRuntimeDuration();
    requestHandler.processUpdates(context, changes);
  }

  /**
   * A new AssociationManager is created per call, with this bus passed in, so no manager state
   * carries over between calls.
   */
  public void updateAssociations(IContext context, String associationFullName, Map<Long, ? extends Collection<Long>> ownerMembers)
      throws ConnectionBusException {
    new AssociationManager(component.core(), this).updateAssociations(context, associationFullName, ownerMembers);
  }

  public void updateReferences(IContext context, String associationFullName, Map<Long, Long> ownerMember)
      throws ConnectionBusException {
    new AssociationManager(component.core(), this).updateReferences(context, associationFullName, ownerMember);
  }

  /**
   * All four factories read the DatabaseComponent's query parser, so they need
   * setDatabaseComponent to have been called.
   */
  public IIdentifierGetRequest createIdentifierGetRequest() {
    return new IdentifierListGetRequest(databaseComponent.getQueryParser());
  }
  
  public IOQLTextGetRequest createOQLGetRequest() {
    return new OqlTextGetRequest(databaseComponent.getQueryParser());
  }

  public IXPathTextGetRequest createXPathGetRequest() {
    return new XPathTextGetRequest(component.core(), databaseComponent.getQueryParser());
  }
  
  public IGetRequest createPrimitiveGetRequest(IMetaPrimitive primitive){
    return new AutoNumberGetRequest(databaseComponent.getQueryParser(), primitive);
  }

  public Change createRequest(CrudOperation mode) {
    return new RetrieveModeChange(mode);
  }

  public IRetrievalSchema createRetrievalSchema() {
    return new RetrievalSchemaImpl();
  }

  public static IMetaAssociationSchema createAssociationSchema(String associationFullName, IRetrievalSchema schema) {
    return new MetaAssociationSchema(associationFullName, schema);
  }

  public static ISortExpression createSortExpression(String properyFullName, ISortExpression.SortDirection sortDirection) {
    return new SortExpression(properyFullName, sortDirection);
  }

  /**
   * The lock methods delegate to the static StackLocks methods, passing the stack ids unchanged.
   */
  public void lock(UUID stackId) {
    StackLocks.lock(stackId);
  }

  public void lockPair(UUID stackIdA, UUID stackIdB) {
    StackLocks.lockPair(stackIdA, stackIdB);
  }

  public void unlockPair(UUID stackIdA, UUID stackIdB) {
    StackLocks.unlockPair(stackIdA, stackIdB);
  }

  public void unlock(UUID stackId) {
    StackLocks.unlock(stackId);
  }

  public void link(UUID stackIdA, UUID stackIdB) {
    StackLocks.link(stackIdA, stackIdB);
  }
  
  /**
   * Builds raw OQL from the attribute and the object's identifier. For attribute Contents and id
   * 42, the text is "SELECT Contents FROM <object type> WHERE ID = 42". The value comes from the
   * first row of the first table, after checking that the table, the column and a row all exist. A
   * checked exception from the retrieval is rethrown as ConnectionBusRuntimeException.
   */
  public InputStream getBinaryData(IContext context, IDravivoObject object, String attributeName) {
    IOQLTextGetRequest request = createOQLGetRequest();
    StringBuilder query = new StringBuilder();
    
    query.append("SELECT ").append(attributeName);
    query.append(" FROM ");
    
    IDravivoIdentifier id = object.getId();
    query.append(id.getObjectType());
    
    query.append(" WHERE ID = ");
    query.append(id.toLong());
    
    request.setQuery(query.toString());
    request.setResultType(ResultType.RAW);
    
    try {
      List<? extends IDataTable> tables = retrieve(context, request).getTables();
      
      if (tables.size() <= 0)
        throw new ConnectionBusRuntimeException("Binary column query result doesn't have any data table.");
      
      IDataTable table = tables.get(0);
      
      if (!table.getSchema().hasColumn(attributeName))
        throw new ConnectionBusRuntimeException("Binary column query result doesn't have a column with the name '" + attributeName + "'.");
      
      if (table.getRowCount() <= 0)
        throw new ConnectionBusRuntimeException("Binary column query result doesn't have any data table rows.");
      
      IDataRow row = table.getRows().get(0);
      
      return row.<InputStream>getValue(context, attributeName);
    } catch (ConnectionBusException e) {
      throw new ConnectionBusRuntimeException(e);
    }
  }
  
  /**
   * Wraps the stream and its declared size in a change and runs it through execute, so the license
   * duration check applies here as well.
   */
  public void setBinaryData(IContext context, IDravivoObject object, String attributeName, InputStream data, long size) {
    ObjectStreamContext change = new ObjectStreamContext(object, attributeName, data);
    change.setSize(size);
    
    try {
      execute(context, change);
    } catch (ConnectionBusException e) {
      throw new ConnectionBusRuntimeException(e);
    }
  }
  
  public SqlCache getRegistry() {
    return registry;
  }

  /**
   * True only in RUNNING, the last state.
   */
  public boolean isRunning() {
    if (state.ordinal() < State.RUNNING.ordinal())
      return false;

    return true;
  }

  /**
   * The count lets one call reserve a run of ids for the type; the returned long comes directly
   * from the reserver.
   */
  public long nextId(short typeId, int count) {
    return idGenerator.reserveIds(typeId, count);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public Map<UUID, Short> getShortIdMap() {
    // The double cast through the raw Map changes the map's declared generic type without copying
    // it.
    return (Map<UUID, Short>) (Map) IdMapBuilder.build(store);
  }

  public QualifiedName getSyncOptions() {
    return syncOptions;
  }
  
  public LocalComponent getComponent() {
    return component;
  }
}
