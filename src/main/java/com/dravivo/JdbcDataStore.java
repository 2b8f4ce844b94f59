/*
 * Runs read and write requests against one JDBC database for the connection bus. Reads enter
 * through retrieve or retrieveData: each QueryExpression is rendered by the QueryRenderer and
 * executed, with a retry on connection failures, then read row by row into READ DataTables. Large
 * results are cut into pages that PagedRetrieval loads later into the same table. Writes enter
 * through storeTables, which renders INSERT, UPDATE or DELETE SQL, caching the insert and delete
 * forms, and binds each row by position, batching when a table holds several rows. Connections
 * come from the ConnectionManager or, inside a transaction, from TransactionConnections, and go
 * back through background closers that initialize must start before any non-transactional work.
 */
package com.dravivo;

import com.google.common.collect.Lists;
import com.dravivo.connectionbus.ConnectionBusException;
import com.dravivo.connectionbus.ConnectionBusNoDBExistRuntimeException;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.rendering.InvalidQueryException;
import com.dravivo.core.action.Context;
import com.dravivo.core.component.ICore;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.util.ProfileUtil;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.DravivoException;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.UserException;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive.PrimitiveType;
import com.dravivo.util.timezone.TimeZoneUtil;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.SystemUtils;

/**
 * Also serves as the ResourceCloser given to every ClosingInputStream that readRows builds for a
 * binary column, so a stream can hand its connection and statement back through
 * closeConnectionAndStatement or closeConnection.
 */
public class JdbcDataStore implements ClosingInputStream.ResourceCloser {

	/**
	 * Used only by formatValue for logging Timestamp parameters. For example, a Timestamp at the
	 * Unix epoch prints as 1970-01-01 00:00:00.000, because the formatter is set to UTC.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	private final Database dbComponent;
	private DatabaseType databaseType;
	private final SqlNameMapper nameMapper;
	private QueryRenderer queryRenderer;
	private final ConnectionManager connectionProvider;
	/**
	 * databaseVersion, majorVersion, minorVersion and driverInfo stay unset until testConnection
	 * reads the driver metadata; describe falls back to the settings' driver name while driverInfo
	 * is null.
	 */
	private String databaseVersion;
	private int majorVersion;
	private int minorVersion;
	private String driverInfo;

	/**
	 * Both closers are created and started in initialize. Until then, closing a connection or
	 * statement outside a transaction has no closer to queue it on.
	 */
	private StatementCloser statementCloser;
	private ConnectionCloser connectionCloser;
	/**
	 * Statements that are executing right now, keyed by the id from queryIdCounter. beginQuery
	 * adds an entry and endQuery removes it, and cancelQueries cancels whatever is left. The map
	 * is synchronized, and cancelQueries copies its values before going through them.
	 */
	private final Map<Long, RunningStatement> activeQueries = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Hands out a new id for each RunningStatement, so two running statements never share a key in
	 * activeQueries.
	 */
	private final AtomicLong queryIdCounter = new AtomicLong();
	private final boolean inDevelopment;
	/**
	 * One read-only value object, shared as the value of every insert and update assignment and
	 * every update or delete comparison. Real row values are bound later by position, so the order
	 * of assignments and conditions must match the binding loops.
	 */
	private final ObjectValue valueFactory = ObjectValue.getReadOnlyInstance();

	private final ILogNode connectionBusLogger;
	private final ILogNode updateLogger;
	private final ILogNode retrieveLogger;
	private final ILogNode queryLogger;
	/**
	 * Never passed to a driver directly. getUtcCalendarCopy hands each JDBC call its own clone,
	 * because Calendar objects are mutable.
	 */
	private final Calendar utcCalendar = TimeZoneUtil.getNewUTCCalendar();
	/**
	 * Holds rendered INSERT SQL under a schema-and-columns key and DELETE SQL per schema, so those
	 * are rendered once. UPDATE SQL is rendered anew on every call.
	 */
	private final MappingRegistry sqlCache;
	private final LocalComponent component;
	private final ICore core;

	public JdbcDataStore(LocalComponent component, ConnectionManager connectionProvider,
			MappingRegistry sqlCache, SqlNameMapper nameMapper) {
		this.component = component;
		this.core = component.core();
		// Four separate loggers let general, write, read and slow-query output be switched on
		// independently.
		this.connectionBusLogger = core.getLogger("ConnectionBus");
		this.updateLogger = core.getLogger("ConnectionBus_Update");
		this.retrieveLogger = core.getLogger("ConnectionBus_Retrieve");
		this.queryLogger = core.getLogger("ConnectionBus_Queries");

		// Read once here. In development mode, openConnection throws on connection failures that
		// it would otherwise only log as a warning.
		this.inDevelopment = core.isInDevelopment();
		this.sqlCache = sqlCache;
		this.connectionProvider = connectionProvider;
		this.dbComponent = connectionProvider.getDatabase();
		this.nameMapper = nameMapper;
	}

	public LocalComponent getComponent() {
		return this.component;
	}

	public String getDataStoreName() {
		return this.dbComponent.getSettings().getName();
	}

	public DataSetImpl retrieve(IContext context, RequestDataImpl data) throws ConnectionBusException {
		SqlStatements statements;

		// Only SqlStatements requests are accepted. Any other request type, and null as well,
		// fails before a connection is taken.
		if (data instanceof SqlStatements) {
			statements = (SqlStatements) data;
		} else {
			throw new ConnectionBusRuntimeException("No valid JDBC data store request data type ('" + data + "'.");
		}

		return retrieveData(context, statements);
	}

	/**
	 * Retrieve all data.
	 */
	public DataSetImpl retrieveData(IContext context, SqlStatements statements) throws ConnectionBusException {
		// result stays null if the connection cannot be obtained, and the finally block still
		// hands back whatever connection it has.
		DataSetImpl result = null;
		Connection connection = null;

		try {
			connection = getTransactionConnection(context);
			result = new DataSetImpl();
			execRetrieveQuery(context, connection, statements, result);
		} catch (Exception ex) {
			// Any Exception, checked or not, is wrapped by createException, which adds SQL state,
			// error code and chained causes when the cause is an SQLException.
			throw createException("Exception occurred while retrieving data.", ex);
		}
		finally {
			// A merged result still has a binary column being streamed over this connection, so
			// the connection is left open for that stream. In every other case, success or
			// failure, it is released here.
			if (result == null || !result.isMerged()) {
				this.closeConnection(context, connection);
			}
		}

		return result;
	}

