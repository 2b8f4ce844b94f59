/*
 * Adapts the runtime's ConnectionBus interface to the com.dravivo JDBC layer. Its state is filled
 * in steps: database and connectionManager first, then initialPlan, then bus. Most methods
 * dereference one of these without a null check and so depend on the earlier steps having run.
 * Schema synchronization data leaves wrapped, UpdatePlan as SyncInformation and SqlCommand as
 * Command, and returns unwrapped by casts in executeDDLCommands and addDDLCommands. Requests,
 * transactions, savepoints, ids and name lookups go straight to the bus or to the name mapper of
 * its data store.
 */
package com.dravivo.connectionbus;

import com.dravivo.ConnectionManager;
import com.dravivo.ConnectionSettings;
import com.dravivo.CrudOperation;
import com.dravivo.DataBatch;
import com.dravivo.Database;
import com.dravivo.DatabaseType;
import com.dravivo.QueryCounters;
import com.dravivo.ResultFactory;
import com.dravivo.SqlCommand;
import com.dravivo.SqlNameMapper;
import com.dravivo.StoreRequest;
import com.dravivo.UpdatePlan;
import com.dravivo.core.component.ICore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.component.MxRuntime;
import com.dravivo.core.conf.Configuration;
import com.dravivo.core.impl.MxRuntimeImpl;
import com.dravivo.systemwideinterfaces.DravivoException;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBus;
import com.dravivo.systemwideinterfaces.connectionbus.ConnectionBusStatistics;
import com.dravivo.systemwideinterfaces.connectionbus.JDBCDataStoreConfiguration;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataSet;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.CurrentSQLCommand;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.DatabaseSynchronizationInformation;
import com.dravivo.systemwideinterfaces.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IMetaAssociationSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.StoreType;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IIdentifierGetRequest;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IOQLTextGetRequest;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IStoreRequest;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IXPathTextGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.hsqldb.server.Server;
import org.hsqldb.util.DatabaseManagerSwing;

/**
 * The runtime's connection bus: implements the ConnectionBus trait on the JDBC layer of
 * com.dravivo (Database, ConnectionManager, ConnectionBus with its JdbcDataStore).
 *
 * The runtime hands it the data store configuration (initializeConnectionManager), reads the first
 * synchronization information (initializeConnection), and validates the main component, which
 * creates the component's bus. Data requests go to that bus.
 */
public class ConnectionBusImpl implements ConnectionBus
{
	/**
	 * Null until initializeConnectionManager; getInitialDatabaseCommands, createDatabase,
	 * startHsqldbGUI and the fallback in getDbSynchronizationInformation all read it.
	 */
	private Database database;
	/**
	 * Shared by the initial plan, the bus and the static executeSyncPlan. shutdown closes its pool
	 * directly only when no bus exists.
	 */
	private ConnectionManager connectionManager;
	/**
	 * Fully qualified because this class implements an interface with the same simple name. Null
	 * until the first validateLocalComponent, and every method that uses it directly requires that
	 * call first.
	 */
	private com.dravivo.ConnectionBus bus;
	/**
	 * The plan of the initial connection; its current command is reported while executeDDLCommands
	 * runs it.
	 */
	private UpdatePlan initialPlan;
	/**
	 * Keeps startHsqldbGUI to one server per instance.
	 */
	private boolean isHsqldbServerStarted = false;

	/**
	 * All state comes from the initialization calls, not from the constructor.
	 */
	public ConnectionBusImpl()
	{
	}

	/**
	 * Source of the logger and of the development flag.
	 */
	private static MxRuntime runtime()
	{
		return MxRuntimeImpl.getInstance();
	}

	/**
	 * The pool waits for the database at startup outside development, and fails fast in
	 * development.
	 */
	@Override
	public void initializeConnectionManager(JDBCDataStoreConfiguration configuration)
	{
		ConnectionSettings settings = toConnectionSettings(configuration);
		this.database = Database.create(settings, runtime().getLogger("ConnectionBus"));
		// The database is initialized before the manager is built on it.
		this.database.initialize();
		this.connectionManager = new ConnectionManager(this.database, runtime().getConfiguration().isInDevelopment());
	}

