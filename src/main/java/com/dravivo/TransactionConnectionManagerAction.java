/*
 * Holds one JDBC connection per transaction id, opened on first use with auto-commit off, along
 * with any savepoints made on it. It ends the transaction by commit or rollback. As a scheduled
 * core action it also guards idle transactions: going unused schedules this action after
 * TransactionConnections.transactionTimeout minutes, and execute then rolls back. Commit and
 * rollback both unregister the id and close the connection. getConnection must run before the
 * savepoint calls, which use the field directly.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.component.ICore;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Wrapper around a database connection and provides shared access to the 
 * given connection. 
 */
class TransactionConnectionManagerAction extends CoreAction{

    private final ILogNode logger;
    private final UUID transactionId;
    private Connection connection;
	private final ConnectionManager connectionFactory;
	/**
	 * Only setInUse changes this flag.
	 */
	private boolean inUse;
    private RunnableScheduledFuture<?> timeoutFuture;
    /**
     * Keyed by caller-chosen ids; an entry is removed only by releaseSavepoint.
     */
    private final Map<UUID, Savepoint> savepoints;
    private final ICore core;

	public TransactionConnectionManagerAction(IContext context, ICore core, UUID transactionId, ConnectionManager connectionFactory) {
		super(context);
        this.core = core;
        this.logger = core.getLogger("ConnectionBus");

        this.transactionId = transactionId;
        metaInfo = new JSONObject().put("type", "TransactionConnectionManagerAction");
		this.connectionFactory = connectionFactory;
        this.savepoints = new HashMap<>();
        this.setSystemAction( true );
	}

    /**
     * On HSQLDB the savepoint is named with the id; other databases get unnamed savepoints. A SQL
     * failure is wrapped in ConnectionBusRuntimeException.
     */
    public void createSavepoint( UUID savepointId ){
        try{
            Savepoint savepoint = null;

            if( DatabaseType.HSQLDB.equals( connectionFactory.getDatabase().getSettings().getType() ) ){
                savepoint = connection.setSavepoint( savepointId.toString() );
            }
            else{
                savepoint = connection.setSavepoint();
            }

            savepoints.put( savepointId, savepoint);
        }
        catch( SQLException e ){
            throw new ConnectionBusRuntimeException( e );
        }
    }

    public void releaseSavepoint( UUID savepointId  ){
        Savepoint releaseSavepoint = savepoints.remove( savepointId );


        // savepoint was already released or rollbacked; ignore creation failure exception as well
        if( releaseSavepoint == null )
            return;


        try{
            // Release failures are only logged, since the entry has already left the map.
            switch ( connectionFactory.getDatabase().getSettings().getType() ) {
                case SQLSERVER:
                case ORACLE:
                    // savepoints are not released on SQL Server and Oracle
                    break;
                default:
                    connection.releaseSavepoint( releaseSavepoint );
            }
        }
        catch( SQLException e ){
            logger.error( e );
        }
    }

    /**
     * Ends by rolling back; commit happens only through commitTransaction.
     */
    public Boolean endTransaction() {
        rollbackTransaction();
        return true;
    }

    /**
     * Synchronized so concurrent callers share one connection. Each call marks the action in use,
     * which cancels a pending idle timeout. Auto-commit is turned off once, on first open.
     */
    public synchronized Connection getConnection() throws SQLException {
        setInUse(true);
        if (connection == null) {
            connection = connectionFactory.getConnection();
            try {
                connection.setAutoCommit(false);
            } catch (SQLException e) {
                throw new ConnectionBusRuntimeException(e);
            }
        }
        return connection;
    }

    /**
     * Unregisters first so no new caller picks up this transaction while it commits. A commit
     * failure is logged and thrown after the connection is closed.
     */
    public void commitTransaction() {
        TransactionConnections.unregister(transactionId);
        // Cancelling first keeps the idle timeout from rolling back after the commit.
        if (timeoutFuture!=null) {
            core.removeScheduledFuture(timeoutFuture);
        }
        if (connection != null) {
            try {
                connection.commit();
            }
            catch (SQLException e) {
                logger.error("Error occurred on commit database transaction. " +  e.getLocalizedMessage());
                // Closing before the throw means the connection is not left open with auto-commit
                // off.
                closeConnection();
                throw new ConnectionBusRuntimeException(e);
            }
        }
        closeConnection();
    }

    public void abortTransaction() {
        // Unlike endTransaction, this also cancels the idle timeout.
        if (timeoutFuture!=null) {
            core.removeScheduledFuture(timeoutFuture);
        }
        rollbackTransaction();
    }

    public void rollbackToSavepoint( UUID savepointId ){
        Savepoint savepoint = savepoints.get( savepointId );

        try {
            if( savepoint != null ){
                connection.rollback( savepoint );
            }
            else if( connection != null ){
                // savepoint is not known (not created, released or rollbacked): roll back the whole transaction
                connection.rollback();
            }
        } catch (SQLException e) {
            throw new ConnectionBusRuntimeException( e );
        }

    }

    /**
     * Rollback failures are only logged, so the close still runs and callers see no exception.
     */
    private void rollbackTransaction() {
        TransactionConnections.unregister(transactionId);
        if (connection!=null) {
            try {
                connection.rollback();
            } catch (SQLException e) {
                logger.error("Error occurred on rollback database transaction. " + e.getLocalizedMessage());
            }
        }
        closeConnection();
    }

    /**
     * Auto-commit is restored before close. If close fails, the factory is asked to invalidate the
     * connection.
     */
    private void closeConnection() {
        if (connection == null) {
            return;
        }
        try {
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            logger.error("Error on set transaction mode off. " + e.getLocalizedMessage());
        }
        try {
            connection.close();
        } catch (SQLException e) {
            connectionFactory.invalidateConnection(connection);
            logger.error("Error on closing JDBC connection after transaction. " + e.getLocalizedMessage());
        }
    }

    public boolean isInUse() {
        return inUse;
    }

    /**
     * Acts only when the state changes. Becoming used cancels any pending timeout; becoming unused
     * schedules this action. Example: setInUse(false) starts the countdown, and a later
     * getConnection cancels it.
     */
    public synchronized void setInUse(boolean inUse) {
        if (this.inUse != inUse) {           
            this.inUse = inUse;
            if (inUse) {
                if (timeoutFuture!=null) {
                    core.removeScheduledFuture(timeoutFuture);
                }
            }
            else {
                // roll back the transaction when it stays unused for ten minutes
                timeoutFuture = core.schedule(this, TransactionConnections.transactionTimeout, TimeUnit.MINUTES);
            }
        }
    }

    @Override
    public Object execute() throws Exception { 
        return endTransaction();
    }
}