	/**
	 * Runs the queries one after another on the given connection and adds one table per query to
	 * result. A query whose limit exceeds the fetch size is cut to its first page, with a
	 * PagedRetrieval kept for the rest. Connection-level SQL errors lead to a reconnect and
	 * another try. If the connection changed during retries, the new one is released at the end,
	 * and later queries in the same call use it.
	 */
	private void execRetrieveQuery(IContext context, Connection connection, SqlStatements statements,
			DataSetImpl result) throws InvalidQueryException, SQLException, DravivoException {
		Connection jdbcConnection = connection;
		QueryExpression[] queries = statements.getStatements();
		int fetchSize = statements.getFetchSize();
		QueryRenderer q = this.getQueryRenderer();

		try {
		for (QueryExpression query : queries) {
			PagedRetrieval paging = null;

			// Paging applies only when a fetch size is set and the query asks for more rows than
			// that, or for no limit at all. Example: offset 0, limit 250, fetchSize 100 gives a
			// paging helper that starts at 100 and ends at 250, while this query fetches rows 0 to
			// 99.
			if (fetchSize > 0) {
				long limit = query.getLimit();
				if (limit > fetchSize || limit <= 0) {
					paging = new PagedRetrieval(context, query, query.getOffset() + fetchSize, query.getLimit());

					// The query object is changed in place. Its limit now holds the page size, and
					// PagedRetrieval later rewrites its offset and limit for each following page.
					query.setLimit(fetchSize);
				}
			}
			SqlBuilder b = q.renderSelect(context, query);

			if (retrieveLogger.isTraceEnabled()) {
				retrieveLogger.trace("SQL: " + b);
			}

			Future future = ProfileUtil.logEnterDatabase(context, b.toString());
			// For a union with no columns of its own, the columns of the first subquery are used;
			// with none found, the query cannot be read.
			ExpressionList selectColumns = getSelectColumns(query);
			if (selectColumns == null) {
				throw new ConnectionBusRuntimeException("Query has no select columns.");
			}
			// Allows up to three tries. Each connection failure uses one try, and the third
			// failure is rethrown. Between tries the pool is cleared, a new connection is taken,
			// and the thread pauses 10 seconds, so a query that always fails this way takes about
			// 20 seconds before the error surfaces.
			int count = 3;
			while (count > 0) {
				count--;
				try {
					DataTable table = executeQuery(context, jdbcConnection, query, selectColumns, b, null);
					// A page shorter than fetchSize means the result is complete, so no source is
					// attached. Only a full page, such as exactly 100 of 100 rows, may have more
					// rows behind it, and the table then gets the paging helper as its source and
					// the page size.
					if (paging != null && table.getRowCount() == fetchSize) {
						paging.table = table;
						table.setSource(paging);
						table.setPageSize(fetchSize);
					}

					result.addTables(new DataTable[] { table });
					// A fetched table holds an open binary stream. Marking the result merged keeps
					// retrieveData and the finally below from releasing the connection under it.
					if (table != null && table.isFetched()) {
						result.setMerged(true);
					}

					break;
				}
				catch (SQLException ex) {
					String sqlState = ex.getSQLState();
					// Without a SQL state the failure cannot be classified, so it is logged as an
					// error and rethrown with no retry.
					if (sqlState == null) {
						retrieveLogger.error(
								"JDBCDataStore::execRetrieveQuery caught SQLException without error number; broken JDBC driver? Message: "
										+ ex.getMessage(),
								ex);

						throw ex;
					}

					// States in class 08, or in class 57 other than 57014, count as connection
					// failures and fall through to reconnect and retry. 57014 and HY008 count as
					// timeouts and become a UserException. Anything else is rethrown at once.
					// Example: 08006 is retried, 57014 reports a timeout, and 42P01 is rethrown.
					if (!sqlState.startsWith("08") && (!sqlState.startsWith("57") || sqlState.equals("57014"))) {
						if (!sqlState.equals("57014") && !sqlState.equals("HY008")) { // timeout
							throw ex;
						}

						retrieveLogger.warn(
								"Query timeout. Query execution took more time than " + query.getQueryTimeout()
										+ " seconds." +
										"\nQuery: " + query.toString() +
										"\nAction stack metainfo: "
										+ ((Context) context).getActionStackMetaInfoAsString() +
										"\nUser: " + (context.getSession().getUser() != null
												? context.getSession().getUser().getName()
												: "undefined or system session"),
								ex);

						// A timeout reaches the user as a custom UserException and is never
						// retried.
						throw new UserException(UserException.ExceptionCategory.Custom,
								"Timeout. The data took too long to load.", ex);
					}

					retrieveLogger.error("JDBCDataStore::execRetrieveQuery failed with SQLState: " + sqlState
							+ ", error code: " + ex.getErrorCode() + ", message: " + ex.getMessage(), ex);
					retrieveLogger.info("Trying to clean up and reset connection pooling mechanism...");

					// closeCorrupted throws ConnectionBusRuntimeException inside a transaction,
					// and that is passed on, so a transactional query never reconnects. Any other
					// failure while closing is only logged, and the retry continues.
					if (jdbcConnection != null) {
						try {
							closeCorrupted(context, jdbcConnection);
						} catch (ConnectionBusRuntimeException guard) {
							throw guard;
						} catch (Throwable connException) {
							retrieveLogger.warn("Error on closing corrupt JDBC connection.");
						}
					}

					if (count == 0) {
						throw ex;
					}

					// reconnect clears the whole pool before taking a new connection, so other
					// pooled connections that may share the fault are dropped too.
					jdbcConnection = reconnect();

					try {
						// An interrupt during this pause is logged, the interrupt flag is restored
						// and the original failure is rethrown.
						Thread.sleep(10000L);
					} catch (InterruptedException intEx) {
						retrieveLogger.error(
								"InterruptedException while sleeping in JDBCDataStore::execRetrieveQuery:"
										+ intEx.getMessage());
						Thread.currentThread().interrupt();
						throw ex;
					}
				}
				finally {
					// Runs after every try, successful or not, paired with the logEnterDatabase
					// made once before the loop.
					ProfileUtil.logExitDatabase(context, future);
				}
			}
		}
		} finally {
			// A connection opened by a reconnect is handed back here unless a fetched binary
			// stream still needs it.
			if (jdbcConnection != connection && !result.isMerged()) {
				closeConnection(context, jdbcConnection);
			}
		}
	}

