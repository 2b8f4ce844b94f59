/*
 * Runs object-query requests against a JDBC database: select queries are rendered to SQL, executed
 * and read into in-memory tables, and tables marked for create, update or delete are written back
 * with prepared statements, one row at a time or as a batch. A read passes from retrieveData
 * through executeRetrieve and runSelectQuery into readRows. Large results are paged by the inner
 * chunk source, which reruns the same query with a moving offset. Binary columns leave the
 * connection and statement open until they are handed back through releaseResources. Connections
 * come from the current transaction, from a change's own separate connection, or from the pool,
 * and go back through recyclers that initialize must start first. Query statements are registered
 * in a shared map so slow ones can be logged and shutdown can cancel them, and connection-class
 * SQL errors lead to a pool reset and another attempt.
 */
package com.dravivo;

import com.google.common.collect.Lists;
import com.dravivo.connectionbus.ConnectionBusException;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.rendering.InvalidQueryException;
import com.dravivo.connectionbus.retrieve.query.oql.AggregateExpr;
import com.dravivo.connectionbus.retrieve.query.oql.DeleteQuery;
import com.dravivo.connectionbus.retrieve.query.oql.FromClause;
import com.dravivo.connectionbus.retrieve.query.oql.FromLocation;
import com.dravivo.connectionbus.retrieve.query.oql.InsertQuery;
import com.dravivo.connectionbus.retrieve.query.oql.InsertTerms;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumn;
import com.dravivo.connectionbus.retrieve.query.oql.SelectColumns;
import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.connectionbus.retrieve.query.oql.SelectorLocation;
import com.dravivo.connectionbus.retrieve.query.oql.SubQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateQuery;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerm;
import com.dravivo.connectionbus.retrieve.query.oql.UpdateTerms;
import com.dravivo.connectionbus.retrieve.query.oql.ValueInt;
import com.dravivo.connectionbus.retrieve.query.oql.ValueUnknown;
import com.dravivo.connectionbus.retrieve.query.oql.WhereClause;
import com.dravivo.connectionbus.retrieve.query.oql.WhereTerm;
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

import org.apache.commons.lang3.SystemUtils;

/**
 * Implements the releaser callback so a lazily read binary stream can give its connection and
 * statement back once it is consumed.
 */
