package com.dravivo;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Numbers of statements the data stores ran since start, by kind, for the runtime statistics.
 */
public final class QueryCounters {
	public static final AtomicLong selects = new AtomicLong();
	public static final AtomicLong inserts = new AtomicLong();
	public static final AtomicLong updates = new AtomicLong();
	public static final AtomicLong deletes = new AtomicLong();
	/**
	 * Transactions that took a connection of their own (TransactionConnections).
	 */
	public static final AtomicLong transactions = new AtomicLong();

	private QueryCounters() {
	}
}