	/**
	 * JDBCDataStoreConfiguration carries host and port apart; ConnectionSettings parses them from
	 * "host:port" again.
	 */
	private static ConnectionSettings toConnectionSettings(JDBCDataStoreConfiguration c)
	{
		// A null host becomes "", and port 0 adds nothing. For example, "db" with 5432 gives
		// "db:5432", null with 1433 gives ":1433", and "db" with 0 gives "db".
		String hostLocation = c.getHostName() == null ? "" : c.getHostName();
		if (c.getPortNumber() != 0) {
			hostLocation = hostLocation + ":" + c.getPortNumber();
		}
		// Only keys with a non-null value are copied, so an unset option is absent from the map
		// rather than mapped to null.
		Map<String, Object> fields = new java.util.HashMap<String, Object>();
		for (String key : new String[] { "builtInDatabasePath", "integratedSecurity", "driverType", "oracleServiceName",
				"ConnectionPoolingMaxWait", "ConnectionPoolingMaxActive", "ConnectionPoolingMaxIdle", "ConnectionPoolingMinIdle",
				"ConnectionPoolingTimeBetweenEvictionRunsMillis", "ConnectionPoolingSoftMinEvictableIdleTimeMillis",
				"ConnectionPoolingNumTestsPerEvictionRun" }) {
			Object value = c.getField(key);
			if (value != null) {
				fields.put(key, value);
			}
		}
		// The DBMS type is handed over by its enum name.
		return new ConnectionSettings(c.getIdentifier(), DatabaseType.fromName(c.getDBMSType().name()), c.getDriverName(),
				hostLocation, c.getDatabaseName(), c.getUserName(), c.getPassword(), c.useSsl(), fields);
	}

	/**
	 * A dry-run plan means the database does not exist yet (shouldCreateDatabase).
	 */
	@Override
	public DatabaseSynchronizationInformation initializeConnection()
	{
		// MODULE$ is how Java reaches a Scala object's singleton instance.
		UpdatePlan plan = ResultFactory.MODULE$.createResult(this.connectionManager);
		// Only the first plan is kept, so later calls do not change what getCurrentDDLCommand
		// falls back to.
		if (this.initialPlan == null) {
			this.initialPlan = plan;
		}
		return new SyncInformation(plan);
	}

	@Override
	public List<SQLCommand> getInitialDatabaseCommands(Configuration configuration)
	{
		return toSQLCommands(this.database.getDatabaseObjects(configuration));
	}

	@Override
	public void createDatabase()
	{
		this.database.configureDatabase();
	}

	/**
	 * The first component validated owns the bus; the plan is null once its commands have been run.
	 */
	@Override
	public DatabaseSynchronizationInformation validateLocalComponent(LocalComponent localComponent)
	{
		// Later components reuse the first bus, but validate runs on every call.
		if (this.bus == null) {
			this.bus = new com.dravivo.ConnectionBus(localComponent, this.connectionManager);
		}
		this.bus.validate();
		UpdatePlan plan = this.bus.getSyncPlan();
		return plan != null ? new SyncInformation(plan) : null;
	}

	@Override
	public DatabaseSynchronizationInformation getDbSynchronizationInformation()
	{
		// With no bus, or a bus without a plan, an empty plan built on the database's renderer
		// still gives the caller a non-null result with no commands.
		UpdatePlan plan = this.bus != null ? this.bus.getSyncPlan() : null;
		if (plan == null) {
			plan = new UpdatePlan(new ArrayList<SqlCommand>(), this.database.getQueryRenderer());
		}
		return new SyncInformation(plan);
	}

	@Override
	public void executeDDLCommands(ICore core, DatabaseSynchronizationInformation dbSynchronizationInformation)
		throws ConnectionBusException
	{
		// The cast accepts only SyncInformation from this class; any other implementation throws
		// ClassCastException.
		com.dravivo.ConnectionBus.executeSyncPlan(core, this.connectionManager, ((SyncInformation) dbSynchronizationInformation).plan);
	}

	@Override
	public void executeDDLCommands(ICore core)
		throws DravivoException
	{
		// This overload runs the bus's own DDL and needs the bus.
		this.bus.executeDdl(core);
	}

