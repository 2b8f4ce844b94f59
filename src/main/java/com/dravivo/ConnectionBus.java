/*
 * Holds a JDBC-backed data store and moves it through a lifecycle. The constructor initializes the
 * store and a retriever; validate plans the schema synchronization commands; executeDdl runs them;
 * startRunning records the model version, tests the connection and creates the id generator.
 * Retrieval and commit calls go to the retriever after a license duration check, and the binary
 * column read and write are built on those same calls. Transaction and savepoint calls pass their
 * UUIDs to the static TransactionConnections. Lifecycle checks compare LifecycleState ordinals, so
 * the order of the constants is part of the logic.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusException;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.core.component.ICore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.logging.ILogNode;
import com.dravivo.model.projects.ModelProject;
import com.dravivo.systemwideinterfaces.DravivoException;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.CurrentSQLCommand;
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

public final class ConnectionBus
{
  public static final QualifiedName VERSION = QualifiedName.parse("4.0.7");
  
  private final ConnectionBusRetriever retriever;
  
  /**
   * Shared with the data store, which receives it in the constructor, and handed out through
   * getCache.
   */
  private final MappingRegistry cache = new MappingRegistry();
  /**
   * Moves from STARTED to HAS_GENERATED_SYNC_QUERIES or DB_HAS_SYNCED in validate, then to RUNNING
   * in startRunning; executeDdl can set it back to STARTED.
   */
  private LifecycleState state;
  private final ILogNode logger;
  private final JdbcDataStore dataStore;
  /**
   * Stays null until startRunning reaches RUNNING, so nextId may only be called after that.
   */
  private ObjectIdGenerator idGenerator;
  /**
   * Null until validate has planned, then the plan's target version.
   */
  private QualifiedName databaseVersion;
  private final ConnectionManager connectionManager;
  /**
   * A cached pool created in the constructor; submitTask runs its tasks on it.
   */
  private ThreadPoolExecutor executor = null;
  /**
   * Set by validate and cleared by executeDdl; getSchemaInfo reports on it while it is set.
   */
  private UpdatePlan syncPlan;
  private final LocalComponent component;
  
  /**
   * validate, startRunning and isRunning compare ordinals, so reordering these constants changes
   * which calls proceed.
   */
  public static enum LifecycleState
  {
    STARTED("started"),  HAS_GENERATED_SYNC_QUERIES("has generated synchronization queries"),  DB_HAS_SYNCED("database has synced"),  RUNNING("running");
    
    private final String label;
    
    private LifecycleState(String label)
    {
      this.label = label;
    }
    
    public String toString()
    {
      return this.label;
    }
  }
  
  public ConnectionBus(LocalComponent component, ConnectionManager connectionManager)
  {
    this.component = component;
    this.connectionManager = connectionManager;
    
    // The mapper follows the database's naming convention and is passed only to the data store.
    SqlNameMapper nameMapper = SqlNameMapper.create(connectionManager.getDatabase().getSettings().getNamingConvention());
    
    this.logger = component.core().getLogger("ConnectionBus");
    this.executor = ((ThreadPoolExecutor)Executors.newCachedThreadPool());
    this.logger.debug("Initializing Connection Bus...");
    
    this.dataStore = new JdbcDataStore(component, connectionManager, this.cache, nameMapper);
    // The store is initialized before the retriever is built on this bus, so both exist before the
    // state becomes STARTED.
    this.dataStore.initialize();
    this.retriever = new ConnectionBusRetriever(this);
    
    this.state = LifecycleState.STARTED;
  }
  
  public synchronized void validate()
  {
    // Once a plan exists or a later state is reached, the call does nothing; after RUNNING, for
    // example, a second call does not plan again.
    if (this.state.ordinal() >= LifecycleState.HAS_GENERATED_SYNC_QUERIES.ordinal()) {
      return;
    }
    this.logger.debug("Validating datastore...");
    
    SchemaUpdatePlanner planner = new SchemaUpdatePlanner(this.dataStore);
    this.syncPlan = planner.plan();
    this.databaseVersion = this.syncPlan.getTargetVersion();
    if (this.logger.isTraceEnabled()) {
      for (SqlCommand command : this.syncPlan.getCommands()) {
        this.logger.trace(command.getSql());
      }
    }
    // Pending commands make the state wait for executeDdl; an empty plan counts as already synced,
    // so startRunning can proceed directly.
    if (this.syncPlan.getCommands().size() > 0) {
      this.state = LifecycleState.HAS_GENERATED_SYNC_QUERIES;
    } else {
      this.state = LifecycleState.DB_HAS_SYNCED;
    }
  }
  
  public void startRunning()
  {
    // Proceeds only from DB_HAS_SYNCED; in any other state the call silently does nothing, so
    // validate and, if commands were planned, executeDdl must come first.
    if (this.state.ordinal() != LifecycleState.DB_HAS_SYNCED.ordinal()) {
      return;
    }
    ModelProject project = this.component.runtime().getModelProjectStore().getProject();
    // The model version is written before the connection test and before the id generator is
    // created.
    ModelVersionWriter.updateModelVersion(this.dataStore, project.getModelVersion(), project.getSprintrProjectName());
    this.dataStore.testConnection();
    // Creating the generator here is what makes nextId usable.
    this.idGenerator = new ObjectIdGenerator(this.component.schemeManager(), this.dataStore);
    
    this.state = LifecycleState.RUNNING;
  }
  
  public JdbcDataStore getDataStore()
  {
    return this.dataStore;
  }
  
  public UpdatePlan getSyncPlan()
  {
    return this.syncPlan;
  }
  
  public synchronized void executeDdl(ICore core)
    throws DravivoException
  {
    // The plan is null when validate has not planned or an earlier call already used it; in that
    // case only a warning is logged and the state is left unchanged.
    if (this.syncPlan == null)
    {
      this.logger.warn("No DDL commands available. Have you already synchronized the database or have you not restarted the MxRuntime after previously calling this?");
    }
    else
    {
      // A null command list counts as zero commands, so nothing is executed but the state is still
      // updated.
      int numberOfCommands = this.syncPlan.getCommands() != null ? this.syncPlan.getCommands().size() : 0;
      if (numberOfCommands > 0)
      {
        this.logger.info("Executing " + numberOfCommands + " database synchronization command(s)...");
        executeSyncPlan(core, this.connectionManager, this.syncPlan);
        this.logger.info("Executing database synchronization commands finished.");
      }
      // A commit-after-each plan returns the state to STARTED, which is below
      // HAS_GENERATED_SYNC_QUERIES, so the next validate call plans again.
      if (this.syncPlan.isCommitAfterEach()) {
        this.state = LifecycleState.STARTED;
      } else {
        this.logger.debug("Main datastore is in sync with domain model.");
        this.state = LifecycleState.DB_HAS_SYNCED;
      }
      
      // Clearing the plan makes a repeated call only warn and makes getSchemaInfo return null.
      this.syncPlan = null;
    }
  }
  
  /**
   * Static, so a plan can run against any connection manager; the executor is attached to the plan
   * before the commands run.
   */
  public static void executeSyncPlan(ICore core, ConnectionManager connectionManager, UpdatePlan plan)
    throws ConnectionBusException
  {
    List<SqlCommand> commands = plan.getCommands();
    ConnectionBusExecutor executor = new ConnectionBusExecutor(connectionManager);
    plan.setExecutor(executor);
    executeCommands(core, executor, commands);
  }
  
  /**
   * static synchronized locks on the class, so command lists from every bus instance run one at a
   * time.
   */
  private static synchronized void executeCommands(ICore core, ConnectionBusExecutor executor, List<SqlCommand> commands)
    throws ConnectionBusException
  {
    ILogNode logger = core.getLogger("ConnectionBus_Synchronize");
    logger.debug("Executing " + commands.size() + " database synchronization command(s)...");
    
    executor.execute(commands);
  }
  
  public CurrentSQLCommand getSchemaInfo()
  {
    // The field is read once so that the null check and the call use the same plan even if
    // executeDdl clears it meanwhile.
    UpdatePlan plan = this.syncPlan;
    return plan != null ? plan.getCurrentCommand() : null;
  }
  
  public void flush()
  {
    // Only cancels running queries in the data store; nothing is written.
    this.dataStore.cancelQueries();
  }
  
  public <V> Future<V> submitTask(RunnableFuture<V> task)
  {
    // The task runs on the cached pool, and the same object is returned so the caller can wait on
    // it or cancel it.
    this.executor.execute(task);
    return task;
  }
  
  public IDataSet retrieve(IContext c, IGetRequest retrievalRequest)
    throws ConnectionBusException
  {
    // The license duration check runs before every retrieval, and commit makes the same check.
    this.component.licenseUtil().checkRuntimeDuration();
    
    return this.retriever.retrieve(c, retrievalRequest);
  }
  
  public void commit(IContext c, DataBatch... operations)
    throws ConnectionBusException
  {
    this.component.licenseUtil().checkRuntimeDuration();
    this.retriever.update(c, operations);
  }
  
  public void updateAssociations(IContext context, String associationName, Map<Long, ? extends Collection<Long>> objects)
    throws ConnectionBusException
  {
    // A new updater is created for each call, with this bus passed in.
    AssociationUpdater au = new AssociationUpdater(this.component.core(), this);
    au.insertAssociations(context, associationName, objects);
  }
  
  public void remapAssociations(IContext context, String associationName, Map<Long, Long> objectsToBeMapped)
    throws ConnectionBusException
  {
    AssociationUpdater au = new AssociationUpdater(this.component.core(), this);
    au.updateAssociations(context, associationName, objectsToBeMapped);
  }
  
  public IIdentifierGetRequest createIdentifierRequest()
  {
    return new IdentifierRetrievalRequest();
  }
  
  public static IOQLTextGetRequest createOqlRequest()
  {
    return new OQLTextRetrievalRequest();
  }
  
  public static IXPathTextGetRequest createXPathRequest()
  {
    return new XPathTextGetRequest();
  }
  
  public static IGetRequest createPrimitiveRequest(IMetaPrimitive type)
  {
    return new AutoNumberNextValueRequest(type);
  }
  
  public DataBatch createOperation(CrudOperation operation)
  {
    return new StoreRequest(operation);
  }
  
  public IRetrievalSchema createRetrievalSchema()
  {
    return new RetrievalSchemaImpl();
  }
  
  public static IMetaAssociationSchema createAssociationSchema(String associationName, IRetrievalSchema schema)
  {
    return new MetaAssociationSchemaImpl(associationName, schema);
  }
  
  public static ISortExpression createSortExpression(String attributeMember, ISortExpression.SortDirection direction)
  {
    return new SortExpressionImpl(attributeMember, direction);
  }
  
  public void commitTransaction(UUID transactionId)
  {
    TransactionConnections.commit(transactionId);
  }
  
  public void createSavepoint(UUID transactionId, UUID savepointId)
  {
    TransactionConnections.createSavepoint(transactionId, savepointId);
  }
  
  public void releaseSavepoint(UUID transactionId, UUID savepointId)
  {
    TransactionConnections.releaseSavepoint(transactionId, savepointId);
  }
  
  public void abortTransaction(UUID transactionId)
  {
    TransactionConnections.abortTransaction(transactionId);
  }
  
  public void rollbackToSavepoint(UUID transactionId, UUID savepointId)
  {
    TransactionConnections.rollbackToSavepoint(transactionId, savepointId);
  }
  
  public InputStream retrieveBinary(IContext context, IDravivoObject mxObject, String binaryColumnName)
  {
    // Builds the query by concatenation: column Contents, object type Sys.Doc and id 42 give
    // "SELECT Contents FROM Sys.Doc WHERE ID = 42", requested as a RAW result.
    IOQLTextGetRequest oqlRequest = createOqlRequest();
    StringBuilder builder = new StringBuilder();
    builder.append("SELECT ");
    builder.append(binaryColumnName);
    builder.append(" FROM ");
    IDravivoIdentifier id = mxObject.getId();
    builder.append(id.getObjectType());
    builder.append(" WHERE ID = ");
    builder.append(id.toLong());
    oqlRequest.setQuery(builder.toString());
    oqlRequest.setResultType(ResultType.RAW);
    try
    {
      IDataSet data = retrieve(context, oqlRequest);
      List<? extends IDataTable> tables = data.getTables();
      // Checks for a table, then the column, then a row, and throws a runtime exception with its
      // own message when any level is missing; a checked ConnectionBusException is wrapped as
      // well.
      if (tables.size() > 0)
      {
        IDataTable table = tables.get(0);
        if (table.getSchema().hasColumn(binaryColumnName))
        {
          if (table.getRowCount() > 0)
          {
            IDataRow row = table.getRows().get(0);
            // Only the first row is read, and its value is cast to InputStream.
            return (InputStream)row.getValue(context, binaryColumnName);
          }
          throw new ConnectionBusRuntimeException("Binary column query result doesn't have any data table rows.");
        }
        throw new ConnectionBusRuntimeException("Binary column query result doesn't have a column with the name '" + binaryColumnName + "'.");
      }
      throw new ConnectionBusRuntimeException("Binary column query result doesn't have any data table.");
    }
    catch (ConnectionBusException e)
    {
      throw new ConnectionBusRuntimeException(e);
    }
  }
  
  public void storeBinary(IContext context, IDravivoObject mxObject, String binaryColumnName, InputStream value, long length)
  {
    FileObjectHolder holder = new FileObjectHolder(mxObject, binaryColumnName, value);
    // The length is passed to the holder through setId before the commit.
    holder.setId(length);
    try
    {
      // Committed as a batch of one; a checked failure is rethrown as a runtime exception, as in
      // retrieveBinary.
      commit(context, new DataBatch[] { holder });
    }
    catch (ConnectionBusException e)
    {
      throw new ConnectionBusRuntimeException(e);
    }
  }
  
  public MappingRegistry getCache()
  {
    return this.cache;
  }
  
  public boolean isRunning()
  {
    // RUNNING is the last constant, so this is true only in RUNNING.
    if (this.state.ordinal() < LifecycleState.RUNNING.ordinal()) {
      return false;
    }
    return true;
  }
  
  public long nextId(short part, int count)
  {
    // Reserves count ids for the given part; this needs the generator that startRunning creates.
    return this.idGenerator.reserveIds(part, count);
  }
  
  public Map<UUID, Short> getIdSequences()
  {
    // The map from IndexMapBuilder is cast unchecked to UUID keys and Short values.
    return (Map<UUID, Short>)(Map)IndexMapBuilder.MODULE$.buildIndexMap(this.dataStore);
  }
  
  public QualifiedName getDatabaseVersion()
  {
    return this.databaseVersion;
  }
  
  public LocalComponent getComponent()
  {
    return this.component;
  }
}