	/**
	 * Executes one rendered SELECT and reads its rows. Without a table it builds and returns a new
	 * READ table; with a table, used for later pages, it appends to that table and returns null.
	 * The statement stays open only while a binary stream still reads from it.
	 */
	private DataTable executeQuery(IContext context, Connection connection, QueryExpression query,
			ExpressionList selectColumns, SqlBuilder b, DataTable table)
			throws SQLException, DravivoException {

		ResultSet resultSet;
		Statement statement = null;
		List<ObjectValue> paramList = b.getParameters();
		RunningStatement runningStatement = null;

		// Counted on every call, so retries and later pages each add one.
		QueryCounters.selects.getAndIncrement();

		try {
			// Without parameters the SQL goes through a plain Statement; otherwise a
			// PreparedStatement is bound by position from the SqlBuilder's parameter list,
			// starting at index 1.
			if (paramList == null || paramList.size() == 0) {
				statement = connection.createStatement();
				runningStatement = beginStatement(statement, b.toString(), query.getQueryTimeout());
				resultSet = statement.executeQuery(b.toString());
			} else {
				PreparedStatement prepStatement = connection.prepareStatement(b.toString());
				statement = prepStatement;
				int entries = paramList.size();

				for (int i = 0; i != entries; i++) {
					Object value = paramList.get(i).getValue();

					if (retrieveLogger.isTraceEnabled()) {
						retrieveLogger.trace(
								String.format("Adding select query param: %d: '%s'", Integer.valueOf(i + 1),
										formatValue(value)));
					}

					// Timestamps are bound with a UTC calendar, so the driver converts them in UTC
					// rather than in the JVM's default time zone.
					if (value instanceof Timestamp) {
						prepStatement.setTimestamp(i + 1, (Timestamp) value, getUtcCalendarCopy());
					} else {
						prepStatement.setObject(i + 1, value);
					}
				}

				// Registered after binding but before execution, so the query timeout is set on
				// the statement before it runs.
				runningStatement = beginQuery(prepStatement, b.toString(), query.getQueryTimeout(), paramList);

				resultSet = prepStatement.executeQuery();
			}
		} catch (SQLException ex) {
			// On failure the statement is closed here, since no table will take it over. A failure
			// during that close is attached to the original exception as suppressed.
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException closeEx) {
					ex.addSuppressed(closeEx);
				}
			}
			throw ex;
		}
		finally {
			// Runs on success and on failure, so the statement leaves activeQueries and gets its
			// slow-query check either way.
			endQuery(context, runningStatement);
		}

		// With a table given (a later page), rows are appended to it and null is returned.
		// Otherwise a new READ table is built. The statement is closed right away unless a binary
		// stream still reads from it.
		if (table != null) {
			readRows(context, connection, resultSet, statement, selectColumns, table);
			if (!table.isFetched()) {
				statement.close();
			}
			return null;
		} else {
			DataTable tableObject = createReadTable(query.getResultTableName(), selectColumns);
			readRows(context, connection, resultSet, statement, selectColumns, tableObject);

			if (!tableObject.isFetched()) {
				statement.close();
			}

			return tableObject;
		}
	}

	/**
	 * Reads rows into the table until the result set is exhausted, or stops after the first row
	 * that holds a binary column. Security-term columns are not stored as values but become the
	 * row's access rules. Typed columns are read by their primitive type and untyped ones through
	 * the name mapper. One UTC calendar copy serves all DateTime reads of this call.
	 */
	private void readRows(IContext context, Connection connection, ResultSet resultSet, Statement statement,
			ExpressionList selectColumns, DataTable table) throws SQLException {

		PrimitiveType[] columnTypes = getColumnTypes(selectColumns);
		int nColumns = selectColumns.size();
		Calendar calClone = getUtcCalendarCopy();
		boolean unfetched = false;

		while (resultSet.next()) {
			DataRowImpl row = table.newDataRow();

			List errors = null;

			for (int i = 0; i < nColumns; i++) {
				// A security term column yields a boolean per row, and true adds that term's
				// target to the row's list. The list is null when the query has no security terms,
				// and empty when it has some but none is true.
				if (selectColumns.get(i) instanceof SecurityTermBuilder) {
					if (errors == null) {
						errors = new ArrayList<>();
					}

					if (resultSet.getBoolean(i + 1)) {
						errors.add(((SecurityTermBuilder) selectColumns.get(i)).getTarget());
					}
				} else {
					Object value;
					PrimitiveType type = columnTypes[i];

					if (type != null) {
						// Columns are read by their JDBC index, i + 1, which follows select order
						// including the security-term columns.
						switch (type) {
						case Integer:
							value = Integer.valueOf(resultSet.getInt(i + 1));
							break;
						case Enum:
						case HashString:
						case String:
							value = resultSet.getString(i + 1);
							break;
						case Boolean:
							value = Boolean.valueOf(resultSet.getBoolean(i + 1));
							break;
						case DateTime:
							Timestamp ts = resultSet.getTimestamp(i + 1, calClone);
							// The driver's Timestamp is turned into a plain Date with the same
							// millisecond value, read in UTC.
							value = ts != null ? new Date(ts.getTime()) : null;
							break;
						case AutoNumber:
						case Long:
							value = Long.valueOf(resultSet.getLong(i + 1));
							break;
						case Currency:
						case Float:
							value = Double.valueOf(resultSet.getDouble(i + 1));
							break;
						case Binary:
							// The stream is wrapped with the connection and statement it depends
							// on, and the table is marked fetched, which keeps executeQuery from
							// closing the statement and makes execRetrieveQuery mark the result
							// merged.
							InputStream is = resultSet.getBinaryStream(i + 1);
							value = new ClosingInputStream(context, is, this, connection, statement);
							table.setFetched(true);
							unfetched = true;
							break;
						default:
							value = null;
						}

						// getInt, getLong, getDouble and getBoolean return 0 or false for SQL
						// NULL, so wasNull is checked after every typed read to store a real null.
						if (resultSet.wasNull()) {
							value = null;
						}
					} else {
						// Columns with no primitive type are read through the name mapper rather
						// than the switch above.
						value = nameMapper.readValue(resultSet, i + 1);
					}
					row.setValueAt(i, value);
				}
			}

			row.setAccessRules(errors);
			table.addRow(row);
			// Once a row with a binary stream is added, reading stops. Moving the result set on
			// would invalidate that open stream.
			if (unfetched) {
				break;
			}
		}
	}

	/**
	 * Entries are null for expressions without a primitive type, and readRows reads those through
	 * the name mapper.
	 */
	private PrimitiveType[] getColumnTypes(ExpressionList fields) {
		int nFields = fields.size();
		PrimitiveType[] datatypes = new PrimitiveType[nFields];

		for (int i = 0; i != nFields; i++) {
			datatypes[i] = fields.get(i).getPrimitiveType();
		}

		return datatypes;
	}

	/**
	 * Returns null when the query has no columns and is not a union with at least one subquery,
	 * and execRetrieveQuery rejects that case.
	 */
	ExpressionList getSelectColumns(QueryExpression query) {
		ExpressionList selectColumns = query.getColumns();
		if (selectColumns == null && query.isUnion()) {
			List<QueryExpression> subQueries = query.getSubQueries();
			if (subQueries != null && subQueries.size() > 0) {
				selectColumns = subQueries.get(0).getColumns();
			}
		}
		return selectColumns;
	}

	/**
	 * Builds the READ table's schema from the select columns, leaving out security-term columns
	 * because they carry access rules, not values.
	 */
	private DataTable createReadTable(String name, ExpressionList selectColumns)
			throws ConnectionBusException {
		DataTableSchema schema = new DataTableSchema(name);
		int count = selectColumns.size();

		for (int i = 0; i != count; i++) {
			Expression column = selectColumns.get(i);
			if (column instanceof SecurityTermBuilder) {
				continue;
			}
			addColumn(schema, column);
		}

		DataTable tableObject = new DataTable(schema, CrudOperation.READ);
		tableObject.setValidateSchema(false);
		return tableObject;
	}

	/**
	 * Adds one column to the schema. When the expression resolves to an attribute, the column also
	 * gets that attribute's flag and primary settings, its meta primitive and its owner name as
	 * the tag; otherwise it is a bare named column.
	 */
	private ColumnSchema addColumn(DataTableSchema schema, Expression column)
			throws ConnectionBusException {
		MappedColumn attrColumn = getAttributeColumn(column);
		String columnName;
		// Attribute columns are named by their attribute (label), association table columns by
		// their path name ("parent", "child"). Aggregates and subqueries use their alias, even
		// when they resolve to an attribute path.
		if (column instanceof MappedColumn) {
			columnName = attrColumn.getLabel() != null ? attrColumn.getLabel() : attrColumn.getPathName();
		} else {
			columnName = column.getAlias();
		}

		ColumnSchema colSchema;
		// No attribute was found, as for COUNT or a computed expression, so only the name is
		// known.
		if (attrColumn == null) {
			colSchema = schema.addColumn(columnName);
		} else {
			colSchema = schema.addColumn(columnName, attrColumn.isFlag(), attrColumn.isPrimary());
			colSchema.setMetaPrimitive(attrColumn.getMetaPrimitive());
			colSchema.setTag(attrColumn.getOwnerName());
		}

		colSchema.setAssociations(column.getMembers());

		return colSchema;
	}

	/**
	 * Finds the mapped attribute behind a select expression: the column itself, the argument of
	 * MAX or MIN, or the first column of a subquery, checked recursively. Any other expression
	 * yields null.
	 */
	private MappedColumn getAttributeColumn(Expression column) throws ConnectionBusException {
		if (column instanceof MappedColumn) {
			return (MappedColumn) column;
		} else if (column instanceof AggregateExpression) {
			AggregateExpression aggrColumn = (AggregateExpression) column;

			if (aggrColumn.getExpression() instanceof MappedColumn) {
				// MAX and MIN return a value of the attribute itself, so its metadata still fits.
				// Other aggregates return counts or computed numbers and get no attribute.
				switch (aggrColumn.getType()) {
				case MAX:
				case MIN:
					return (MappedColumn) aggrColumn.getExpression();
				default:
					break;
				}
			}
		} else if (column instanceof SubQuery) {
			SubQuery sq = (SubQuery) column;

			if (sq.getQuery() != null && sq.getQuery().getColumns() != null
					&& sq.getQuery().getColumns().size() > 0) {
				MappedColumn attrPath = getAttributeColumn(
						sq.getQuery().getColumns().get(0));
				if (attrPath != null) {
					// The path is copied before it is changed, so the subquery's own expression is
					// left as it was. A hidden column is shown, marked secured instead.
					attrPath = attrPath.copy();
					if (attrPath.isFlag()) {
						attrPath.setFlag(false);
						attrPath.setPrimary(true);
					}
				}

				return attrPath;
			}
		}

		return null;
	}

	/**
	 * Writes each table of the result in order, by its operation. READ tables are rejected, and
	 * any other operation is skipped. A failure stops the loop, leaving tables already written as
	 * they are unless a surrounding transaction rolls them back.
	 */
	public void storeTables(IContext context, DataBatch batch, DataSetImpl result) throws ConnectionBusException {
		for (DataTable table : result.getTables()) {
			switch (table.getOperation()) {
			case CREATE:
				insertTable(context, batch, table);
				break;
			case UPDATE:
				updateTable(context, batch, table);
				break;
			case DELETE:
				deleteTable(context, batch, table);
				break;
			case READ:
				throw new ConnectionBusRuntimeException("READ store type not allowed here.");
			default:
				break;
			}
		}
	}

	/**
	 * Renders the INSERT for this schema and column set only once and reuses it from sqlCache
	 * afterwards. A connection failure, with state class 08, clears the pool and retries once with
	 * no pause; any other error, or a second failure, is wrapped by createException.
	 */
	private void insertTable(IContext context, DataBatch batch, DataTable table) throws ConnectionBusException {
		DataTableSchema schema = table.getDataTableSchema();
		QueryRenderer renderer = this.getQueryRenderer();
		String sql;
		// The cache key is the schema name plus all its column names. For example, schema "Order"
		// with columns "id" and "total" gives "Order&id&total".
		String key = schema.getName();

		for (int i = 0; i < schema.getColumnCount(); i++) {
			key = key + '&' + schema.getColumnSchemaAt(i).getName();
		}

		// Schemas with the same name but different column sets get different keys, and so
		// different INSERT statements.
		sql = sqlCache.getAlias(key);

		if (sql == null) {
			InsertStatement query = buildInsertQuery(schema);
			sql = renderer.renderInsert(context, query).toString();
			sqlCache.putAlias(key, sql);
		}

		Future future = ProfileUtil.logEnterDatabase(context, sql);

		try {
			executeInsert(context, batch, schema, table, sql);
		} catch (SQLException ex) {
			if (ex.getSQLState() != null && ex.getSQLState().startsWith("08")) {
				resetConnectionPool();

				try {
					executeInsert(context, batch, schema, table, sql);
				} catch (SQLException ex2) {
					throw createException("Exception occurred while inserting data.", ex2);
				}
			} else {
				throw createException("Exception occurred while inserting data.", ex);
			}

		}
		finally {
			ProfileUtil.logExitDatabase(context, future);
		}
	}

	/**
	 * Inserts all rows of the table with one prepared statement. A single row runs as a plain
	 * update; several rows run as one batch, inside a local transaction when the connection was
	 * autocommitting, so the batch is applied whole or rolled back. The statement and connection
	 * are always released, then the query is deregistered.
	 */
	private void executeInsert(IContext context, DataBatch batch, DataTableSchema schema, DataTable table, String sql)
			throws SQLException {
		if (updateLogger.isTraceEnabled()) {
			updateLogger.trace("SQL: " + sql);
		}

		PreparedStatement ps = null;
		Connection conn = null;
		RunningStatement sm = null;
		int cnt = 0;
		boolean disabledAutocommit = false;

		try {
			conn = getStoreConnection(context, batch);

			// Autocommit is turned off only when there are several rows and it was on. A
			// connection already in a transaction or own-transaction batch is left alone.
			if (table.getRowCount() > 1 && conn.getAutoCommit()) {
				disabledAutocommit = true;
				conn.setAutoCommit(false);
			}

			ps = conn.prepareStatement(sql);
			sm = beginStatement(ps, sql, batch.getStatementTimeout());
			cnt = schema.getColumnCount();

			if (table.getRowCount() == 1) {
				setInsertParams(table.getRows().get(0), ps, schema, cnt);
				QueryCounters.inserts.getAndIncrement();
				ps.executeUpdate();
			} else {
				for (IDataRow row : table) {
					setInsertParams(row, ps, schema, cnt);
					ps.addBatch();
				}

				// Counted once per batch, not once per row.
				QueryCounters.inserts.getAndIncrement();
				ps.executeBatch();
			}

			// Commits the batch and restores autocommit before the connection goes back.
			if (disabledAutocommit) {
				conn.commit();
				conn.setAutoCommit(true);
			}
		} catch (SQLException ex) {
			// Rolls back only the local transaction opened above. Work under a surrounding
			// transaction is left to its owner.
			if (conn != null && disabledAutocommit) {
				conn.rollback();
			}

			throw ex;
		} finally {
			releaseResources(context, batch, conn, ps);
			endQuery(context, sm);
		}
	}

	/**
	 * Binds every column of the row by position, index i + 1 for column i. Timestamps go in with a
	 * UTC calendar, streams as binary streams, and a null value for a Binary attribute as a typed
	 * VARBINARY null; everything else goes through setObject. A binding failure is rethrown with
	 * the parameter index, table, column and value.
	 */
	private void setInsertParams(IDataRow row, PreparedStatement ps, DataTableSchema schema, int cnt) {
		Object value;

		for (int i = 0; i < cnt; ++i) {
			value = row.getValue(null, i);
			try {
				if (value instanceof Timestamp) {
					ps.setTimestamp(i + 1, (Timestamp) value, getUtcCalendarCopy());
				} else {
					if (value instanceof InputStream) {
						if (value instanceof LengthInputStream) {
							LengthInputStream in = (LengthInputStream) value;

							// The stream's known length is passed as an int, so a length above
							// Integer.MAX_VALUE does not fit.
							ps.setBinaryStream(i + 1, in, (int) in.getLength());
						} else {
							ps.setBinaryStream(i + 1, (InputStream) value);
						}
					} else {
						if (updateLogger.isTraceEnabled()) {
							Class valueClass = null;
							if (value != null) {
								valueClass = value.getClass();
							}
							updateLogger.trace(
									String.format("Trying to insert query param: %d: '%s' of type %s",
											Integer.valueOf(i + 1), value, valueClass));
						}

						ColumnSchema column = schema.getColumnSchemaAt(i);
						IMetaPrimitive metaAttribute = column.getMetaPrimitive();

						if (value == null && metaAttribute != null
								&& PrimitiveType.Binary.equals(metaAttribute.getType())) {
							// A null binary is bound with an explicit type because setObject(null)
							// carries no type.
							ps.setNull(i + 1, Types.VARBINARY);
						} else {
							ps.setObject(i + 1, value);
						}
					}
				}
			} catch (Exception ex) {
				String columnName = schema.getColumnSchemaAt(i).getName();

				throw new ConnectionBusRuntimeException(
						String.format("Error on setting parameter value %d, %s.%s = '%s'",
								Integer.valueOf(i + 1), schema.getName(), columnName, value), ex);
			}

			if (updateLogger.isTraceEnabled()) {
				updateLogger.trace(
						String.format("Insert query param added: %d: '%s'", Integer.valueOf(i + 1),
								formatValue(value)));
			}
		}
	}

	/**
	 * Builds INSERT INTO the schema's display name with one assignment per column, using each
	 * column's database column name, in schema order, which is the order setInsertParams binds.
	 */
	private InsertStatement buildInsertQuery(DataTableSchema schema) {
		InsertStatement query = new InsertStatement();
		query.setTableName(schema.getDisplayName());
		InsertAssignmentList assignments = query.getAssignments();

		for (ColumnSchema column : schema.getColumnSchemas()) {
			String name = column.getColumnName();

			assignments.add(new Assignment(new SelectColumn(name), valueFactory));
		}
		return query;
	}

	/**
	 * Unlike insert and delete, the UPDATE SQL is rendered on every call. Connection failures
	 * clear the pool and retry once, as in insertTable.
	 */
	private void updateTable(IContext context, DataBatch batch, DataTable table) throws ConnectionBusException {
		DataTableSchema schema = table.getDataTableSchema();
		UpdateQuery query = buildUpdateQuery(schema);
		String sql = getQueryRenderer().renderUpdate(context, query).toString();
		if (updateLogger.isTraceEnabled()) {
			updateLogger.trace("SQL: " + sql);
		}

		Future future = ProfileUtil.logEnterDatabase(context, sql);

		try {
			executeUpdate(context, batch, schema, table, sql);
		} catch (SQLException ex) {
			if (ex.getSQLState() != null && ex.getSQLState().startsWith("08")) {
				resetConnectionPool();

				try {
					executeUpdate(context, batch, schema, table, sql);
				} catch (SQLException ex2) {
					throw createException("Exception occurred while updating data.", ex2);
				}
			} else {
				throw createException("Exception occurred while updating data.", ex);
			}
		}
		finally {
			ProfileUtil.logExitDatabase(context, future);
		}
	}

	/**
	 * Updates the table's rows by the id in column 0. A single row runs as a plain update and
	 * several rows as one batch, under the connection's current autocommit setting. When the
	 * schema has a description, every row whose update count is 0 is checked for existence, and a
	 * missing row ends the call with a user-facing error.
	 */
	private void executeUpdate(IContext context, DataBatch batch, DataTableSchema schema, DataTable table, String sql)
			throws SQLException, ConnectionBusException {
		int cnt = schema.getColumnCount();
		Connection conn = null;
		PreparedStatement ps = null;
		RunningStatement sm = null;

		try {
			conn = getStoreConnection(context, batch);
			ps = conn.prepareStatement(sql);
			sm = beginStatement(ps, sql, batch.getStatementTimeout());

			int[] result;

			// Counted once per call, whether it runs one row or a batch.
			QueryCounters.updates.getAndIncrement();

			if (table.getRowCount() == 1) {
				setUpdateParams(table.getRows().get(0), ps, schema, cnt);
				result = new int[] { ps.executeUpdate() };
			} else {
				for (IDataRow row : table) {
					setUpdateParams(row, ps, schema, cnt);
					ps.addBatch();
				}

				result = ps.executeBatch();
			}

			// Only a count of exactly 0 starts the check. A driver that reports SUCCESS_NO_INFO
			// (-2) for batch entries skips it.
			if (schema.getDescription() != null) {
				for (int i = 0; i < result.length; i++) {
					if (result[i] == 0) {
						// Column 0 must hold the row's id as a Long, or this cast fails.
						long guid = ((Long) table.getRows().get(i).getValue(null, 0)).longValue();

						final SelectColumn columnRef = new SelectColumn(schema.getColumnSchemaAt(0).getName());

						QueryExpression queryExpression = new QueryExpression();
						queryExpression.setColumns(new ExpressionList(columnRef));
						queryExpression.setFrom(new SelectItemList(new TableName(schema.getName())));
						final CompoundCondition whereClause = new CompoundCondition();
						queryExpression.setWhere(whereClause);
						final ComparisonCondition comparison = new ComparisonCondition(ComparisonCondition.ComparisonOperator.EQUAL, columnRef,
								new LongValue(guid));
						whereClause.add(comparison);

						// Selects the id column where it equals the id, on the same connection, so
						// the check sees the batch's own transaction.
						String checkSql = getQueryRenderer().renderSelect(context, queryExpression).toString();

						Statement selectStatement = conn.createStatement();
						boolean next;
						try {
							ResultSet rs = selectStatement.executeQuery(checkSql);
							next = rs.next();
							rs.close();
						} finally {
							selectStatement.close();
						}

						// An update that touched nothing while the row still exists is accepted;
						// only a row that is gone raises the error.
						if (!next) {
							IDravivoIdentifier guidId = this.core.createDravivoIdentifier(guid);
							throw new ConnectionBusException(
									new UserException(UserException.ExceptionCategory.Custom, "Object of type '"
											+ guidId.getObjectType() + "' with guid '"
											+ guidId.toLong() + "' cannot be updated, as it does not exist anymore"));
						}
					}
				}
			}
		} finally {
			releaseResources(context, batch, conn, ps);
			endQuery(context, sm);
		}
	}

	/**
	 * Parameter indexes follow the UPDATE layout: columns 1 to cnt-1 fill the SET part at indexes
	 * 1 to cnt-1, and the id from column 0 fills the WHERE at index cnt. Example: columns [id,
	 * name, price] bind name at 1, price at 2 and id at 3.
	 */
	private void setUpdateParams(IDataRow row, PreparedStatement ps, DataTableSchema schema, int cnt)
			throws SQLException {

		for (int i = 1; i < cnt; ++i) {
			Object value = row.getValue(null, i);

			try {
				if (value instanceof Timestamp) {
					ps.setTimestamp(i, (Timestamp) value, getUtcCalendarCopy());
				} else {
					if (value instanceof InputStream) {
						if (value instanceof LengthInputStream) {
							LengthInputStream in = (LengthInputStream) value;

							ps.setBinaryStream(i, in, (int) in.getLength());
						} else {
							ps.setBinaryStream(i, (InputStream) value);
						}
					} else {

						ColumnSchema column = schema.getColumnSchemaAt(i);
						IMetaPrimitive metaAttribute = column.getMetaPrimitive();

						if (value == null && metaAttribute != null
								&& PrimitiveType.Binary.equals(metaAttribute.getType())) {
							ps.setNull(i, Types.VARBINARY);
						} else {
							ps.setObject(i, value);
						}
					}
				}
			} catch (Exception ex) {
				String columnName = schema.getColumnSchemaAt(i).getName();

				throw new ConnectionBusRuntimeException(
						String.format("Error on setting parameter value %d, %s.%s = '%s'",
								Integer.valueOf(i), schema.getName(), columnName, value), ex);
			}

			if (updateLogger.isTraceEnabled()) {
				updateLogger.trace(String.format("Update query param added: %d: '%s'",
						Integer.valueOf(i), formatValue(value)));
			}

		}
		// Unboxing fails with a NullPointerException if the row's id is null.
		long guid = (Long) row.getValue(null, 0);
		ps.setLong(cnt, guid);

		if (updateLogger.isTraceEnabled()) {
			updateLogger.trace(String.format("Update query param added: %d: '%s'",
					Integer.valueOf(cnt), Long.valueOf(guid)));
		}
	}

	/**
	 * Builds UPDATE on the schema name, with SET for every column except the first and WHERE on
	 * the first column, matching the binding order of setUpdateParams.
	 */
	private UpdateQuery buildUpdateQuery(DataTableSchema schema) {
		UpdateQuery query = new UpdateQuery(new TableName(schema.getName()));
		Assignments assignments = new Assignments();
		boolean skip = true;

		for (ColumnSchema column : schema.getColumnSchemas()) {
			String name = column.getName();

			if (skip) {
				skip = false;
			} else {
				assignments.add(new Assignment(new SelectColumn(name), valueFactory));
			}
		}

		query.setAssignments(assignments);
		CompoundCondition where = new CompoundCondition();
		ComparisonCondition eq = new ComparisonCondition(ComparisonCondition.ComparisonOperator.EQUAL);
		String name = schema.getColumnSchemaAt(0).getName();
		eq.setLeft(new SelectColumn(name));
		eq.setRight(valueFactory);
		where.add(eq);
		query.setWhere(where);

		return query;
	}

	/**
	 * Renders the DELETE once per schema and reuses it from sqlCache. Connection failures clear
	 * the pool and retry once, as in insertTable.
	 */
	private void deleteTable(IContext context, DataBatch batch, DataTable table) throws ConnectionBusException {
		DataTableSchema schema = table.getDataTableSchema();
		String sql = sqlCache.getTableName(schema);

		if (sql == null) {
			DeleteStatement query = buildDeleteQuery(schema);
			sql = this.getQueryRenderer().renderDelete(context, query).toString();
			sqlCache.putTableName(schema, sql);
		}

		if (updateLogger.isTraceEnabled()) {
			updateLogger.trace("SQL: " + sql);
		}

		Future future = ProfileUtil.logEnterDatabase(context, sql);
		try {
			executeDelete(context, batch, schema, table, sql);
		} catch (SQLException ex) {
			if (ex.getSQLState() != null && ex.getSQLState().startsWith("08")) {
				resetConnectionPool();

				try {
					executeDelete(context, batch, schema, table, sql);
				} catch (SQLException ex2) {
					throw createException("Exception occurred while deleting data.", ex2);
				}
			} else {
				throw createException("Exception occurred while deleting data.", ex);
			}
		}
		finally {
			ProfileUtil.logExitDatabase(context, future);
		}
	}

	/**
	 * Deletes the table's rows. A single row runs as a plain update; several rows run as one batch
	 * inside a local transaction when the connection was autocommitting, which is committed and
	 * restored on success or rolled back on failure.
	 */
	private void executeDelete(IContext context, DataBatch batch, DataTableSchema schema, DataTable table, String sql)
			throws SQLException {
		int cnt = schema.getColumnCount();
		Connection conn = null;
		PreparedStatement ps = null;
		RunningStatement sm = null;
		int tc = 0;
		boolean disabledAutocommit = false;

		try {
			conn = getStoreConnection(context, batch);
			tc = table.getRowCount();

			if (tc > 1 && conn.getAutoCommit()) {
				disabledAutocommit = true;
				conn.setAutoCommit(false);
			}

			ps = conn.prepareStatement(sql);
			sm = beginStatement(ps, sql, batch.getStatementTimeout());
			QueryCounters.deletes.getAndIncrement();

			if (tc == 1) {
				setDeleteParams(ps, table.getRows().get(0), cnt);
				ps.executeUpdate();
			} else {
				for (int i = 0; i != tc; ++i) {
					setDeleteParams(ps, table.getRows().get(i), cnt);
					ps.addBatch();
				}

				ps.executeBatch();
			}

			if (disabledAutocommit) {
				conn.commit();
				conn.setAutoCommit(true);
			}
		} catch (SQLException ex) {
			if (conn != null && disabledAutocommit) {
				conn.rollback();
			}

			throw ex;
		}
		finally {
			releaseResources(context, batch, conn, ps);
			endQuery(context, sm);
		}
	}

	/**
	 * Binds all columns of the row by position, index i + 1, in schema order, matching the
	 * conditions of buildDeleteQuery. Timestamps are bound with a UTC calendar.
	 */
	private void setDeleteParams(PreparedStatement ps, DataRowImpl row, int cnt) throws SQLException {

		for (int i = 0; i != cnt; ++i) {
			Object value = row.getValue(null, i);

			if (updateLogger.isTraceEnabled()) {
				updateLogger.trace(
						String.format("Adding delete param: %d: '%s'", Integer.valueOf(i + 1), value));
			}

			if (value instanceof Timestamp) {
				ps.setTimestamp(i + 1, (Timestamp) value, getUtcCalendarCopy());
			} else {
				ps.setObject(i + 1, value);
			}
		}
	}

	/**
	 * Builds DELETE FROM the schema name WHERE every column equals a bound value, joined with AND.
	 * Example: columns [parent, child] give parent = ? AND child = ?.
	 */
	private DeleteStatement buildDeleteQuery(DataTableSchema schema) {
		DeleteStatement query = new DeleteStatement();
		query.setTable(new TableName(schema.getName()));

		CompoundCondition where = new CompoundCondition(CompoundCondition.BooleanOperator.AND);

		for (ColumnSchema column : schema.getColumnSchemas()) {
			String name = column.getName();
			ComparisonCondition eq = new ComparisonCondition(ComparisonCondition.ComparisonOperator.EQUAL);
			eq.setLeft(new SelectColumn(name));
			eq.setRight(valueFactory);
			where.add(eq);
		}
		query.setWhere(where);

		return query;
	}

	/**
	 * Returns null for null. Timestamps print in UTC using DATE_FORMAT, and other values through
	 * toString. A new formatter is made on each call because SimpleDateFormat is not thread-safe.
	 */
	private String formatValue(Object value) {
		String param = null;

		if (value instanceof Timestamp) {
			Timestamp date = (Timestamp) value;
			SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);

			formatter.setTimeZone(TimeZoneUtil.getUTCTimeZone());
			param = formatter.format(date);
		} else if (value != null) {
			param = value.toString();
		}

		return param;
	}

	/**
	 * Must run before any work outside a transaction, since closeConnection and
	 * closeConnectionAndStatement queue on the closers started here.
	 */
	public void initialize() {
		this.databaseType = this.dbComponent.getSettings().getType();

		this.statementCloser = new StatementCloser(this.core, this.connectionProvider);
		this.statementCloser.start();
		this.connectionCloser = new ConnectionCloser(this.core, this.connectionProvider);
		this.connectionCloser.start();
	}

	/**
	 * Opens one connection to check the settings and reads the database and driver versions from
	 * its metadata, passing the major and minor versions to the name mapper. It logs the
	 * description before and after, and the second one includes the product and driver details.
	 */
	public void testConnection() {
		Connection connection = null;

		connectionBusLogger.debug("Trying to create initial database connection...");

		connectionBusLogger.debug(this.describe());

		connection = this.openConnection();

		// openConnection returns null only when a known connection error was logged outside
		// development mode; the versions then stay unset.
		if (connection == null) {
			return;
		}

		try {
			DatabaseMetaData dmd = connection.getMetaData();
			this.majorVersion = dmd.getDatabaseMajorVersion();
			this.minorVersion = dmd.getDatabaseMinorVersion();

			this.databaseVersion = dmd.getDatabaseProductName() + ' ' + dmd.getDatabaseProductVersion();
			this.driverInfo = dmd.getDriverName() + ' ' + dmd.getDriverVersion();

			SqlNameMapper mapper = getNameMapper();
			// Major and minor database versions are passed on to the name mapper's version
			// setters.
			mapper.setMajorVersion(this.majorVersion);
			mapper.setMinorVersion(this.minorVersion);

		} catch (SQLException e) {
			throw new ConnectionBusRuntimeException(e);
		} finally {
			try {
				// Closed directly rather than through the connection closer, since initialize may
				// not have run yet.
				connection.close();
			} catch (SQLException e) {
				// Silently ignore
			}
		}

		connectionBusLogger.info(this.describe());
	}

	/**
	 * Takes a connection from the pool and sorts failures using the name mapper's known error
	 * pairs, each matched by both error code and SQL state.
	 */
	public Connection openConnection() {
		Connection conn = null;

		try {
			conn = this.getConnection();
		} catch (SQLException ex) {
			SqlNameMapper mapper = this.getNameMapper();

			// A login failure that matches the name mapper's pair is reported as a missing
			// database. For the two other matched pairs, development mode throws, and otherwise a
			// warning is logged and null is returned.
			if (mapper.getDatabaseNotFoundError() != null && mapper.getDatabaseNotFoundError().errorCode == ex.getErrorCode()
					&& ObjectUtils.equals(mapper.getDatabaseNotFoundError().sqlState, ex.getSQLState())) {
				throw new ConnectionBusNoDBExistRuntimeException(this.dbComponent.getSettings().getDatabaseName());
			}
			if ((mapper.getRejectedConnectionError() == null || mapper.getRejectedConnectionError().errorCode != ex.getErrorCode()
					|| !ObjectUtils.equals(mapper.getRejectedConnectionError().sqlState, ex.getSQLState()))
					&& (mapper.getUnableToConnectError() == null
							|| mapper.getUnableToConnectError().errorCode != ex.getErrorCode()
							|| !ObjectUtils.equals(mapper.getUnableToConnectError().sqlState, ex.getSQLState()))) {

				// Unknown errors get the name mapper's explanation for that code and state
				// appended when it has one.
				String message = mapper.getErrorExplanation(ex.getErrorCode(), ex.getSQLState());
				String description = "Error on initializing database connection.";

				if (message != null) {
					description = description + " " + message;
				}

				throw new ConnectionBusRuntimeException(description, ex);
			}
			if (this.inDevelopment) {
				throw new ConnectionBusRuntimeException("Error on initializing database connection.", ex);
			}

			this.connectionBusLogger.warn("Cannot create database connection.");
		}

		// May return null in the non-development case above, so callers must check for it.
		return conn;
	}

	/**
	 * Inside a transaction the transaction's own connection is reused, so reads see its
	 * uncommitted changes; otherwise a fresh pool connection is used.
	 */
	Connection getTransactionConnection(IContext context) throws SQLException {
		Connection conn;

		if (context.isInTransaction()) {
			conn = TransactionConnections.getConnection(core, context, connectionProvider);
		} else {
			conn = getConnection();
		}

		return conn;
	}

	private Connection getStoreConnection(IContext context, DataBatch batch) throws SQLException {
		Connection conn;

		if (context.isInTransaction()) {
			conn = TransactionConnections.getConnection(this.core, context, this.connectionProvider);
		} else {
			// A batch with its own transaction keeps a single connection with autocommit off, stored
			// on the batch, so its statements share one transaction. releaseResources then closes
			// only the statements, and commitAndRelease finishes the batch.
			if (!batch.isOwnTransaction()) {
				conn = getConnection();
			} else {
				conn = batch.getConnection();

				if (conn == null) {
					conn = getConnection();
					conn.setAutoCommit(false);
					batch.setConnection(conn);
				}
			}
		}

		return conn;
	}

	public Connection getConnection() throws SQLException {
		return this.connectionProvider.getConnection();
	}

	public Connection getSharedConnection() throws SQLException {
		return this.connectionProvider.getAlternateConnection();
	}

	/**
	 * Clears every pooled connection before taking a new one, so the next connection is made from
	 * scratch.
	 */
	private Connection reconnect() throws SQLException {
		this.connectionProvider.clearPool();

		return this.getConnection();
	}

	private RunningStatement beginStatement(Statement statement, String sql, int queryTimeout) throws SQLException {
		return beginQuery(statement, sql, queryTimeout, null);
	}

	/**
	 * Registers the statement in activeQueries under a new id so it can be cancelled, and applies
	 * the timeout in seconds. A timeout of 0 or less leaves the statement's timeout as it was.
	 */
	private RunningStatement beginQuery(Statement statement, String sql, int queryTimeout, List<ObjectValue> parameters)
			throws SQLException {
		RunningStatement sm = new RunningStatement(statement, sql, this.queryIdCounter.getAndIncrement(),
				parameters);
		// Queries are keyed by the value of getId, and endQuery removes them under that same
		// key.
		this.activeQueries.put(sm.getId(), sm);

		if (queryTimeout > 0) {
			statement.setQueryTimeout(queryTimeout);
		}
		return sm;
	}

	/**
	 * Logs a warning for queries that ran at least the configured minimum in milliseconds; a
	 * setting of null or -1 turns this off, and 0 logs every query. Parameters go to debug and the
	 * action stack and user to trace. The statement is removed from activeQueries either way.
	 */
	private void endQuery(IContext context, RunningStatement sm) {
		if (sm != null) {
			Integer qDuration = this.core.getConfiguration().getLogMinDurationQuery();
			if (qDuration != null && qDuration.intValue() > -1) {
				// Elapsed time in whole milliseconds. For example, 61234 ms prints as 61 seconds
				// and 234 milliseconds.
				long millis = (System.nanoTime() - sm.getStartNanos()) / 1000000L;
				if (millis >= qDuration.intValue()) {
					long sec = millis / 1000L;
					int milli = (int) millis % 1000;
					String msg = String.format("Query executed in %d seconds and %d milliseconds: %s",
							Long.valueOf(sec), Integer.valueOf(milli), sm.getSql());
					queryLogger.warn(msg);
					if (queryLogger.isDebugEnabled()) {
						List<ObjectValue> params = sm.getParameters();
						if (params != null) {
							for (int i = 0; i != params.size(); ++i) {
								queryLogger.debug(String.format("Query param: %d: '%s'",
										Integer.valueOf(i + 1), formatValue(params.get(i).getValue())));
							}
						}
					}
					if (queryLogger.isTraceEnabled()) {
						queryLogger.trace("Query: " + sm.getSql() +
								"\nAction stack metainfo: " + ((Context) context).getActionStackMetaInfoAsString() + "\nUser: "
								+ (context.getSession().getUser() != null
										? context.getSession().getUser().getName()
										: "undefined or system session"));
					}
				}
			}
			this.activeQueries.remove(sm.getId());
		}
	}

	public void resetConnectionPool() {
		this.connectionProvider.clearPool();
	}

	@Override
	public final void closeConnectionAndStatement(IContext context, Connection conn, Statement statement) {
		// Inside a transaction the statement is closed at once and the transaction's connection is
		// marked idle through TransactionConnections. Outside one, the statement or else the
		// connection is queued for closing in the background.
		if (context.isInTransaction()) {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException ex) {
					this.connectionBusLogger.error("Error on closing JDBC statement.", ex);
				}
			}

			TransactionConnections.markConnectionIdle(context);
		} else if (statement != null) {
			this.statementCloser.enqueue(statement);
		} else if (conn != null) {
			this.connectionCloser.enqueue(conn);
		}

	}

	/**
	 * Closes a connection found broken during a read. Inside a transaction it throws instead,
	 * since that connection carries the transaction's work. If closing fails, the pool is told to
	 * invalidate the connection.
	 */
	private final void closeCorrupted(IContext context, Connection conn) {
		if (context.isInTransaction()) {
			throw new ConnectionBusRuntimeException("Connection is invalid, but it is subject of a transaction.");
		}

		try {
			conn.close();
		} catch (SQLException ex) {
			this.connectionProvider.invalidateConnection(conn);
			this.connectionBusLogger.error("Error on closing JDBC connection. " + ex.getLocalizedMessage());
		}
	}

	/**
	 * Inside a transaction the connection stays with the transaction and is only marked idle;
	 * outside, it is queued on the connection closer.
	 */
	@Override
	public final void closeConnection(IContext context, Connection conn) {
		if (context.isInTransaction()) {
			TransactionConnections.markConnectionIdle(context);
		} else {
			this.connectionCloser.enqueue(conn);
		}

	}

	/**
	 * For a batch with its own transaction only the statement is closed, so the batch connection
	 * survives until commitAndRelease; otherwise both are released through
	 * closeConnectionAndStatement.
	 */
	private final void releaseResources(IContext context, DataBatch batch, Connection conn, Statement statement) {
		if (!batch.isOwnTransaction()) {
			closeConnectionAndStatement(context, conn, statement);
		} else {
			if (statement != null) {
				try {
					statement.close();
				} catch (SQLException ex) {
					this.connectionBusLogger.error("Error on closing JDBC statement.", ex);
				}
			}

		}
	}

	/**
	 * The connection is released even when the commit throws, and the commit failure then
	 * propagates.
	 */
	public final void commitAndRelease(IContext context, Connection conn) throws SQLException {
		try {
			conn.commit();
		} finally {
			closeConnection(context, conn);
		}
	}

	/**
	 * Builds the message from the text, the SQL state and error code, and every chained cause
	 * after the first. Example: state 23505, code 0 and one chained cause X give "... (SQL State:
	 * 23505, Error Code: 0) Detail Message: X".
	 */
	ConnectionBusException createException(String message, Exception e) {
		StringBuilder msg = new StringBuilder();
		msg.append(message);
		Exception cause = e;

		if (cause instanceof SQLException) {
			SQLException sqlException = (SQLException) cause;

			msg.append(" ");
			msg.append("(SQL State: ");
			msg.append(sqlException.getSQLState());
			msg.append(", Error Code: ");
			msg.append(sqlException.getErrorCode());
			msg.append(')');

			// SQLException is Iterable over itself and its chained exceptions and causes, so entry
			// 0 is the exception itself and is skipped below.
			List<Throwable> causes = Lists.newArrayList(sqlException);

			if (causes.size() > 1) {
				for (int i = 1; i < causes.size(); i++) {
					if (i == 1) {
						msg.append(" Detail Message: ");
					} else {
						msg.append(", ");
					}

					msg.append(causes.get(i));
				}
			}
		}

		return new ConnectionBusException(msg.toString(), cause);
	}

	public DatabaseType getDatabaseType() {
		return this.databaseType;
	}

	public SqlNameMapper getNameMapper() {
		return this.nameMapper;
	}

	/**
	 * Fetched from the database component on first use and kept for later calls.
	 */
	public QueryRenderer getQueryRenderer() {
		QueryRenderer renderer = this.queryRenderer;
		if (renderer == null) {
			this.queryRenderer = renderer = this.dbComponent.getQueryRenderer();
		}

		return renderer;
	}

	public Database getDatabase() {
		return this.dbComponent;
	}

	public ConnectionSettings getConfiguration() {
		return this.dbComponent.getSettings();
	}

	@Override
	public String toString() {
		return this.describe();
	}

	/**
	 * Builds a two-line description. Before testConnection it reads "Database: 'name'" and the
	 * configured driver name; afterwards the product and version come first, followed by ", name:
	 * ", and the driver line shows the driver's own name and version.
	 */
	public String describe() {
		StringBuilder description = new StringBuilder();

		description.append("Database: ");

		if (this.databaseVersion != null) {
			description.append(this.databaseVersion);
			description.append(", name: ");
		}

		description.append('\'');
		description.append(this.getDataStoreName());
		description.append('\'');

		description.append(SystemUtils.LINE_SEPARATOR);

		description.append("Driver: ");
		if (this.driverInfo != null) {
			description.append(this.driverInfo);
		} else {
			description.append(this.dbComponent.getSettings().getDriverName());
		}
		return description.toString();
	}

	private Calendar getUtcCalendarCopy() {
		return (Calendar) this.utcCalendar.clone();
	}

	/**
	 * Shuts the store down: it cancels every registered statement, releases all transaction
	 * connections, stops both closers and closes the pool. The values are copied first so
	 * cancelling does not walk the synchronized map while endQuery removes entries from it.
	 */
	public void cancelQueries() {
		ArrayList<RunningStatement> queries = new ArrayList(this.activeQueries.values());

		if (queries.size() > 0) {
			this.connectionBusLogger.warn(queries.size() + (queries.size() == 1 ? " query" : " queries")
					+ " will be canceled.");

			for (RunningStatement statement : queries) {
				statement.cancel();
			}
		}

		TransactionConnections.releaseAll();
		this.statementCloser.stop();
		this.connectionCloser.stop();
		this.connectionProvider.closePool();
	}

	public int getMajorVersion() {
		return this.majorVersion;
	}

	public int getMinorVersion() {
		return this.minorVersion;
	}

	/**
	 * Loads the later pages of one paged query into the table created for its first page. Each
	 * onProgress call fetches the next page on a connection of its own and appends to that table.
	 */
	class PagedRetrieval implements ProgressListener {
		private final IContext context;
		private final QueryExpression query;
		private final ExpressionList selectColumns;
		private long skip;
		private final long limit;
		/**
		 * Set by execRetrieveQuery after the first page comes back full; onProgress appends every
		 * later page to it.
		 */
		private DataTable table;

		public PagedRetrieval(IContext context, QueryExpression query, long skip, long limit) {
			this.context = context;
			this.query = query;
			this.skip = skip;
			// A positive limit is kept as the end position: the original offset plus the row count.
			this.limit = limit > 0 ? query.getOffset() + limit : limit;
			this.selectColumns = getSelectColumns(query);
		}

		@Override
		public void onProgress(int pageSize) {
			// Stops once the offset reaches the end position. The last page is trimmed to end there.
			if (this.limit > 0 && this.skip >= this.limit) {
				return;
			}

			query.setOffset(this.skip);
			query.setLimit(this.limit > 0 ? Math.min(pageSize, this.limit - this.skip) : pageSize);
			this.skip += pageSize;

			try {
				QueryRenderer renderer = getQueryRenderer();
				Connection jdbcConnection = null;

				try {
					// Each page takes a connection and releases it in the finally block, so no
					// connection is held between pages.
					jdbcConnection = getTransactionConnection(this.context);
					SqlBuilder queryString = renderer.renderSelect(this.context, this.query);

					if (retrieveLogger.isTraceEnabled()) {
						retrieveLogger.trace("SQL: " + queryString);
					}

					try {
						executeQuery(this.context, jdbcConnection, this.query, this.selectColumns, queryString,
								this.table);
					} catch (SQLException ex) {
						// Connection failures, with state class 08, get one reconnect and a second
						// try with no pause; other SQL errors and a second failure are wrapped by
						// createException.
						if (ex.getSQLState() != null && ex.getSQLState().startsWith("08")) {
							if (jdbcConnection != null) {
								try {
									closeCorrupted(context, jdbcConnection);
								} catch (ConnectionBusRuntimeException guard) {
									throw guard;
								} catch (Throwable connException) {
									retrieveLogger.warn("Error on closing corrupt JDBC connection.");
								}
							}

							jdbcConnection = reconnect();

							executeQuery(this.context, jdbcConnection, this.query, this.selectColumns, queryString,
									this.table);
						} else {
							throw ex;
						}
					}
				}
				catch (Exception ex) {
					throw createException("Exception occurred while retrieving data.", ex);
				}
				finally {
					closeConnection(this.context, jdbcConnection);
				}
			} catch (ConnectionBusException ex) {
				// onProgress cannot throw checked exceptions, so the wrapped failure leaves as a
				// runtime exception.
				throw new ConnectionBusRuntimeException(ex);
			}
		}

		@Override
		public void onFinish() {
		}
	}

	public ConnectionManager getConnectionFactory() {
		return this.connectionProvider;
	}
}
