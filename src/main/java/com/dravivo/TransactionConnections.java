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
	 * Returns the connection of the context's transaction and marks it in use; on the first call for a transaction
	 * the transaction is registered and its connection opened. Called for retrieves and stores made inside a transaction.
	 * @param core
	 * 		the core used by a newly registered transaction
	 * @param context
	 * 		the context of the request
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
	 * Sets a savepoint on the transaction's connection and records it under the given savepoint id.
	 * @param transactionId
	 * 		the transaction
	 * @param savepointId
	 * 		the id under which the new savepoint is recorded
	 */
	public static void createSavepoint(UUID transactionId, UUID savepointId) 
	{
		TransactionConnectionManagerAction action = transactions.get(transactionId);
		// Unknown transactions are ignored here and in the other lookups below.
		if (action != null)
			action.createSavepoint(savepointId);		
	}

	/**
	 * Forgets the savepoint recorded under the given id and releases it on the transaction's connection
	 * (on SQL Server and Oracle it is only forgotten).
	 * @param transactionId
	 * 		the transaction
	 * @param savepointId
	 * 		the id of the savepoint to release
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
	 * Cancels the transaction's idle timeout, rolls back the whole transaction, unregisters it and closes
	 * its connection.
	 * @param transactionId
	 * 		The transaction to roll back
	 */
	public static void abortTransaction(UUID transactionId)
	{
		TransactionConnectionManagerAction action = transactions.get(transactionId);
		if (action != null)
			action.abortTransaction();
	}

	/**
	 * Unregisters the transaction, cancels its idle timeout, commits its connection and closes it, so
	 * no idle-timeout rollback will occur for this transaction.
	 * @param transactionId
	 * 		The transaction to commit
	 */
	public static void commit(UUID transactionId)
	{
		TransactionConnectionManagerAction action = transactions.get(transactionId);
		if (action != null)
			action.commitTransaction();
	}
	

	/**
	 * Rolls the transaction's connection back to the savepoint recorded under the given id, undoing
	 * the work done after it; for an unknown savepoint id the whole transaction is rolled back.
	 * @param transactionId
	 * 		The transaction to roll back
	 * @param savepointId
	 * 		The id of the savepoint to roll back to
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