	@Override
	public CurrentSQLCommand getCurrentDDLCommand()
	{
		// The bus's report wins; before the bus exists, or when it reports nothing, the initial
		// plan's current command is used, and the result is null if neither exists.
		CurrentSQLCommand command = this.bus != null ? this.bus.getSchemaInfo() : null;
		if (command == null && this.initialPlan != null) {
			command = this.initialPlan.getCurrentCommand();
		}
		return command;
	}

	@Override
	public void initialize()
	{
		// Requires the bus, so validateLocalComponent must come first.
		this.bus.startRunning();
	}

	@Override
	public void shutdown()
	{
		// Flushing the bus cancels its queries and closes the connection pool; without a bus only
		// the pool is open.
		if (this.bus != null) {
			this.bus.flush();
		} else if (this.connectionManager != null) {
			this.connectionManager.closePool();
		}
	}

	@Override
	public Map<UUID, Short> getEntityIdsByUUID()
	{
		// Gives the bus's map from entity GUID to the short id used in newIdentifier.
		return this.bus.getIdSequences();
	}

	/**
	 * The entity's short id fills the upper 16 bits of an object id, its next object sequence the
	 * rest.
	 */
	@Override
	public long newIdentifier(short entityId)
	{
		// For example, entity 3 with next sequence 10 gives 3·2^48 + 10 = 844424930131978. A
		// negative short is sign-extended before the shift and so sets every upper bit, and a
		// sequence of 2^48 or more would spill into the entity bits.
		return ((long) entityId << 48) | this.bus.nextId(entityId, 1);
	}

	/**
	 * Starts an HSQLDB server on the built-in database once, and opens the management GUI on every
	 * call (debugging only).
	 */
	@Override
	public void startHsqldbGUI()
	{
		if (!this.isHsqldbServerStarted) {
			ConnectionSettings settings = this.database.getSettings();
			// Only a main store of type HSQLDB has a built-in database this server can open.
			if (!DatabaseType.HSQLDB.equals(settings.getType())) {
				throw new ConnectionBusRuntimeException("Cannot start HSQLDB Management GUI: Main DataStore is not of type HSQLDB");
			}
			Server server = new Server();
			// A null log writer drops the server's log output.
			server.setLogWriter(null);

			String dbname = settings.getDatabaseName();
			// For example, database name "app" gives the relative path "hsqldb/app/app" under the
			// built-in database path.
			StringBuilder path = new StringBuilder("hsqldb/").append(dbname).append("/").append(dbname);
			File dbPath = new File(settings.getBuiltInDatabasePath(), path.toString());
			// ifexists=true makes HSQLDB open only an existing database instead of creating an
			// empty one.
			server.setDatabasePath(0, "file:" + dbPath.toString() + ";ifexists=true");
			// use 'userfriendly' name
			server.setDatabaseName(0, "");
			server.start();

			this.isHsqldbServerStarted = true;
		}
		// --noexit keeps the JVM running when the GUI window closes. The GUI connects as "sa" to
		// the server started above, even on a later call that did not start it.
		DatabaseManagerSwing.main(new String[] { "--noexit", "--driver", "org.hsqldb.jdbcDriver", "--url",
				"jdbc:hsqldb:hsql://localhost/", "--user", "sa" });
	}

	@Override
	public ConnectionBusStatistics getStatistics()
	{
		// One shared instance, whose counters are static and so count across all buses in the JVM.
		return STATISTICS;
	}

	/**
	 * The statement and transaction counts since start, kept by the JDBC layer in QueryCounters.
	 */
	private static final ConnectionBusStatistics STATISTICS = new ConnectionBusStatistics()
	{
		@Override
		public long getSelectCount()
		{
			return QueryCounters.selects.get();
		}

		@Override
		public long getInsertCount()
		{
			return QueryCounters.inserts.get();
		}

		@Override
		public long getUpdateCount()
		{
			return QueryCounters.updates.get();
		}

		@Override
		public long getDeleteCount()
		{
			return QueryCounters.deletes.get();
		}

		@Override
		public long getTransactionCount()
		{
			return QueryCounters.transactions.get();
		}
	};

	@Override
	public Connection getConnection()
	{
		try {
			// SQLException is wrapped because this interface method declares no checked exception.
			return this.connectionManager.getConnection();
		}
		catch (SQLException e) {
			throw new ConnectionBusRuntimeException(e);
		}
	}