public class DataStore
implements LazyBinaryStream.Releaser {
    private static final String TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
    /**
     * Provides the store settings, the query renderer and the configured driver name; it is taken
     * from the connection manager in the constructor.
     */
    private final AbstractDataStore storeFactory;
    /**
     * Stays null until initialize copies the database type from the store settings.
     */
    private DatabaseType settings;
    private final NameGenerator versionInfo;
    /**
     * Set on first use by getSqlGenerator and reused after that.
     */
    private OqlQueryRenderer sqlGenerator;
    private final ConnectionManager connectionProvider;
    /**
     * These four fields are filled from the database metadata by testConnection; until then
     * describe shows no product and falls back to the configured driver name.
     */
    private String productName;
    private int majorVersion;
    private int minorVersion;
    private String driverInfo;
    private StatementRecycler statementRecycler;
    private ConnectionRecycler connectionRecycler;
    /**
     * Holds each executing statement by id, from registerQueryWithParams until finishQuery removes
     * it, so shutdown can cancel whatever is still running; the map is synchronized because
     * queries run on many threads.
     */
    private final Map<Long, RunningStatement> runningQueries = Collections.synchronizedMap(new HashMap<Long, RunningStatement>());
    /**
     * Hands out a distinct id for each registered statement.
     */
    private final AtomicLong queryIdCounter = new AtomicLong();
    /**
     * One shared placeholder that stands for every "?" parameter in the insert, update and delete
     * queries built here.
     */
    private final ValueUnknown placeholderValue = ValueUnknown.getInstance();
    private final ILogNode log;
    private final ILogNode updateLog;
    private final ILogNode retrieveLog;
    private final ILogNode queryLog;
    /**
     * Used only as a template: getUtcCalendarCopy hands out clones, because a Calendar is mutable
     * and not safe to share across threads or driver calls.
     */
    private final Calendar utcCalendar = TimeZoneUtil.getNewUTCCalendar();
    /**
     * Caches rendered insert and delete SQL so those statements are rendered once per key instead
     * of on every save.
     */
    private final SqlCache sqlCache;
    private final LocalComponent component;
    private final ICore core;

    /**
     * Sets up separate log channels for general, write, read and slow-query output. The settings
     * holder is taken from the same connection manager that supplies connections.
     */
    public DataStore(LocalComponent utility, ConnectionManager storeManager, SqlCache sqlCache, NameGenerator versionInfo) {
        this.component = utility;
        this.core = this.component.core();
        this.log = this.core.getLogger((String)"ConnectionBus");
        this.updateLog = this.core.getLogger((String)"ConnectionBus_Update");
        this.retrieveLog = this.core.getLogger((String)"ConnectionBus_Retrieve");
        this.queryLog = this.core.getLogger((String)"ConnectionBus_Queries");
        this.sqlCache = sqlCache;
        this.connectionProvider = storeManager;
        this.storeFactory = storeManager.getDataStore();
        this.versionInfo = versionInfo;
    }

    public LocalComponent getComponent() {
        return this.component;
    }

    public String getDataStoreName() {
        return this.storeFactory.getSettings().getDatabaseName();
    }

    /**
     * Accepts only QueryWrapper requests; any other request type, including null, ends in a
     * runtime exception rather than a checked one.
     */
    public DataSetImpl retrieve(IContext context, DataStoreRequest dataStoreRequest) throws ConnectionBusException {
        if (dataStoreRequest instanceof QueryWrapper) {
            QueryWrapper queryWrapper = (QueryWrapper)dataStoreRequest;
            return this.retrieveData(context, queryWrapper);
        }
        throw new ConnectionBusRuntimeException("No valid JDBC data store request data type ('" + dataStoreRequest + "'.");
    }

    /**
     * Takes a transaction or pool connection, fills a fresh data set through executeRetrieve, and
     * wraps any failure into a ConnectionBusException.
     */
    public DataSetImpl retrieveData(IContext context, QueryWrapper queryWrapper) throws ConnectionBusException {
        DataSetImpl dataSet = null;
        Connection connection = null;
        try {
            connection = this.acquireConnection(context);
            dataSet = new DataSetImpl();
            this.executeRetrieve(context, connection, queryWrapper, dataSet);
        }
        catch (Exception e) {
            throw this.wrapException("Exception occurred while retrieving data.", e);
        }
        finally {
            // A combined data set holds a paged table that still reads from this connection, so
            // the connection is left open for whatever later reads from it; otherwise it is handed
            // back, also after a failure.
            if (dataSet == null || !dataSet.isCombined()) {
                this.releaseConnection(context, connection);
            }
        }
        return dataSet;
    }

    /**
     * Runs each select query of the wrapper in order, adding one table per query to the data set.
     * A query that is retried after a connection error may finish on a new connection.
     */
    private void executeRetrieve(IContext context, Connection connection, QueryWrapper queryWrapper, DataSetImpl dataSet) throws InvalidQueryException, SQLException, DravivoException {
        PagingRetriever retriever;
        Connection connection2 = connection;
        SelectQuery[] queries = queryWrapper.getQueries();
        int fetchSize = queryWrapper.getFetchSize();
        OqlQueryRenderer sqlGenerator = this.getSqlGenerator();
        try {
        for (SelectQuery query : queries) {
            retriever = null;
            // Paging applies only when the query asks for more rows than the fetch size or has no
            // positive limit. Example: offset 0, limit 250 and fetch size 100 give a retriever
            // starting at offset 100 with end position 250, while this first run is cut to 100
            // rows.
            if (fetchSize > 0) {
                long limit = query.getLimit();
                if (limit > (long)fetchSize || limit <= 0) {
                    retriever = new PagingRetriever(context, query, query.getOffset() + (long)fetchSize, query.getLimit());
                    query.setLimit(fetchSize);
                }
            }
            // Rendering comes after the limit change, so the first SQL already asks for only one
            // page.
            ParameterizedSql sql = sqlGenerator.render(context, query);
            if (this.retrieveLog.isTraceEnabled()) {
                this.retrieveLog.trace((Object)("SQL: " + sql));
            }
            Future counter = ProfileUtil.logEnterDatabase((IContext)context, (String)sql.toString());
            SelectColumns columns = this.resolveSelectColumns(query);
            // resolveSelectColumns returns null when neither the query nor its first union leg has
            // select columns.
            if (columns == null) {
                throw new ConnectionBusRuntimeException("Query has no select columns.");
            }
            AssociationTable table2 = null;
            // Allows up to three attempts in total; only connection-class and non-cancel operator
            // errors use them up.
            int retries = 3;
            while (retries > 0) {
                try {
                    table2 = this.runSelectQuery(context, connection2, query, columns, sql, null);
                    // The retriever is attached only when the first page came back full; a shorter
                    // page means every row was already read.
                    if (retriever != null && table2.getRowCount() == fetchSize) {
                        retriever.resultTable = table2;
                        table2.setChunkSource(retriever);
                        table2.setFetchSize(fetchSize);
                    }
                    dataSet.addTables(table2);
                    // A paged table keeps reading from its connection, so marking the set combined
                    // stops both retrieveData and the finally block below from releasing it.
                    if (table2 != null && table2.isPaged()) {
                        dataSet.setCombined(true);
                    }
                    // Ends the loop after a successful attempt.
                    retries = 0;
                }
                catch (SQLException e1) {
                    String sqlState = e1.getSQLState();
                    // A missing SQL state cannot be classified, so it is rethrown without a retry.
                    if (sqlState == null) {
                        this.retrieveLog.error((Object)"JDBCDataStore::execRetrieveQuery caught SQLException without error number; broken JDBC driver? Message: " + e1.getMessage(), (Throwable)e1);
                        throw e1;
                    }
                    // Connection errors (class 08) and operator interventions other than a cancel (class 57) are retried on a fresh connection
                    if (sqlState.startsWith("08") || sqlState.startsWith("57") && !sqlState.equals("57014")) {
                        --retries;
                        this.retrieveLog.error((Object)("JDBCDataStore::execRetrieveQuery failed with SQLState: " + sqlState + ", error code: " + e1.getErrorCode() + ", message: " + e1.getMessage()), (Throwable)e1);
                        this.retrieveLog.info((Object)"Trying to clean up and reset connection pooling mechanism...");
                        if (connection2 != null) {
                            try {
                                this.closeCorruptConnection(context, connection2);
                            }
                            catch (ConnectionBusRuntimeException guard) {
                                throw guard;
                            }
                            catch (Throwable t) {
                                this.retrieveLog.warn((Object)"Error on closing corrupt JDBC connection.");
                            }
                        }
                        // After the third failure the last exception is raised instead of
                        // reconnecting.
                        if (retries == 0) {
                            throw e1;
                        }
                        // reconnect empties the whole pool before taking a connection, so the next
                        // attempt does not get another connection that was opened before the
                        // failure.
                        connection2 = this.reconnect();
                        try {
                            // Waits ten seconds before the next attempt to give the database time
                            // to recover. An interrupt restores the interrupt flag and rethrows
                            // the failure instead of retrying.
                            Thread.sleep(10000);
                        }
                        catch (InterruptedException e2) {
                            this.retrieveLog.error((Object)("InterruptedException while sleeping in JDBCDataStore::execRetrieveQuery:" + e2.getMessage()));
                            Thread.currentThread().interrupt();
                            throw e1;
                        }
                        continue;
                    }
                    // These two cancel states follow from the execution timeout set in
                    // registerQuery; they are logged with query, action and user details and reach
                    // the user as a timeout message.
                    if (sqlState.equals("57014") || sqlState.equals("HY008")) {
                        this.retrieveLog.warn((Object)("Query timeout. Query execution took more time than " + query.getExecutionTimeout() + " seconds." + "\nQuery: " + query.toString() + "\nAction stack metainfo: " + ((ActionContext)context).getMetaInfo() + "\nUser: " + (context.getSession().getUser() != null ? context.getSession().getUser().getName() : "undefined or system session")), (Throwable)e1);
                        throw new UserException(UserException.ExceptionCategory.Custom, "Timeout. The data took too long to load.", (Throwable)e1);
                    }
                    // Any other state ends the retrieve at once; retrieveData wraps it.
                    throw e1;
                }
                finally {
                    ProfileUtil.logExitDatabase((IContext)context, (Future)counter);
                }
            }
        }
        }
        finally {
            // A connection taken on retry is not the one retrieveData releases, so it is given
            // back here, also when a later attempt throws, unless a paged table still reads from it.
            if (connection2 != connection && !dataSet.isCombined()) {
                this.releaseConnection(context, connection2);
            }
        }
    }

    /**
     * Executes one rendered select and reads its rows. With no table given it builds and returns a
     * new one; with a table given, as the paging retriever does, it appends the rows to that table
     * and returns null.
     */
    private AssociationTable runSelectQuery(IContext context, Connection connection, SelectQuery query, SelectColumns columns, ParameterizedSql sql, AssociationTable table) throws SQLException, DravivoException {
        RunningStatement runQuery;
        ResultSet rs;
        Statement stmt = null;
        List params = sql.getParameters();
        runQuery = null;
        // Counted before execution, so every attempt, including failed and retried ones, adds to
        // the select counter.
        QueryCounters.selects.getAndIncrement();
        try {
            int size;
            int i;
            // Without parameters a plain statement runs the SQL text; otherwise a prepared
            // statement is bound first.
            if (params == null || params.size() == 0) {
                Statement statement = connection.createStatement();
                stmt = statement;
                runQuery = this.registerQuery((Statement)statement, sql.toString(), query.getExecutionTimeout());
                rs = statement.executeQuery(sql.toString());
            } else {
                PreparedStatement preparedStatement = connection.prepareStatement(sql.toString());
                stmt = preparedStatement;
                // Each parameter is a placeholder value carrying its bound object; JDBC positions
                // are one-based, so entry 0 becomes parameter 1.
                for (i = 0; i != (size = params.size()); ++i) {
                    Object paramValue = ((ValueUnknown)params.get(i)).getParameterValue();
                    if (this.retrieveLog.isTraceEnabled()) {
                        this.retrieveLog.trace((Object)String.format("Adding select query param: %d: '%s'", i + 1, this.formatValue(paramValue)));
                    }
                    if (paramValue instanceof Timestamp) {
                        // Timestamps are bound with a UTC calendar, matching the UTC calendar used
                        // when reading them back in readRows.
                        preparedStatement.setTimestamp(i + 1, (Timestamp)paramValue, this.getUtcCalendarCopy());
                        continue;
                    }
                    preparedStatement.setObject(i + 1, paramValue);
                }
                // Registration comes after binding but before execution, so the query timeout is
                // already in place when the query starts.
                runQuery = this.registerQueryWithParams((Statement)preparedStatement, sql.toString(), query.getExecutionTimeout(), params);
                rs = preparedStatement.executeQuery();
            }
        }
        catch (SQLException e) {
            // On failure the statement is closed here, since no caller receives it; a close error
            // is kept as a suppressed exception on the original.
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (SQLException closeError) {
                    e.addSuppressed(closeError);
                }
            }
            throw e;
        }
        finally {
            // Always takes the query out of the running map and logs it if slow, whether execution
            // succeeded or not.
            this.finishQuery(context, runQuery);
        }
        if (table != null) {
            this.readRows(context, connection, rs, stmt, columns, table);
            // A paged table still streams binary data from this statement, so it must stay open;
            // otherwise it is closed at once.
            if (!table.isPaged()) {
                stmt.close();
            }
            return null;
        }
        AssociationTable newTable = this.buildDataTable(query.getName(), columns);
        this.readRows(context, connection, rs, stmt, columns, newTable);
        if (!newTable.isPaged()) {
            stmt.close();
        }
        return newTable;
    }

    /**
     * Copies each result row into a new table row, column by column, using the column's primitive
     * type to choose the getter. It stops early after a row that holds a binary stream.
     */
    private void readRows(IContext context, Connection connection, ResultSet resultSet, Statement statement, SelectColumns columns, AssociationTable table) throws SQLException {
        PrimitiveType[] columnTypes = this.getColumnTypes(columns);
        int columnCount = columns.size();
        // One calendar copy serves every date column of every row in this call.
        Calendar cal = this.getUtcCalendarCopy();
        boolean lastPaged = false;
        while (resultSet.next()) {
            DataRowImpl row = table.createRow();
            List caseExprs = null;
            for (int i = 0; i < columnCount; ++i) {
                // Case-expression columns yield no value; a true result adds that expression's
                // source to the row's access rules. Example: columns name, caseA and caseB with
                // caseA true and caseB false leave the row with rules holding only caseA's source.
                if (columns.get(i) instanceof SourcedCaseExpr) {
                    if (caseExprs == null) {
                        caseExprs = new ArrayList();
                    }
                    if (!resultSet.getBoolean(i + 1)) continue;
                    caseExprs.add(((SourcedCaseExpr)columns.get(i)).getSource());
                    continue;
                }
                Object obj = null;
                PrimitiveType colType = columnTypes[i];
                // Primitive getters return 0 or false for SQL NULL, so the wasNull check below
                // turns those back into null.
                if (colType != null) {
                    switch (colType) {
                        case AutoNumber: 
                        case Long: {
                            obj = resultSet.getLong(i + 1);
                            break;
                        }
                        case Boolean: {
                            obj = resultSet.getBoolean(i + 1);
                            break;
                        }
                        case Currency: 
                        case Float: {
                            obj = resultSet.getDouble(i + 1);
                            break;
                        }
                        case HashString: 
                        case Enum: 
                        case String: {
                            obj = resultSet.getString(i + 1);
                            break;
                        }
                        case Integer: {
                            obj = resultSet.getInt(i + 1);
                            break;
                        }
                        case DateTime: {
                            Timestamp ts = resultSet.getTimestamp(i + 1, cal);
                            // The UTC-read timestamp becomes a plain Date with the same instant.
                            obj = ts == null ? null : new Date(ts.getTime());
                            break;
                        }
                        case Binary: {
                            // The stream keeps the connection and statement open until it is consumed
                            InputStream stream = resultSet.getBinaryStream(i + 1);
                            obj = new LazyBinaryStream(context, stream, this, connection, statement);
                            // Marking the table paged makes runSelectQuery and the retrieve path
                            // keep the statement and connection open for the stream.
                            table.setPaged(true);
                            lastPaged = true;
                            break;
                        }
                        default: {
                            obj = null;
                        }
                    }
                    if (resultSet.wasNull()) {
                        obj = null;
                    }
                } else {
                    // Columns without a known primitive type are read through the name generator,
                    // which picks the Java value itself.
                    obj = this.versionInfo.readValue(resultSet, i + 1);
                }
                row.setValue(i, obj);
            }
            // caseExprs stays null when the query has no case-expression column, and is an empty
            // list when it has some but none evaluated to true.
            row.setAccessRules(caseExprs);
            table.addRow(row);
            // After a row that holds a binary stream the loop stops, so the open stream is the
            // last value read from this result set.
            if (!lastPaged) continue;
            break;
        }
    }

    /**
     * A null entry marks a column with no primitive type; readRows then reads it through the name
     * generator.
     */
    private PrimitiveType[] getColumnTypes(SelectColumns columns) {
        int columnCount = columns.size();
        PrimitiveType[] colMetaTypes = new PrimitiveType[columnCount];
        for (int i = 0; i != columnCount; ++i) {
            SelectColumn col = columns.get(i);
            colMetaTypes[i] = col.getPrimitiveType();
        }
        return colMetaTypes;
    }

    /**
     * A union query may carry no columns of its own; then its first leg's columns describe the
     * result. The result is null when neither source has any.
     */
    SelectColumns resolveSelectColumns(SelectQuery query) {
        SelectColumns columns = query.getSelectColumns();
        if (columns == null && query.isUnion()) {
            List queries = query.getSelectQueries();
            if (queries != null && queries.size() > 0) {
                SelectQuery firstLeg = (SelectQuery)queries.get(0);
                columns = firstLeg.getSelectColumns();
            }
        }
        return columns;
    }

    /**
     * Case-expression columns get no table column, since readRows turns them into access rules
     * instead of values. The table is read-only and not persistent.
     */
    private AssociationTable buildDataTable(String name, SelectColumns columns) throws ConnectionBusException {
        TableDefinition tableDef = new TableDefinition(name);
        int columnCount = columns.size();
        for (int i = 0; i != columnCount; ++i) {
            SelectColumn col = columns.get(i);
            if (col instanceof SourcedCaseExpr) continue;
            this.addColumn(tableDef, col);
        }
        AssociationTable table = new AssociationTable(tableDef, CrudOperation.READ);
        table.setPersistent(false);
        return table;
    }

    /**
     * Adds one table column for a select column, carrying over hidden and secured flags, owner
     * alias and meta primitive when a selector location can be found behind it.
     */
    private DataColumn addColumn(TableDefinition table, SelectColumn col) throws ConnectionBusException {
        String name;
        SecureSelectorLocation loc = this.unwrapColumnExpression(col);
        // A plain location is named by its full name; any other column uses its alias, even when a
        // location was found inside it. Example: MAX over a location with alias maxTotal yields a
        // column named maxTotal that still carries the location's flags and type.
        if (col instanceof SecureSelectorLocation) {
            name = loc.getFullName();
        } else {
            name = col.getAlias();
        }
        DataColumn dataColumn = loc == null ? table.addColumn(name) : table.addColumn(name, loc.getHidden(), loc.getSecured());
        if (loc != null) {
            dataColumn.setOwner(loc.getTableAlias());
            dataColumn.setMetaPrimitive(loc.getMetaPrimitive());
        }
        dataColumn.setSelectColumnInfos(col.getSecurityColumnNames());
        return dataColumn;
    }

    /**
     * Finds the selector location that gives a column its metadata: the column itself, the
     * location inside a MIN or MAX aggregate, or, recursively, the first column of a subquery.
     * Anything else yields null.
     */
    private SecureSelectorLocation unwrapColumnExpression(SelectColumn col) throws ConnectionBusException {
        if (col instanceof SecureSelectorLocation) {
            return (SecureSelectorLocation)col;
        }
        if (col instanceof AggregateExpr) {
            AggregateExpr aggr = (AggregateExpr)col;
            if (aggr.getExpr() instanceof SecureSelectorLocation) {
                // Only MIN and MAX lead back to the location; every other aggregate function falls
                // through and yields null.
                switch (aggr.getAggregateFunction()) {
                    case MIN: 
                    case MAX: {
                        return (SecureSelectorLocation)aggr.getExpr();
                    }
                }
            }
        } else if (col instanceof SubQuery) {
            SubQuery subquery = (SubQuery)col;
            if (subquery.getQuery() != null && subquery.getQuery().getSelectColumns() != null && subquery.getQuery().getSelectColumns().size() > 0) {
                SelectColumn wrappedColumn = subquery.getQuery().getSelectColumns().get(0);
                SecureSelectorLocation loc = this.unwrapColumnExpression(wrappedColumn);
                if (loc != null) {
                    // The clone keeps the subquery's own location unchanged while its flags are
                    // adjusted for the outer column.
                    loc = loc.clone();
                    // A column that is hidden inside the subquery becomes visible but secured in
                    // the outer result.
                    if (loc.getHidden()) {
                        loc.setHidden(false);
                        loc.setSecured(true);
                    }
                }
                return loc;
            }
        }
        return null;
    }

    /**
     * Writes each table of the data set in its listed order according to its mode; a read-mode
     * table aborts the save at that point, after earlier tables were already written.
     */
    public void saveTables(IContext context, Change change, DataSetImpl data) throws ConnectionBusException {
        for (AssociationTable table : data.getTables()) {
            switch (table.getMode()) {
                case CREATE: {
                    this.insertTable(context, change, table);
                    break;
                }
                case UPDATE: {
                    this.updateTable(context, change, table);
                    break;
                }
                case DELETE: {
                    this.deleteTable(context, change, table);
                    break;
                }
                case READ: {
                    throw new ConnectionBusRuntimeException("READ store type not allowed here.");
                }
            }
        }
    }

    /**
     * Renders, or takes from the cache, one parameterized insert for the table and runs it for all
     * rows.
     */
    private void insertTable(IContext context, Change change, AssociationTable table) throws ConnectionBusException {
        TableDefinition tableDef = table.getDefinition();
        OqlQueryRenderer generator = this.getSqlGenerator();
        String key = tableDef.getName();
        // The cache key is the table name plus the first column name, for example "Order&id" for a
        // table Order whose first column is id; a table without columns uses just its name.
        if (tableDef.getColumnCount() > 0) {
            DataColumn firstColumn = tableDef.getColumn(0);
            key = key + '&' + firstColumn.getName();
        }
        String sql = this.sqlCache.getCachedSql(key);
        if (sql == null) {
            InsertQuery query = this.buildInsertQuery(tableDef);
            sql = generator.render(context, query).toString();
            this.sqlCache.putCachedSql(key, sql);
        }
        Future counter = ProfileUtil.logEnterDatabase((IContext)context, (String)sql);
        try {
            this.executeInsert(context, change, tableDef, table, sql);
        }
        catch (SQLException e) {
            // SQL state class 08 is a connection error: reset the pool and try once more
            if (e.getSQLState() == null || !e.getSQLState().startsWith("08")) {
                throw this.wrapException("Exception occurred while inserting data.", e);
            }
            // Clears the pool before running the insert once more; a second failure is wrapped
            // without further retries.
            this.resetConnectionPool();
            try {
                this.executeInsert(context, change, tableDef, table, sql);
            }
            catch (SQLException e2) {
                throw this.wrapException("Exception occurred while inserting data.", e2);
            }
        }
        finally {
            ProfileUtil.logExitDatabase((IContext)context, (Future)counter);
        }
    }

    /**
     * Inserts all rows of the table with one prepared statement. Several rows go as a single batch
     * inside a temporary manual transaction, while a single row uses executeUpdate.
     */
    private void executeInsert(IContext context, Change change, TableDefinition tableDef, AssociationTable table, String sql) throws SQLException {
        if (this.updateLog.isTraceEnabled()) {
            this.updateLog.trace((Object)("SQL: " + sql));
        }
        Connection connection = null;
        PreparedStatement stmt = null;
        RunningStatement insertOp = null;
        boolean autoCommitChanged = false;
        try {
            connection = this.acquirePooledConnection(context, change);
            // Switches off auto-commit only for several rows on an auto-committing connection, so
            // the batch is committed or rolled back as a whole; a transaction or separate-change
            // connection that already has auto-commit off is left alone.
            if (table.getRowCount() > 1 && connection.getAutoCommit()) {
                autoCommitChanged = true;
                connection.setAutoCommit(false);
            }
            stmt = connection.prepareStatement(sql);
            // The change's timeout becomes the statement's query timeout.
            insertOp = this.registerQuery((Statement)stmt, sql, change.getTimeout());
            int columnCount = tableDef.getColumnCount();
            if (table.getRowCount() == 1) {
                IDataRow dataRow = (IDataRow)table.getRows().get(0);
                this.bindInsertParams(dataRow, stmt, tableDef, columnCount);
                QueryCounters.inserts.getAndIncrement();
                stmt.executeUpdate();
            } else {
                for (IDataRow dataRow : table) {
                    this.bindInsertParams(dataRow, stmt, tableDef, columnCount);
                    stmt.addBatch();
                }
                // The insert counter grows once per statement, not once per row.
                QueryCounters.inserts.getAndIncrement();
                stmt.executeBatch();
            }
            // Commits the batch and restores auto-commit only when this method switched it off.
            if (autoCommitChanged) {
                connection.commit();
                connection.setAutoCommit(true);
            }
        }
        catch (SQLException ex) {
            if (connection != null && autoCommitChanged) {
                connection.rollback();
            }
            throw ex;
        }
        finally {
            // Resources are released before the query is deregistered; for a separate-change
            // connection only the statement is closed.
            this.releaseQueryResources(context, change, connection, stmt);
            this.finishQuery(context, insertOp);
        }
    }

    /**
     * Binds every column of one row, column index i going to parameter i + 1 in the order of the
     * insert's value list.
     */
    private void bindInsertParams(IDataRow dataRow, PreparedStatement stmt, TableDefinition tableDef, int columnCount) {
        for (int i = 0; i < columnCount; ++i) {
            Object paramValue = dataRow.getValue(null, i);
            try {
                if (paramValue instanceof Timestamp) {
                    stmt.setTimestamp(i + 1, (Timestamp)paramValue, this.getUtcCalendarCopy());
                } else if (paramValue instanceof InputStream) {
                    if (paramValue instanceof LengthAwareInputStream) {
                        LengthAwareInputStream lazyStream = (LengthAwareInputStream)paramValue;
                        // The known length is passed as an int, so the stream's length must fit in
                        // an int.
                        stmt.setBinaryStream(i + 1, lazyStream, (int)lazyStream.getLength());
                    } else {
                        stmt.setBinaryStream(i + 1, (InputStream)paramValue);
                    }
                } else {
                    if (this.updateLog.isTraceEnabled()) {
                        Class clazz = null;
                        if (paramValue != null) {
                            clazz = paramValue.getClass();
                        }
                        this.updateLog.trace((Object)String.format("Trying to insert query param: %d: '%s' of type %s", i + 1, paramValue, clazz));
                    }
                    IMetaPrimitive rule = tableDef.getColumn(i).getMetaPrimitive();
                    // A null in a column typed binary is bound as a typed null; any other null
                    // goes through setObject.
                    if (paramValue == null && rule != null && PrimitiveType.Binary.equals((Object)rule.getType())) {
                        // -3 is java.sql.Types.VARBINARY
                        stmt.setNull(i + 1, -3);
                    } else {
                        stmt.setObject(i + 1, paramValue);
                    }
                }
            }
            catch (Exception e) {
                String column = tableDef.getColumn(i).getName();
                throw new ConnectionBusRuntimeException(String.format("Error on setting parameter value %d, %s.%s = '%s'", i + 1, tableDef.getName(), column, paramValue), (Throwable)e);
            }
            if (!this.updateLog.isTraceEnabled()) continue;
            this.updateLog.trace((Object)String.format("Insert query param added: %d: '%s'", i + 1, this.formatValue(paramValue)));
        }
    }

    /**
     * Builds an insert with one placeholder per column schema, named by its effective name;
     * bindInsertParams fills them by column index, so both must follow the same column order.
     */
    private InsertQuery buildInsertQuery(TableDefinition tableDef) {
        InsertQuery query = new InsertQuery();
        query.setLocation(tableDef.getLocation());
        InsertTerms terms = query.getInsertTerms();
        for (DataColumn field : tableDef.getColumnSchemas()) {
            String fieldName = field.getEffectiveName();
            UpdateTerm term = new UpdateTerm(new SelectorLocation(fieldName), this.placeholderValue);
            terms.addTerm(term);
        }
        return query;
    }

    /**
     * Unlike insert and delete, the update SQL is rendered on every call and not cached.
     */
    private void updateTable(IContext context, Change change, AssociationTable table) throws ConnectionBusException {
        TableDefinition tableDef = table.getDefinition();
        UpdateQuery query = this.buildUpdateQuery(tableDef);
        OqlQueryRenderer generator = this.getSqlGenerator();
        String sql = generator.render(context, query).toString();
        if (this.updateLog.isTraceEnabled()) {
            this.updateLog.trace((Object)("SQL: " + sql));
        }
        Future counter = ProfileUtil.logEnterDatabase((IContext)context, (String)sql);
        try {
            this.executeUpdate(context, change, tableDef, table, sql);
        }
        catch (SQLException e) {
            // SQL state class 08 is a connection error: reset the pool and try once more
            if (e.getSQLState() == null || !e.getSQLState().startsWith("08")) {
                throw this.wrapException("Exception occurred while updating data.", e);
            }
            this.resetConnectionPool();
            try {
                this.executeUpdate(context, change, tableDef, table, sql);
            }
            catch (SQLException e2) {
                throw this.wrapException("Exception occurred while updating data.", e2);
            }
        }
        finally {
            ProfileUtil.logExitDatabase((IContext)context, (Future)counter);
        }
    }

    /**
     * Updates all rows with one prepared statement, as a single update or a batch, then checks
     * rows that reported zero updated records.
     */
    private void executeUpdate(IContext context, Change change, TableDefinition tableDef, AssociationTable table, String sql) throws SQLException, ConnectionBusException {
        int colCount = tableDef.getColumnCount();
        Connection connection = null;
        PreparedStatement stmt = null;
        RunningStatement updateOp = null;
        try {
            int[] batchUpdateCounts;
            // Unlike insert and delete, auto-commit is left as the connection has it, so each
            // batched row may commit on its own.
            connection = this.acquirePooledConnection(context, change);
            stmt = connection.prepareStatement(sql);
            updateOp = this.registerQuery((Statement)stmt, sql, change.getTimeout());
            // Counted once per statement, before execution.
            QueryCounters.updates.getAndIncrement();
            if (table.getRowCount() == 1) {
                IDataRow dataRow = (IDataRow)table.getRows().get(0);
                this.bindUpdateParams(dataRow, stmt, tableDef, colCount);
                batchUpdateCounts = new int[]{stmt.executeUpdate()};
            } else {
                for (IDataRow dataRow : table) {
                    this.bindUpdateParams(dataRow, stmt, tableDef, colCount);
                    stmt.addBatch();
                }
                batchUpdateCounts = stmt.executeBatch();
            }
            // The check runs only for tables with an existence column, and the i-th update count
            // is matched to the i-th row of the table.
            if (tableDef.getExistenceColumn() != null) {
                // A row that was not updated may have been deleted meanwhile; check whether it still exists
                for (int i = 0; i < batchUpdateCounts.length; ++i) {
                    if (batchUpdateCounts[i] != 0) continue;
                    DataRowImpl curRow = (DataRowImpl)table.getRows().get(i);
                    // Column 0 holds the row id, which must be a non-null Long.
                    long id = (Long)curRow.getValue(null, 0);
                    SelectorLocation pkExpression = new SelectorLocation(tableDef.getColumn(0).getName());
                    SelectQuery selectQuery = new SelectQuery();
                    selectQuery.setSelectColumns(new SelectColumns(pkExpression));
                    selectQuery.setFrom(new FromClause(new FromLocation(tableDef.getName())));
                    WhereClause where = new WhereClause();
                    selectQuery.setWhere(where);
                    where.addItem(new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL, pkExpression, new ValueInt(id)));
                    OqlQueryRenderer queryRenderer = this.getSqlGenerator();
                    String cardQuery = queryRenderer.render(context, selectQuery).toString();
                    // The lookup runs on the same connection through an unregistered plain
                    // statement, which is closed in the finally block even when the query fails.
                    Statement cardStmt = connection.createStatement();
                    boolean rowExists;
                    try {
                        ResultSet rs = cardStmt.executeQuery(cardQuery);
                        rowExists = rs.next();
                        rs.close();
                    }
                    finally {
                        cardStmt.close();
                    }
                    if (rowExists) continue;
                    // A row that is gone ends the whole update with a user-facing error naming the
                    // object's type and id; rows after it are not checked.
                    IDravivoIdentifier id2 = this.core.createDravivoIdentifier(id);
                    throw new ConnectionBusException(new UserException(UserException.ExceptionCategory.Custom, "Object of type '" + id2.getObjectType() + "' with guid '" + id2.toLong() + "' cannot be updated, as it does not exist anymore"));
                }
            }
        }
        finally {
            this.releaseQueryResources(context, change, connection, stmt);
            this.finishQuery(context, updateOp);
        }
    }

    /**
     * Binds the SET values first and the id last, matching buildUpdateQuery. Example: columns id,
     * name and price bind name as 1, price as 2 and the id as 3.
     */
    private void bindUpdateParams(IDataRow dataRow, PreparedStatement stmt, TableDefinition tableDef, int colCount) throws SQLException {
        for (int i = 1; i < colCount; ++i) {
            Object paramValue = dataRow.getValue(null, i);
            try {
                if (paramValue instanceof Timestamp) {
                    stmt.setTimestamp(i, (Timestamp)paramValue, this.getUtcCalendarCopy());
                } else if (paramValue instanceof InputStream) {
                    if (paramValue instanceof LengthAwareInputStream) {
                        LengthAwareInputStream lazyStream = (LengthAwareInputStream)paramValue;
                        stmt.setBinaryStream(i, lazyStream, (int)lazyStream.getLength());
                    } else {
                        stmt.setBinaryStream(i, (InputStream)paramValue);
                    }
                } else {
                    IMetaPrimitive rule = tableDef.getColumn(i).getMetaPrimitive();
                    if (paramValue == null && rule != null && PrimitiveType.Binary.equals((Object)rule.getType())) {
                        // -3 is java.sql.Types.VARBINARY
                        stmt.setNull(i, -3);
                    } else {
                        stmt.setObject(i, paramValue);
                    }
                }
            }
            catch (Exception e) {
                String column = tableDef.getColumn(i).getName();
                throw new ConnectionBusRuntimeException(String.format("Error on setting parameter value %d, %s.%s = '%s'", i, tableDef.getName(), column, paramValue), (Throwable)e);
            }
            if (!this.updateLog.isTraceEnabled()) continue;
            this.updateLog.trace((Object)String.format("Update query param added: %d: '%s'", i, this.formatValue(paramValue)));
        }
        // The id in the first column goes into the where clause, the last parameter
        long id = (Long)dataRow.getValue(null, 0);
        // colCount is one past the last SET parameter, the position of the where-clause
        // placeholder.
        stmt.setLong(colCount, id);
        if (this.updateLog.isTraceEnabled()) {
            this.updateLog.trace((Object)String.format("Update query param added: %d: '%s'", colCount, id));
        }
    }

    /**
     * Builds an update that sets every column but the first to a placeholder and selects the row
     * by the first column, for example SET name = ?, price = ? WHERE id = ?.
     */
    private UpdateQuery buildUpdateQuery(TableDefinition tableDefinition) {
        String name;
        UpdateQuery query = new UpdateQuery(new FromLocation(tableDefinition.getName()));
        UpdateTerms updateTerms = new UpdateTerms();
        boolean first = true;
        for (DataColumn field : tableDefinition.getColumnSchemas()) {
            name = field.getName();
            if (first) {
                first = false;
                continue;
            }
            UpdateTerm t = new UpdateTerm(new SelectorLocation(name), this.placeholderValue);
            updateTerms.addTerm(t);
        }
        query.setUpdateTerms(updateTerms);
        WhereClause whereClause = new WhereClause();
        WhereTerm wTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
        name = tableDefinition.getColumn(0).getName();
        wTerm.setLeftElementField(new SelectorLocation(name));
        wTerm.setRightElementField(this.placeholderValue);
        whereClause.addItem(wTerm);
        query.setWhereClause(whereClause);
        return query;
    }

    /**
     * Renders, or takes from the cache, one delete for the table; here the cache key is the table
     * definition itself, not a name string.
     */
    private void deleteTable(IContext context, Change change, AssociationTable table) throws ConnectionBusException {
        TableDefinition tableDef = table.getDefinition();
        String sql = this.sqlCache.getCachedSql(tableDef);
        if (sql == null) {
            DeleteQuery query = this.buildDeleteQuery(tableDef);
            sql = this.getSqlGenerator().render(context, query).toString();
            this.sqlCache.putCachedSql(tableDef, sql);
        }
        if (this.updateLog.isTraceEnabled()) {
            this.updateLog.trace((Object)("SQL: " + sql));
        }
        Future counter = ProfileUtil.logEnterDatabase((IContext)context, (String)sql);
        try {
            this.executeDelete(context, change, tableDef, table, sql);
        }
        catch (SQLException e) {
            // SQL state class 08 is a connection error: reset the pool and try once more
            if (e.getSQLState() == null || !e.getSQLState().startsWith("08")) {
                throw this.wrapException("Exception occurred while deleting data.", e);
            }
            // Clears the pool and runs the delete once more; a second failure is wrapped and
            // thrown.
            this.resetConnectionPool();
            try {
                this.executeDelete(context, change, tableDef, table, sql);
            }
            catch (SQLException e2) {
                throw this.wrapException("Exception occurred while deleting data.", e2);
            }
        }
        finally {
            ProfileUtil.logExitDatabase((IContext)context, (Future)counter);
        }
    }

    /**
     * Deletes all rows with one prepared statement. Several rows go as one batch inside a
     * temporary manual transaction, as in executeInsert.
     */
    private void executeDelete(IContext context, Change change, TableDefinition tableDef, AssociationTable table, String sql) throws SQLException {
        int colCount = tableDef.getColumnCount();
        Connection connection = null;
        PreparedStatement stmt = null;
        RunningStatement deleteOp = null;
        boolean autoCommitChanged = false;
        try {
            connection = this.acquirePooledConnection(context, change);
            int rowCount = table.getRowCount();
            if (rowCount > 1 && connection.getAutoCommit()) {
                autoCommitChanged = true;
                connection.setAutoCommit(false);
            }
            stmt = connection.prepareStatement(sql);
            deleteOp = this.registerQuery((Statement)stmt, sql, change.getTimeout());
            QueryCounters.deletes.getAndIncrement();
            if (rowCount == 1) {
                this.bindDeleteParams(stmt, (DataRowImpl)table.getRows().get(0), colCount);
                stmt.executeUpdate();
            } else {
                for (int i = 0; i != rowCount; ++i) {
                    DataRowImpl dataRow = (DataRowImpl)table.getRows().get(i);
                    this.bindDeleteParams(stmt, dataRow, colCount);
                    stmt.addBatch();
                }
                stmt.executeBatch();
            }
            if (autoCommitChanged) {
                connection.commit();
                connection.setAutoCommit(true);
            }
        }
        catch (SQLException ex) {
            if (connection != null && autoCommitChanged) {
                connection.rollback();
            }
            throw ex;
        }
        finally {
            this.releaseQueryResources(context, change, connection, stmt);
            this.finishQuery(context, deleteOp);
        }
    }

    /**
     * Binds every column value of the row in order, column j going to parameter j + 1, to fill the
     * equality terms of the delete.
     */
    private void bindDeleteParams(PreparedStatement stmt, DataRowImpl dataRow, int colCount) throws SQLException {
        for (int j = 0; j != colCount; ++j) {
            Object value = dataRow.getValue(null, j);
            if (this.updateLog.isTraceEnabled()) {
                this.updateLog.trace((Object)String.format("Adding delete param: %d: '%s'", j + 1, value));
            }
            if (value instanceof Timestamp) {
                stmt.setTimestamp(j + 1, (Timestamp)value, this.getUtcCalendarCopy());
                continue;
            }
            stmt.setObject(j + 1, value);
        }
    }

    /**
     * Builds a delete whose where clause ANDs an equality on every column, for example WHERE id =
     * ? AND name = ?, so a row is matched on all its stored values.
     */
    private DeleteQuery buildDeleteQuery(TableDefinition tableDef) {
        DeleteQuery query = new DeleteQuery();
        query.setLocation(new FromLocation(tableDef.getName()));
        WhereClause whereClause = new WhereClause(WhereClause.WhereClauseOperatorType.AND);
        for (DataColumn field : tableDef.getColumnSchemas()) {
            String name = field.getName();
            WhereTerm eachWhereTerm = new WhereTerm(WhereTerm.WhereTermOperatorType.EQUAL);
            eachWhereTerm.setLeftElementField(new SelectorLocation(name));
            eachWhereTerm.setRightElementField(this.placeholderValue);
            whereClause.addItem(eachWhereTerm);
        }
        query.setWhereClause(whereClause);
        return query;
    }

    /**
     * Used only for log output: timestamps are shown in UTC with milliseconds, null stays null,
     * and other values use toString. A new formatter is made on each call because SimpleDateFormat
     * is not thread-safe.
     */
    private String formatValue(Object value) {
        String fvalue = null;
        if (value instanceof Timestamp) {
            Timestamp ts = (Timestamp)value;
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            format.setTimeZone(TimeZoneUtil.getUTCTimeZone());
            fvalue = format.format(ts);
        } else if (value != null) {
            fvalue = value.toString();
        }
        return fvalue;
    }

    /**
     * Must run before any connection or statement is released, since the release methods hand them
     * to these recyclers, and before getSettings is used.
     */
    public void initialize() {
        this.settings = this.storeFactory.getSettings().getDatabaseType();
        this.statementRecycler = new StatementRecycler(this.core, this.connectionProvider);
        this.statementRecycler.start();
        this.connectionRecycler = new ConnectionRecycler(this.core, this.connectionProvider);
        this.connectionRecycler.start();
    }

    /**
     * Opens one connection to read the product, driver and version data used by describe and the
     * name generator, then closes it; a failure stops startup with a runtime exception.
     */
    public void testConnection() {
        this.log.debug((Object)"Trying to create initial database connection...");
        this.log.debug((Object)this.describe());
        try {
            // The throwable variable lets a failure while closing be attached to the first error
            // instead of replacing it, as try-with-resources would do.
            Throwable throwable = null;
            Connection conn = this.getConnection();
            try {
                DatabaseMetaData meta = conn.getMetaData();
                this.majorVersion = meta.getDatabaseMajorVersion();
                this.minorVersion = meta.getDatabaseMinorVersion();
                this.productName = meta.getDatabaseProductName() + ' ' + meta.getDatabaseProductVersion();
                this.driverInfo = meta.getDriverName() + ' ' + meta.getDriverVersion();
                // The versions are passed on so the name generator can adapt to the server
                // version.
                NameGenerator ng = this.getVersionInfo();
                ng.setMajorVersion(this.majorVersion);
                ng.setMinorVersion(this.minorVersion);
            }
            catch (Throwable throwable2) {
                throwable = throwable2;
                throw throwable2;
            }
            finally {
                if (conn != null) {
                    if (throwable != null) {
                        try {
                            conn.close();
                        }
                        catch (Throwable throwable3) {
                            throwable.addSuppressed(throwable3);
                        }
                    } else {
                        conn.close();
                    }
                }
            }
        }
        catch (SQLException e) {
            throw new ConnectionBusRuntimeException((Throwable)e);
        }
        // Logged again after the metadata was read, so this line shows the product and driver
        // details.
        this.log.info((Object)this.describe());
    }

    /**
     * Inside a transaction every call returns the connection bound to that transaction; otherwise
     * a pooled connection is taken.
     */
    Connection acquireConnection(IContext context) throws SQLException {
        Connection connection = context.isInTransaction() ? TransactionConnections.getConnection(this.core, context, this.connectionProvider) : this.getConnection();
        return connection;
    }

    /**
     * Chooses the write connection: the transaction's connection, else the change's own separate
     * connection, else a pooled one.
     */
    private Connection acquirePooledConnection(IContext context, Change change) throws SQLException {
        Connection connection = null;
        if (context.isInTransaction()) {
            connection = TransactionConnections.getConnection(this.core, context, this.connectionProvider);
        } else if (change.isSeparateConnection()) {
            // A separate-change connection is opened once with auto-commit off and stored on the
            // change, so later tables of the same change share it until commitConnection runs.
            connection = change.getConnection();
            if (connection == null) {
                connection = this.getConnection();
                connection.setAutoCommit(false);
                change.setConnection(connection);
            }
        } else {
            connection = this.getConnection();
        }
        return connection;
    }

    public Connection getConnection() throws SQLException {
        return this.connectionProvider.getConnection();
    }

    public Connection getAlternateConnection() throws SQLException {
        return this.connectionProvider.getFallbackConnection();
    }

    /**
     * Clearing the pool first makes sure the returned connection is new rather than another one
     * from before the failure.
     */
    private Connection reconnect() throws SQLException {
        this.connectionProvider.clearPool();
        return this.getConnection();
    }

    private RunningStatement registerQuery(Statement stmt, String sql, int executionTimeout) throws SQLException {
        return this.registerQueryWithParams(stmt, sql, executionTimeout, null);
    }

    /**
     * Gives the statement a new id and enters it in the running map before execution.
     */
    private RunningStatement registerQueryWithParams(Statement stmt, String sql, int executionTimeout, List<ValueUnknown> parameters) throws SQLException {
        RunningStatement op = new RunningStatement(stmt, sql, this.queryIdCounter.getAndIncrement(), parameters);
        this.runningQueries.put(op.getId(), op);
        // A timeout of zero or less leaves the driver's default, which in JDBC means no limit.
        if (executionTimeout > 0) {
            stmt.setQueryTimeout(executionTimeout);
        }
        return op;
    }

    /**
     * Logs the query as slow when its run time reaches the configured minimum, then always removes
     * it from the running map. Example: a minimum of 500 and 1234 ms elapsed log "1 seconds and
     * 234 milliseconds".
     */
    private void finishQuery(IContext context, RunningStatement op) {
        if (op != null) {
            Integer minDuration = this.core.getConfiguration().getLogMinDurationQuery();
            // A missing setting or a negative value turns slow-query logging off; zero logs every
            // query.
            if (minDuration != null && minDuration > -1) {
                // The start time is a System.nanoTime reading, so the difference is divided down
                // to milliseconds.
                long timeMillis = (System.nanoTime() - op.getStartTime()) / 1000000;
                if (timeMillis >= (long)minDuration.intValue()) {
                    long timeSecs = timeMillis / 1000;
                    int timeRemMs = (int)timeMillis % 1000;
                    String msg = String.format("Query executed in %d seconds and %d milliseconds: %s", timeSecs, timeRemMs, op.getSql());
                    this.queryLog.warn((Object)msg);
                    if (this.queryLog.isDebugEnabled()) {
                        // Parameters are present only for prepared selects registered with their
                        // placeholder list.
                        List parameters = op.getParameters();
                        if (parameters != null) {
                            for (int i = 0; i != parameters.size(); ++i) {
                                this.queryLog.debug((Object)String.format("Query param: %d: '%s'", i + 1, this.formatValue(((ValueUnknown)parameters.get(i)).getParameterValue())));
                            }
                        }
                    }
                    if (this.queryLog.isTraceEnabled()) {
                        this.queryLog.trace((Object)("Query: " + op.getSql() + "\nAction stack metainfo: " + ((ActionContext)context).getMetaInfo() + "\nUser: " + (context.getSession().getUser() != null ? context.getSession().getUser().getName() : "undefined or system session")));
                    }
                }
            }
            this.runningQueries.remove(op.getId());
        }
    }

    public void resetConnectionPool() {
        this.connectionProvider.clearPool();
    }

    /**
     * Inside a transaction the statement is closed and the transaction connection released.
     * Outside one, a given statement goes to the statement recycler, and the connection goes to
     * the connection recycler only when no statement is given.
     */
    @Override
    public final void releaseResources(IContext context, Connection conn, Statement stmt) {
        if (context.isInTransaction()) {
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (SQLException e) {
                    this.log.error((Object)"Error on closing JDBC statement.", (Throwable)e);
                }
            }
            TransactionConnections.release(context);
        } else if (stmt != null) {
            this.statementRecycler.recycle(stmt);
        } else if (conn != null) {
            this.connectionRecycler.recycle(conn);
        }
    }

    /**
     * Refuses to discard a transaction's connection, throwing instead. If closing fails, the
     * connection manager is told to drop the connection.
     */
    private final void closeCorruptConnection(IContext context, Connection conn) {
        if (context.isInTransaction()) {
            throw new ConnectionBusRuntimeException("Connection is invalid, but it is subject of a transaction.");
        }
        try {
            conn.close();
        }
        catch (SQLException e) {
            this.connectionProvider.invalidateConnection(conn);
            this.log.error((Object)("Error on closing JDBC connection. " + e.getLocalizedMessage()));
        }
    }

    /**
     * Outside a transaction the connection is handed to the recycler rather than closed here.
     */
    @Override
    public final void releaseConnection(IContext context, Connection connection) {
        if (context.isInTransaction()) {
            TransactionConnections.release(context);
        } else {
            this.connectionRecycler.recycle(connection);
        }
    }

    /**
     * A separate-change connection must stay open for the rest of the change, so only the
     * statement is closed; otherwise the normal release path runs.
     */
    private final void releaseQueryResources(IContext context, Change change, Connection connection, Statement ps) {
        if (!change.isSeparateConnection()) {
            this.releaseResources(context, connection, ps);
        } else if (ps != null) {
            try {
                ps.close();
            }
            catch (SQLException e) {
                this.log.error((Object)"Error on closing JDBC statement.", (Throwable)e);
            }
        }
    }

    /**
     * The connection is released even when the commit fails, and the commit error is then passed
     * on.
     */
    public final void commitConnection(IContext context, Connection connection) throws SQLException {
        try {
            connection.commit();
        }
        finally {
            this.releaseConnection(context, connection);
        }
    }

    /**
     * Builds a message with the SQL state, error code and any further chained exceptions, keeping
     * the original exception as the cause.
     */
    ConnectionBusException wrapException(String msg, Exception e) {
        StringBuilder builder = new StringBuilder();
        builder.append(msg);
        Exception resultException = e;
        if (e instanceof SQLException) {
            SQLException sqlException = (SQLException)e;
            builder.append(" ");
            builder.append("(SQL State: ");
            builder.append(sqlException.getSQLState());
            builder.append(", Error Code: ");
            builder.append(sqlException.getErrorCode());
            builder.append(')');
            // An SQLException iterates over itself and its chained causes
            List causes = Lists.newArrayList(sqlException);
            // The first element is the exception itself and is skipped. Example: two further
            // chained exceptions c1 and c2 append " Detail Message: c1, c2".
            if (causes.size() > 1) {
                for (int i = 1; i < causes.size(); ++i) {
                    if (i == 1) {
                        builder.append(" Detail Message: ");
                    } else {
                        builder.append(", ");
                    }
                    builder.append(causes.get(i));
                }
            }
        }
        return new ConnectionBusException(builder.toString(), (Throwable)resultException);
    }

    public DatabaseType getSettings() {
        return this.settings;
    }

    public NameGenerator getVersionInfo() {
        return this.versionInfo;
    }

    /**
     * Fetches the renderer from the store settings holder on first use and keeps it for later
     * calls.
     */
    public OqlQueryRenderer getSqlGenerator() {
        OqlQueryRenderer renderer = this.sqlGenerator;
        if (renderer == null) {
            this.sqlGenerator = renderer = this.storeFactory.getQueryRenderer();
        }
        return renderer;
    }

    public AbstractDataStore getSqlCache() {
        return this.storeFactory;
    }

    public JdbcDataStoreSettings getConfiguration() {
        return this.storeFactory.getSettings();
    }

    @Override
    public String toString() {
        return this.describe();
    }

    /**
     * Example result: "Database: <product and version>, name: 'shop'" then a line break and
     * "Driver: <driver name and version>"; before testConnection ran, only the name and the
     * configured driver name appear.
     */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("Database: ");
        if (this.productName != null) {
            sb.append(this.productName);
            sb.append(", name: ");
        }
        sb.append('\'');
        sb.append(this.getDataStoreName());
        sb.append('\'');
        sb.append(SystemUtils.LINE_SEPARATOR);
        sb.append("Driver: ");
        if (this.driverInfo != null) {
            sb.append(this.driverInfo);
        } else {
            sb.append(this.storeFactory.getJdbcDriverName());
        }
        return sb.toString();
    }

    private Calendar getUtcCalendarCopy() {
        return (Calendar)this.utcCalendar.clone();
    }

    /**
     * Cancels statements still running, then clears transaction connections, stops both recyclers
     * and releases the connection manager.
     */
    public void shutdown() {
        // Works on a copy because finishing queries remove themselves from the live map while it
        // is being walked.
        ArrayList<RunningStatement> list = new ArrayList<RunningStatement>(this.runningQueries.values());
        if (list.size() > 0) {
            this.log.warn((Object)(list.size() + (list.size() == 1 ? " query" : " queries") + " will be canceled."));
            for (RunningStatement running : list) {
                running.cancel();
            }
        }
        TransactionConnections.clear();
        this.statementRecycler.shutdown();
        this.connectionRecycler.shutdown();
        this.connectionProvider.releaseResources();
    }

    public int getMajorVersion() {
        return this.majorVersion;
    }

    public int getMinorVersion() {
        return this.minorVersion;
    }

    /**
     * Fetches later pages of a select into the table of the first page, running the same query
     * object again with a moving offset and a fresh connection for each chunk.
     */
    class PagingRetriever
    implements ChunkSource {
        private final IContext context;
        /**
         * Set by executeRetrieve after the first page came back full; later chunks append to this
         * table.
         */
        private AssociationTable resultTable;
        private final SelectQuery query;
        private final SelectColumns columns;
        /**
         * Offset of the next chunk to read; it starts one fetch size past the query's original
         * offset.
         */
        private long offset;
        private final long limit;

        public PagingRetriever(IContext context, SelectQuery query, long offset, long limit) {
            this.context = context;
            this.query = query;
            this.offset = offset;
            // A positive limit is kept as the end position: the original offset plus the row count.
            this.limit = limit > 0L ? query.getOffset() + limit : limit;
            this.columns = DataStore.this.resolveSelectColumns(query);
        }

        /**
         * Reads the next chunk of rows into the result table. Example with end 250 and chunks of
         * 100: offset 100 reads 100 rows, offset 200 reads 50, and the next call returns at offset
         * 300.
         */
        @Override
        public void fetchChunk(int size) {
            // A non-positive limit means no end position, so chunks are read until the caller
            // stops asking.
            if (this.limit > 0L && this.offset >= this.limit) {
                return;
            }
            // The shared query object is changed in place, so it no longer holds its original
            // offset and limit afterwards.
            this.query.setOffset(this.offset);
            this.query.setLimit(this.limit > 0L ? (int)Math.min((long)size, this.limit - this.offset) : size);
            // The offset moves before execution, so a chunk that fails is not fetched again by the
            // next call.
            this.offset += (long)size;
            try {
                OqlQueryRenderer generator = DataStore.this.getSqlGenerator();
                Connection conn = null;
                try {
                    conn = DataStore.this.acquireConnection(this.context);
                    ParameterizedSql sql = generator.render(this.context, this.query);
                    if (DataStore.this.retrieveLog.isTraceEnabled()) {
                        DataStore.this.retrieveLog.trace((Object)("SQL: " + sql));
                    }
                    try {
                        DataStore.this.runSelectQuery(this.context, conn, this.query, this.columns, sql, this.resultTable);
                    }
                    catch (SQLException e) {
                        String sqlState = e.getSQLState();
                        // Only connection-class errors get one more attempt, on a new connection
                        // after the pool is cleared.
                        if (sqlState == null || !sqlState.startsWith("08")) {
                            throw e;
                        }
                        if (conn != null) {
                            try {
                                DataStore.this.closeCorruptConnection(this.context, conn);
                            }
                            catch (Throwable t) {
                                DataStore.this.retrieveLog.warn((Object)"Error on closing corrupt JDBC connection.");
                            }
                        }
                        conn = DataStore.this.reconnect();
                        DataStore.this.runSelectQuery(this.context, conn, this.query, this.columns, sql, this.resultTable);
                    }
                }
                catch (Exception e) {
                    throw DataStore.this.wrapException("Exception occurred while retrieving data.", e);
                }
                finally {
                    // The chunk's connection is released after every call, whether the chunk
                    // succeeded or failed.
                    DataStore.this.releaseConnection(this.context, conn);
                }
            }
            catch (ConnectionBusException e) {
                // fetchChunk declares no checked exceptions, so the wrapped failure is passed on
                // as a runtime exception.
                throw new ConnectionBusRuntimeException((Throwable)e);
            }
        }

        /**
         * Nothing is held between chunks, so there is nothing to close here.
         */
        @Override
        public void finish() {
        }
    }

    public ConnectionManager getConnectionManager() {
        return this.connectionProvider;
    }
}
