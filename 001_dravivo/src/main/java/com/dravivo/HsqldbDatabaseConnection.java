/*
 * Manages an HSQLDB file database for the data store: it builds JDBCDataSource instances that
 * point at a file under the built-in database path, creates the database in prepareDatabase, sends
 * SHUTDOWN before the pool closes, and supplies extra setup SQL. The pool's data source refuses to
 * open a missing database, so prepareDatabase, which may create it, has to run before the pool
 * first connects to a new database. getAdditionalConfigs queries the pool to decide whether the
 * time-zone function that HsqldbQueryRenderer calls still has to be created.
 */
package com.dravivo;

import com.google.common.collect.Lists;
import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.connectionbus.connections.jdbc.implementations.hsqldb.DateTimeLocalizationConverter;
import com.dravivo.core.conf.Configuration;
import com.dravivo.logging.ILogNode;

import java.io.File;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.hsqldb.jdbc.JDBCDataSource;

public class HsqldbDatabaseConnection extends AbstractDataStore {
    public HsqldbDatabaseConnection(JdbcDataStoreSettings settings, ILogNode logNode) {
        super(settings, logNode);
    }

    /**
     * createNew decides whether HSQLDB may create the files: false appends ifexists=true, which
     * makes connecting fail when no database exists at the path.
     */
    private DataSource createDataSource(boolean createNew) {
        JDBCDataSource dataSource;
        // A blank or null server name fails here, since that name forms both the folder and the
        // file base name of the database.
        if (StringUtils.isBlank(this.settings.getServerName())) {
            throw new ConnectionBusRuntimeException("Database name is not set.");
        } else {
            dataSource = new JDBCDataSource();
            StringBuilder url = new StringBuilder();
            url.append("jdbc:hsqldb:file:");
            String name = this.settings.getServerName();
            // With server name app and built-in path /data the URL becomes
            // jdbc:hsqldb:file:/data/hsqldb/app/app, with ;ifexists=true appended when createNew
            // is false; File supplies the platform's path separator.
            StringBuilder dbPath = new StringBuilder("hsqldb/").append(name).append("/").append(name);
            url.append((new File(this.settings.getBuiltInDatabasePath(), dbPath.toString())).toString());
            if (!createNew) {
                url.append(";ifexists=true");
            }
            dataSource.setDatabase(url.toString());
            // The user is taken from the database-name setting and the password from the
            // schema-name setting.
            String username = this.settings.getDatabaseName();
            String password = this.settings.getSchemaName();
            dataSource.setUser(username);
            dataSource.setPassword(password);
            return dataSource;
        }
    }

    @Override
    protected DataSource createPrimaryDataSource() {
        return this.createDataSource(false);
    }

    @Override
    protected DataSource createSecondaryDataSource() {
        // No secondary data source is provided; callers receive null.
        return null;
    }

    @Override
    public void prepareDatabase() {
        Connection connection = null;
        Statement statement = null;

        try {
            // Opening with createNew true lets HSQLDB create the files on this one-off connection,
            // which sets the file write delay and is then closed.
            connection = this.createDataSource(true).getConnection();
            statement = connection.createStatement();
            statement.execute("SET FILES WRITE DELAY 1;");
            statement.close();
            connection.close();
        } catch (SQLException e) {
            throw new ConnectionBusRuntimeException("Error creating database", e);
        } finally {
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (SQLException ignored) {
            }
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException ignored) {
            }
        }

    }

    @Override
    public void closeConnectionPool() {
        try {
            // SHUTDOWN goes through a pooled connection before the pool itself is closed; if it
            // fails, the error is only logged and the pool is still closed below.
            this.getPooledDataSource().getConnection().createStatement().execute("SHUTDOWN");
        } catch (SQLException e) {
            this.getLogger().error("Error on shutdown HSQLDB database.", e);
        }

        super.closeConnectionPool();
    }

    /**
     * Returns either an empty list or exactly one CREATE FUNCTION statement for
     * MX_TOLOCALDATETIME, depending on whether the PUBLIC schema already lists a procedure of that
     * name.
     */
    @Override
    public List<SqlStatement> getAdditionalConfigs(Configuration configuration) {
        List<SqlStatement> statements = Lists.newArrayList();
        boolean functionExists;

        try (Connection connection = this.getPooledDataSource().getConnection();
                ResultSet procSet = connection.getMetaData().getProcedures(connection.getCatalog(), "PUBLIC", "MX_TOLOCALDATETIME")) {
            // Any row in the metadata result counts as the function existing.
            functionExists = procSet.next();
            procSet.close();
            connection.close();
        } catch (SQLException e) {
            NameGenerator nameGenerator = NameGenerator.forDatabase(DatabaseType.HSQLDB);
            // A SQLException whose error code or SQL state matches the HSQLDB upgrade error state
            // is treated as a missing function, so the statement is still generated; every other
            // SQLException is rethrown wrapped.
            if (nameGenerator.upgradeErrorState().errorCode != e.getErrorCode() && !ObjectUtils.equals(nameGenerator.upgradeErrorState().sqlState, e.getSQLState())) {
                throw new ConnectionBusRuntimeException(e);
            }
            functionExists = false;
        }

        if (!functionExists) {
            String methodClassName = DateTimeLocalizationConverter.class.getName();
            // The Java routine is bound to the first method that getDeclaredMethods returns for
            // DateTimeLocalizationConverter, written as CLASSPATH: followed by class name, a dot
            // and method name.
            Method functionMethod = DateTimeLocalizationConverter.class.getDeclaredMethods()[0];
            String externalName = methodClassName + '.' + functionMethod.getName();
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE FUNCTION ");
            sb.append("MX_TOLOCALDATETIME");
            // The function takes a timestamp and a zone ID and returns a timestamp;
            // HsqldbQueryRenderer calls it with a column expression and the session time zone ID.
            sb.append("(v TIMESTAMP, timeZoneId NVARCHAR(50)) RETURNS TIMESTAMP ");
            sb.append("LANGUAGE JAVA DETERMINISTIC NO SQL ");
            sb.append("EXTERNAL NAME 'CLASSPATH:");
            sb.append(externalName);
            sb.append("'");
            statements.add(new SqlStatement(sb.toString()));
        }

        return statements;
    }

    @Override
    public String getJdbcDriverName() {
        return null;
    }
}