	@Override
	public IRetrievalSchema createRetrievalSchema()
	{
		return this.bus.createRetrievalSchema();
	}

	@Override
	public IMetaAssociationSchema createMetaAssociationSchema(String metaassociationName, IRetrievalSchema retrievalSchema)
	{
		// Static on the bus class, so this works before any component is validated.
		return com.dravivo.ConnectionBus.createAssociationSchema(metaassociationName, retrievalSchema);
	}

	@Override
	public IIdentifierGetRequest createIdentifierGetRequest()
	{
		return this.bus.createIdentifierRequest();
	}

	/**
	 * The bus has one XPath request; the limited variant is the same request.
	 */
	@Override
	public IXPathTextGetRequest createLimitedXPathTextGetRequest()
	{
		// Static too, so neither XPath variant needs the bus.
		return com.dravivo.ConnectionBus.createXPathRequest();
	}

	@Override
	public IXPathTextGetRequest createXPathTextGetRequest()
	{
		return com.dravivo.ConnectionBus.createXPathRequest();
	}

	@Override
	public IOQLTextGetRequest createOQLTextGetRequest()
	{
		return com.dravivo.ConnectionBus.createOqlRequest();
	}

	@Override
	public IGetRequest createAutoNumberNextValueGetRequest(IMetaPrimitive metaprimitive)
	{
		// Static as well: the request for an autonumber's next value is built from the primitive
		// alone.
		return com.dravivo.ConnectionBus.createPrimitiveRequest(metaprimitive);
	}

	@Override
	public IStoreRequest createStoreRequest(StoreType storeType)
	{
		// The store type's name must match a CrudOperation constant, and the created operation
		// must be a StoreRequest.
		return (StoreRequest) this.bus.createOperation(CrudOperation.valueOf(storeType.name()));
	}

	@Override
	public IDataSet doRequest(IContext context, IGetRequest request)
		throws ConnectionBusException
	{
		return this.bus.retrieve(context, request);
	}

	@Override
	public void doRequest(IContext context, IStoreRequest request)
		throws ConnectionBusException
	{
		// The request must be a DataBatch; it is committed as a batch of one.
		this.bus.commit(context, new DataBatch[] { (DataBatch) request });
	}

	@Override
	public InputStream retrieveBinaryField(IContext context, IDravivoObject parentObject, String primitiveName)
	{
		return this.bus.retrieveBinary(context, parentObject, primitiveName);
	}

	@Override
	public void commitBinaryField(IContext context, IDravivoObject parentObject, String primitiveName, InputStream inputStream, long length)
	{
		this.bus.storeBinary(context, parentObject, primitiveName, inputStream, length);
	}

	@Override
	public void addSavepoint(UUID transactionId, UUID savepointId)
	{
		this.bus.createSavepoint(transactionId, savepointId);
	}

	@Override
	public void removeSavepoint(UUID transactionId, UUID savepointId)
	{
		this.bus.releaseSavepoint(transactionId, savepointId);
	}

	@Override
	public void rollbackSavepoint(UUID transactionId, UUID savepointId)
	{
		this.bus.rollbackToSavepoint(transactionId, savepointId);
	}

	@Override
	public void commitTransaction(UUID transactionId)
	{
		this.bus.commitTransaction(transactionId);
	}

	@Override
	public void rollbackTransaction(UUID transactionId)
	{
		this.bus.abortTransaction(transactionId);
	}

	private SqlNameMapper nameMapper()
	{
		// Every name lookup below goes through the bus's data store, so each needs the bus.
		return this.bus.getDataStore().getNameMapper();
	}

	@Override
	public String getDatabaseTableName(IMetaObject metaobject)
	{
		return nameMapper().findTableName(metaobject);
	}

	/**
	 * System.owner and System.changedBy have no table of their own: their columns stand in the
	 * parent entity's table.
	 */
	@Override
	public String getDatabaseTableName(IMetaAssociation metaassociation)
	{
		return nameMapper().findAssociationTableName(metaassociation);
	}

	@Override
	public String getDatabaseColumnName(IMetaPrimitive metaprimitive)
	{
		return nameMapper().getColumnName(metaprimitive);
	}

