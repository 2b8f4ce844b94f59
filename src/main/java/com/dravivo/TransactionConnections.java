package com.dravivo;

import com.dravivo.core.component.ICore;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks the database connections that are used in the transaction that can be rolled back. Uses savepoints in order to 
 * achieve this.
 */
public class TransactionConnections
{
	protected static final long transactionTimeout = 10;
	/**
	 * Shared by all callers, keyed by transaction id; entries leave only through unregister.
	 */
	private static ConcurrentHashMap<UUID, TransactionConnectionManagerAction> transactions = new ConcurrentHashMap<UUID, TransactionConnectionManagerAction>();

	/**
	 * Upon every retrieve request, this method gets called to add the connection of the request to the transaction
	 * @param core
	 * 		the core used by a newly registered transaction
	 * @param context
	 * 		the context of the retrieve action
	 * @param connectionManager
	 * 		the connection manager that provides the connection of the transaction
	 * @throws SQLException
	 * 		if the connection of the transaction needs to be made but failed
	 */
	public static Connection getConnection(ICore core, IContext context, ConnectionManager connectionManager) throws SQLException {
		UUID transactionId = context.getTransactionId();
		TransactionConnectionManagerAction action = transactions.get(transactionId);
		// Two threads may both build an action; putIfAbsent keeps the first and the other is
		// discarded.
		if (action == null) {
			action = new TransactionConnectionManagerAction(context.getSession().createContext(), core, transactionId, connectionManager);
			TransactionConnectionManagerAction existingAction = transactions.putIfAbsent(transactionId, action);
			// Counted only for the action that was actually registered.
			if (existingAction == null)
				QueryCounters.transactions.getAndIncrement();
			else
				action = existingAction;
		}
		return action.getConnection();		
	}

	/**
	 * When a protected savepoint statement commits, it uses this method to mark that it is part of a transaction,
	 * in order to let the automatic commit (or rollback) mechanism use its transactional integrity services.
	 * @param transactionId
	 * 		the transaction
	 * @param savepointId
	 * 		the savepoint that needs protection from the mechanism
	 */
	public static void createSavepoint(UUID transactionId, UUID savepointId) 
	{
		TransactionConnectionManagerAction action = transactions.get(transactionId);
		// Unknown transactions are ignored here and in the other lookups below.
		if (action != null)
			action.createSavepoint(savepointId);		
	}

	/**
	 * When a protected savepoint statement rolls back before the commit, it uses this method to mark that it is no longer
	 * transactional.
	 * @param transactionId
	 * 		the transaction
	 * @param savepointId
	 * 		the savepoint that needs protection from the mechanism
	 */
	public static void releaseSavepoint(UUID transactionId, UUID savepointId)
	{
		TransactionConnectionManagerAction action = transactions.get(transactionId);
		if (action != null)
			action.releaseSavepoint(savepointId);		
	}
	

	/**
	 * Marks the connection of the context's transaction as no longer in use; the connection stays open,
	 * and the transaction is rolled back if it stays unused for transactionTimeout minutes.
	 * @param context
	 * 		The context of the transaction whose connection is marked idle
	 */
	public static void markConnectionIdle(IContext context)
	{
		UUID transactionId = context.getTransactionId();
		TransactionConnectionManagerAction action = transactions.get(transactionId);
		if (action != null)
			action.setInUse(false);
	}

	/**
	 * When a savepoint statement commits, and that savepoint is pending an asynchronous rollback command
	 * that was not executed, the async mechanism will get stopped.
	 * @param transactionId
	 * 		The context of the transaction to which the rollback belongs
	 */
	public static void abortTransaction(UUID transactionId)
	{
		TransactionConnectionManagerAction action = transactions.get(transactionId);
		if (action != null)
			action.abortTransaction();
	}

	/**
	 * ON COMMMIT, call this method to mark the commit on the connection manager so that
	 * no more rollbacks (or asynchronous rollbacks) will occur for this transaction.
	 * @param transactionId
	 * 		The context of the transaction to which the Commit belongs.		
	 */
	public static void commit(UUID transactionId)
	{
		TransactionConnectionManagerAction action = transactions.get(transactionId);
		if (action != null)
			action.commitTransaction();
	}
	

	/**
	 * When a savepoint statement rolls back, then this method cuts the connection
	 * that belongs to the savepoint and all later savepoints.
	 * @param transactionId
	 * 		The context of the transaction to which the rollback belongs
	 * @param savepointId
	 * 		The context of the Rollback
	 */
	public static void rollbackToSavepoint(UUID transactionId, UUID savepointId)
	{
		TransactionConnectionManagerAction action = transactions.get(transactionId);
		if (action != null)
			action.rollbackToSavepoint(savepointId);
	}
	
	/**
	 * Removes the transaction identified by the specified transaction ID from the list of pending transaction rollback commands.
	 * @param transactionId identifies the transaction to remove.
	 */
	protected static void unregister(UUID transactionId)
	{
		transactions.remove(transactionId);
	}
	
	/**
	 * Marks the commit on all registered transactions.
	 */
	public static void releaseAll()
	{
		// Commits every registered action; the weakly consistent iteration may miss transactions
		// added meanwhile.
		for (TransactionConnectionManagerAction action : transactions.values())
			action.commitTransaction();
	}
}