	@Override
	public String getDatabaseParentColumnName(IMetaAssociation metaassociation)
	{
		return nameMapper().getForeignKeyColumn(metaassociation);
	}

	@Override
	public String getDatabaseChildColumnName(IMetaAssociation metaassociation)
	{
		return nameMapper().getInverseForeignKeyColumn(metaassociation);
	}

	/**
	 * Wraps the commands one by one and keeps their order.
	 */
	private static List<SQLCommand> toSQLCommands(List<SqlCommand> commands)
	{
		List<SQLCommand> result = new ArrayList<SQLCommand>(commands.size());
		for (SqlCommand command : commands) {
			result.add(new Command(command));
		}
		return result;
	}

	/**
	 * An UpdatePlan seen as the runtime's synchronization information: a dry run is a database
	 * still to be created, the phase is the reason, the source description the database name.
	 */
	private static final class SyncInformation implements DatabaseSynchronizationInformation
	{
		private final UpdatePlan plan;

		SyncInformation(UpdatePlan plan)
		{
			this.plan = plan;
		}

		@Override
		public boolean shouldCreateDatabase()
		{
			// A dry-run plan is reported as a database that still has to be created.
			return this.plan.isDryRun();
		}

		@Override
		public List<SQLCommand> getDDLCommands()
		{
			return toSQLCommands(this.plan.getCommands());
		}

		/**
		 * Takes the commands this bus handed out (getInitialDatabaseCommands, getDDLCommands).
		 */
		@Override
		public DatabaseSynchronizationInformation addDDLCommands(List<SQLCommand> commands)
		{
			// Each command is unwrapped by a cast, so a command not made by this class throws
			// ClassCastException. The commands are appended in order to the wrapped plan, and this
			// is returned for chaining.
			List<SqlCommand> sqlCommands = new ArrayList<SqlCommand>(commands.size());
			for (SQLCommand command : commands) {
				sqlCommands.add(((Command) command).command);
			}
			this.plan.addCommands(sqlCommands);
			return this;
		}

		@Override
		public DatabaseSynchronizationInformation clearDDLCommands()
		{
			// Empties the wrapped plan itself, not a copy, so every holder of that plan sees it
			// cleared.
			this.plan.clearCommands();
			return this;
		}

		@Override
		public List<String> getDeparameterizedQueries()
		{
			return this.plan.getSqlStatements();
		}

		@Override
		public int getReason()
		{
			return this.plan.getPhase();
		}

		@Override
		public String getDatabaseName()
		{
			return this.plan.getSourceDescription();
		}
	}

	/**
	 * A SqlCommand seen as the runtime's SQLCommand: exclusive is the only connection, a new
	 * (alternate) connection the super connection, run separately is isolated.
	 */
	private static final class Command implements SQLCommand
	{
		private final SqlCommand command;

		Command(SqlCommand command)
		{
			this.command = command;
		}

		@Override
		public String getValue()
		{
			return this.command.getSql();
		}

		@Override
		public scala.collection.immutable.List<Object> getParameters()
		{
			// Null parameters become an empty list, so the Scala side always receives a list.
			List<Object> parameters = this.command.getParameters();
			if (parameters == null) {
				parameters = new ArrayList<Object>();
			}
			// asScalaBuffer wraps the Java list and toList copies it into an immutable Scala list,
			// so later changes to the Java list do not show through.
			return scala.collection.JavaConversions$.MODULE$.asScalaBuffer(parameters).toList();
		}

		@Override
		public boolean mustBeTheOnlyConnection()
		{
			return this.command.isExclusive();
		}

		@Override
		public boolean useSuperConnection()
		{
			return this.command.isUsesNewConnection();
		}

		@Override
		public boolean mustExecuteIsolated()
		{
			return this.command.isRunSeparately();
		}

		@Override
		public int getTimeout()
		{
			return this.command.getTimeout();
		}

		@Override
		public boolean mustCommit()
		{
			return this.command.isCommitAfter();
		}

		@Override
		public String getDescription()
		{
			return this.command.getDescription();
		}

		@Override
		public Object getExceptionInfoText()
		{
			return this.command.getDetails();
		}
	}
}
